/*
 * Carries the optional filters for LocalidadRepo.search: free text, provincia, municipio,
 * departamento id or codigo, and codigo postal. It can be built with fluent setters or from a
 * JsonObject. The JsonObject constructor and toJson use the same six keys. So toJson on an object
 * built from JSON gives back those keys with the same values, and any key missing from the input
 * comes back as null.
 */
package ar.gob.drasara.direccion.localidad;

import io.vertx.core.json.JsonObject;

public class LocalidadSearch {

    private  String             search;
    private  String             provinciaId;
    private  String             municipioId;
    private  String             departamentoId;
    private  String             codigoPostal;
	private String          	departamentoCodigo;


    public LocalidadSearch() {
    }

    /**
     * Reads each key with getString. An absent key leaves its field null, and a null data argument
     * throws NullPointerException at the first read.
     */
    public LocalidadSearch(JsonObject data) {
        this.search= data.getString("search");
        this.provinciaId= data.getString("provinciaId");
        this.municipioId= data.getString("municipioId");
        this.departamentoId= data.getString("departamentoId");
        this.codigoPostal= data.getString("codigoPostal");
	    this.departamentoCodigo= data.getString("departamentoCodigo");
    }

    /**
     * Every field is written even when null. For example, an object with only search set to "x"
     * yields {"search":"x","provinciaId":null,...} with all six keys present.
     */
    public JsonObject toJson () {
        return new JsonObject()
                .put("search",this.search)
                .put("provinciaId",this.provinciaId)
                .put("municipioId",this.municipioId)
                .put("departamentoId",this.departamentoId)
                .put("codigoPostal",this.codigoPostal)
				.put("departamentoCodigo",this.departamentoCodigo)
                ;
    }

    public String getSearch() {
        return search;
    }

    public LocalidadSearch setSearch(String search) {
        this.search = search;
        return this;
    }

    public String getProvinciaId() {
        return provinciaId;
    }

    public LocalidadSearch setProvinciaId(String provinciaId) {
        this.provinciaId = provinciaId;
        return this;
    }

    public String getMunicipioId() {
        return municipioId;
    }

    public LocalidadSearch setMunicipioId(String municipioId) {
        this.municipioId = municipioId;
        return this;
    }

    public String getDepartamentoId() {
        return departamentoId;
    }

    public LocalidadSearch setDepartamentoId(String departamentoId) {
        this.departamentoId = departamentoId;
        return this;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public LocalidadSearch setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
        return this;
    }

	public String getDepartamentoCodigo() {
		return departamentoCodigo;
	}

	public LocalidadSearch setDepartamentoCodigo(String departamentoCodigo) {
		this.departamentoCodigo = departamentoCodigo;
		return this;
	}
}
