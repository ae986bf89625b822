/*
 * Holds one departamento record as a plain mutable bean with its ids, two name forms, a categoria,
 * a codigo and a MapPoint centroide. DepartamentoRepo turns it into JSON with JsonObject.mapFrom
 * on create and builds it back with mapTo through DirUtil. The JSON keys therefore follow the
 * accessor names, so getPais_id gives "pais_id".
 */
package ar.gob.drasara.direccion.departamento;

import ar.gob.drasara.direccion.mappoint.MapPoint;

public class Departamento {
	private		String		id;
	private		String		pais_id;
	private		String		provincia_id;
	private		String		nombre;
	private		String		nombre_completo;
	private		String		categoria;
	private		String		codigo;
	private		MapPoint	centroide;

	public String getCodigo() {
		return codigo;
	}

	public Departamento setCodigo(String codigo) {
		this.codigo = codigo;
		return this;
	}

	public String getId() {
		return id;
	}

	public Departamento setId(String id) {
		this.id = id;
		return this;
	}

	public String getNombre() {
		return nombre;
	}

	public Departamento setNombre(String nombre) {
		this.nombre = nombre;
		return this;
	}

	public String getPais_id() {
		return pais_id;
	}

	/**
	 * Returns void, as do setProvincia_id and setNombre_completo, so these three cannot sit in a
	 * fluent chain the way the other setters can.
	 */
	public void setPais_id(String pais_id) {
		this.pais_id = pais_id;
	}

	public String getCategoria() {
		return categoria;
	}

	public Departamento setCategoria(String categoria) {
		this.categoria = categoria;
		return this;
	}

	public MapPoint getCentroide() {
		return centroide;
	}

	public Departamento setCentroide(MapPoint centroide) {
		this.centroide = centroide;
		return this;
	}

	public String getProvincia_id() {
		return provincia_id;
	}

	public void setProvincia_id(String provincia_id) {
		this.provincia_id = provincia_id;
	}

	public String getNombre_completo() {
		return nombre_completo;
	}

	public void setNombre_completo(String nombre_completo) {
		this.nombre_completo = nombre_completo;
	}
	
	
		
}
