/*
 * Collects optional filters for DepartamentoRepo.search (free text, provincia id and codigo)
 * through fluent setters. toJson writes them under "search", "provinciaId" and "codigo".
 */
package ar.gob.drasara.direccion.departamento;

import io.vertx.core.json.JsonObject;

public class DepartamentoSearch {
	private		String		search;
	private		String		provinciaId;
	private		String		codigo;


	/**
	 * Unset fields are still written as JSON null values, so all three keys are always present.
	 */
	public JsonObject toJson() {
		return new JsonObject()
				.put("search", this.search)
				.put("provinciaId", this.provinciaId)
				.put("codigo", this.codigo)
				;
	}

	public String getCodigo() {
		return codigo;
	}

	public DepartamentoSearch setCodigo(String codigo) {
		this.codigo = codigo;
		return this;
	}

	public DepartamentoSearch() {
	}

	public String getSearch() {
		return search;
	}

	public DepartamentoSearch setSearch(String search) {
		this.search = search;
		return this;
	}

	public String getProvinciaId() {
		return provinciaId;
	}

	public DepartamentoSearch setProvinciaId(String provinciaId) {
		this.provinciaId = provinciaId;
		return this;
	}


}
