/*
 * Carries the two filters of a province search, free text and country id, with chainable setters;
 * ProvinciaRepo.search maps it to JSON as the request data.
 */
package ar.gob.drasara.direccion.provincia;

public class ProvinciaSearch {
    private String search;
    private String pais_id;

    public String getSearch() {
        return search;
    }

    public ProvinciaSearch setSearch(String search) {
        this.search = search;
        return this;
    }

    public String getPais_id() {
        return pais_id;
    }

    public ProvinciaSearch setPais_id(String pais_id) {
        this.pais_id = pais_id;
        return this;
    }
}
