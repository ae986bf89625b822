/*
 * Holds one province record as mutable fields with getters and fluent setters. Every setter
 * returns this, so a whole record can be built in one chained expression. ProvinciaRepo.create
 * serializes it with JsonObject.mapFrom, and its lookups pass Provincia.class to DirUtil to
 * produce instances from replies.
 */
package ar.gob.drasara.direccion.provincia;

import ar.gob.drasara.direccion.mappoint.MapPoint;

public class Provincia {
    private String id;
    /**
     * Id of the parent country, kept as a plain string rather than a reference to a country
     * object.
     */
    private String pais_id;
    private String nombre;
    private String gentilicio;
    private String nombre_completo;
    /**
     * The ISO code and ISO name are stored as given, with no check of their format.
     */
    private String iso_id;
    private String iso_nombre;
    private String categoria;
    private MapPoint centroide;

    /**
     * No field is checked or filled here, so any of them may stay null.
     */
    public Provincia() {

    }

    public String getId() {
        return id;
    }

    public Provincia setId(String id) {
        this.id = id;
        return this;
    }

    public String getNombre() {
        return nombre;
    }

    public Provincia setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }

    public String getGentilicio() {
        return gentilicio;
    }

    public Provincia setGentilicio(String gentilicio) {
        this.gentilicio = gentilicio;
        return this;
    }

    public String getCategoria() {
        return categoria;
    }

    public Provincia setCategoria(String categoria) {
        this.categoria = categoria;
        return this;
    }

    public MapPoint getCentroide() {
        return centroide;
    }

    public Provincia setCentroide(MapPoint centroide) {
        this.centroide = centroide;
        return this;
    }

    public String getPais_id() {
        return pais_id;
    }

    public Provincia setPais_id(String pais_id) {
        this.pais_id = pais_id;
        return this;
    }

    public String getNombre_completo() {
        return nombre_completo;
    }

    public Provincia setNombre_completo(String nombre_completo) {
        this.nombre_completo = nombre_completo;
        return this;
    }

    public String getIso_id() {
        return iso_id;
    }

    public Provincia setIso_id(String iso_id) {
        this.iso_id = iso_id;
        return this;
    }

    public String getIso_nombre() {
        return iso_nombre;
    }

    public Provincia setIso_nombre(String iso_nombre) {
        this.iso_nombre = iso_nombre;
        return this;
    }
}
