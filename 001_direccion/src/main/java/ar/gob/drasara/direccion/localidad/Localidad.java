/*
 * Holds one localidad record as a mutable bean: its id, nombre and codigoPostal, the ids of the
 * pais, provincia, municipio, departamento and localidad censal it belongs to, a categoria and a
 * MapPoint centroide. LocalidadRepo serialises it with JsonObject.mapFrom for create and rebuilds
 * it from replies with mapTo via DirUtil. The JSON keys are therefore the camelCase accessor names
 * such as "codigoPostal" and "departamentoCodigo".
 */
package ar.gob.drasara.direccion.localidad;

import ar.gob.drasara.direccion.mappoint.MapPoint;

public class Localidad {
    private String                  id;
    private String                  nombre;
    private String                  codigoPostal;
	/**
	 * References the departamento by its codigo, kept beside departamentoId. LocalidadSearch can
	 * filter on either one.
	 */
	private String          		departamentoCodigo;
	private String                  paisId;
    private String                  provinciaId;
    private String                  municipioId;
    private String                  departamentoId;
    private String                  localidadCensalId;
    private String                  categoria;
    /**
     * Stays null when the reply JSON carries no centroide, since nothing here fills it in.
     */
    private MapPoint                centroide;

    public String getDepartamentoCodigo() {
        return departamentoCodigo;
    }

    /**
     * Every setter in this class returns this, so a record can be built in one chained expression,
     * e.g. new Localidad().setId(a).setNombre(b).
     */
    public Localidad setDepartamentoCodigo(String departamentoCodigo) {
        this.departamentoCodigo = departamentoCodigo;
        return this;
    }

    public String getId() {
        return id;
    }

    public Localidad setId(String id) {
        this.id = id;
        return this;
    }

    public String getNombre() {
        return nombre;
    }

    public Localidad setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }

    public String getCategoria() {
        return categoria;
    }

    public Localidad setCategoria(String categoria) {
        this.categoria = categoria;
        return this;
    }

    public MapPoint getCentroide() {
        return centroide;
    }

    public Localidad setCentroide(MapPoint centroide) {
        this.centroide = centroide;
        return this;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public Localidad setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
        return this;
    }

    public String getPaisId() {
        return paisId;
    }

    public Localidad setPaisId(String paisId) {
        this.paisId = paisId;
        return this;
    }

    public String getProvinciaId() {
        return provinciaId;
    }

    public Localidad setProvinciaId(String provinciaId) {
        this.provinciaId = provinciaId;
        return this;
    }

    public String getMunicipioId() {
        return municipioId;
    }

    public Localidad setMunicipioId(String municipioId) {
        this.municipioId = municipioId;
        return this;
    }

    public String getDepartamentoId() {
        return departamentoId;
    }

    public Localidad setDepartamentoId(String departamentoId) {
        this.departamentoId = departamentoId;
        return this;
    }

    public String getLocalidadCensalId() {
        return localidadCensalId;
    }

    public Localidad setLocalidadCensalId(String localidadCensalId) {
        this.localidadCensalId = localidadCensalId;
        return this;
    }

}
