/*
 * Copies the two criteria of a ProvinciaSearch, pais_id and search, between JSON entries and a
 * map. Only string values are read, and only non-null ones are written.
 */
package ar.gob.drasara.direccion.provincia;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link ProvinciaSearch}.
 */
public class ProvinciaSearchConverter {

    /**
     * The country filter is read from the snake_case key pais_id, so a sender must use that exact
     * spelling; a non-string value or an unknown key is skipped without error.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, ProvinciaSearch obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "pais_id":
                    if (member.getValue() instanceof String) {
                        obj.setPais_id((String)member.getValue());
                    }
                    break;
                case "search":
                    if (member.getValue() instanceof String) {
                        obj.setSearch((String)member.getValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(ProvinciaSearch obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(ProvinciaSearch obj, Map<String, Object> json) {
        if (obj.getPais_id() != null) {
            json.put("pais_id", obj.getPais_id());
        }
        if (obj.getSearch() != null) {
            json.put("search", obj.getSearch());
        }
    }
}
