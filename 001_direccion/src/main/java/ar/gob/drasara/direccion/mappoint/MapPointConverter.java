/*
 * Converts a MapPoint's latitude and longitude to and from JSON. Any numeric value is read as a
 * double, and only the coordinates that are set are written.
 */
package ar.gob.drasara.direccion.mappoint;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link MapPoint}.
 */
public class MapPointConverter {

    public static void fromJson(Iterable<Map.Entry<String, Object>> json, MapPoint obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "lat":
                    // Any Number is accepted and widened with doubleValue, so an integer lat of
                    // -34 is stored as -34.0. A string such as "-34.6" is skipped.
                    if (member.getValue() instanceof Number) {
                        obj.setLat(((Number)member.getValue()).doubleValue());
                    }
                    break;
                case "lon":
                    if (member.getValue() instanceof Number) {
                        obj.setLon(((Number)member.getValue()).doubleValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(MapPoint obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(MapPoint obj, Map<String, Object> json) {
        // An unset coordinate is omitted rather than written as null.
        if (obj.getLat() != null) {
            json.put("lat", obj.getLat());
        }
        if (obj.getLon() != null) {
            json.put("lon", obj.getLon());
        }
    }
}
