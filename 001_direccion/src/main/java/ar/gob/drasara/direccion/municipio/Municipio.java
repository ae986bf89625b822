/*
 * Holds one municipality record as plain mutable fields read and written through getters and
 * setters; MunicipioRepo.create sends it as JSON, and its lookups pass Municipio.class to DirUtil
 * so replies become instances of this class.
 */
package ar.gob.drasara.direccion.municipio;

import ar.gob.drasara.direccion.mappoint.MapPoint;

public class Municipio {
    private String id;
    private String pais_id;
    private String provincia_id;
    private String nombre;
    private String nombre_completo;
    private String categoria;
    /**
     * Central point of the municipality, kept as a MapPoint; it stays null until set.
     */
    private MapPoint centroide;

    public Municipio() {

    }

    public String getId() {
        return id;
    }

    /**
     * Setters that return this can be chained, as in new Municipio().setId(a).setNombre(b); the
     * pais, provincia and nombre_completo setters return void and end a chain.
     */
    public Municipio setId(String id) {
        this.id = id;
        return this;
    }

    public String getPais_id() {
        return pais_id;
    }

    public void setPais_id(String pais_id) {
        this.pais_id = pais_id;
    }

    public String getNombre() {
        return nombre;
    }

    public Municipio setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }

    public String getCategoria() {
        return categoria;
    }

    public Municipio setCategoria(String categoria) {
        this.categoria = categoria;
        return this;
    }

    public MapPoint getCentroide() {
        return centroide;
    }

    public Municipio setCentroide(MapPoint centroide) {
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
