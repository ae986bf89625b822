/*
 * Holds an optional latitude and longitude and converts them to and from a Vert.x JsonObject
 * through MapPointConverter.
 */
package ar.gob.drasara.direccion.mappoint;

import io.vertx.core.json.JsonObject;

/**
 * Punto geográfico (centroide) con latitud y longitud.
 */
public class MapPoint {
    /**
     * The fields are boxed Doubles, so an absent coordinate stays null instead of becoming 0.0.
     */
    private Double lat;
    private Double lon;

    public MapPoint() {

    }

    public MapPoint(JsonObject json) {
        MapPointConverter.fromJson(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        MapPointConverter.toJson(this, json);
        return json;
    }

    public Double getLat() {
        return lat;
    }

    /**
     * Setters return this so a point can be built in one chain, as in new
     * MapPoint().setLat(-54.5).setLon(-67.2).
     */
    public MapPoint setLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public Double getLon() {
        return lon;
    }

    public MapPoint setLon(Double lon) {
        this.lon = lon;
        return this;
    }
}
