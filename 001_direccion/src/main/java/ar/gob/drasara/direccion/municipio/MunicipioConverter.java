/*
 * Maps Municipio fields to and from JSON, using snake_case keys for the multi-word fields
 * (nombre_completo, pais_id, provincia_id). fromJson fills obj from recognised entries, and toJson
 * writes every non-null field under the same keys. The nested centroide is delegated to MapPoint
 * in both directions.
 */
package ar.gob.drasara.direccion.municipio;

import ar.gob.drasara.direccion.mappoint.MapPoint;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link Municipio}.
 */
public class MunicipioConverter {

    /**
     * Reading is lenient: unknown keys, JSON null and values of the wrong type are all skipped.
     * Calling it on an already populated Municipio therefore acts as a partial update that changes
     * only the fields present with the expected type.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, Municipio obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "categoria":
                    if (member.getValue() instanceof String) {
                        obj.setCategoria((String)member.getValue());
                    }
                    break;
                case "centroide":
                    // Only a nested JsonObject becomes a new MapPoint; anything else keeps the
                    // current centroide.
                    if (member.getValue() instanceof JsonObject) {
                        obj.setCentroide(new MapPoint((JsonObject)member.getValue()));
                    }
                    break;
                case "id":
                    if (member.getValue() instanceof String) {
                        obj.setId((String)member.getValue());
                    }
                    break;
                case "nombre":
                    if (member.getValue() instanceof String) {
                        obj.setNombre((String)member.getValue());
                    }
                    break;
                case "nombre_completo":
                    if (member.getValue() instanceof String) {
                        obj.setNombre_completo((String)member.getValue());
                    }
                    break;
                case "pais_id":
                    if (member.getValue() instanceof String) {
                        obj.setPais_id((String)member.getValue());
                    }
                    break;
                case "provincia_id":
                    if (member.getValue() instanceof String) {
                        obj.setProvincia_id((String)member.getValue());
                    }
                    break;
            }
        }
    }

    /**
     * Delegates to the Map overload, writing into this JsonObject's own backing map.
     */
    public static void toJson(Municipio obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * A null field produces no key, and any existing key in json is left untouched. Reusing one
     * target map for several Municipio objects can therefore leave values from an earlier object
     * under keys the later one does not set.
     */
    public static void toJson(Municipio obj, Map<String, Object> json) {
        if (obj.getCategoria() != null) {
            json.put("categoria", obj.getCategoria());
        }
        if (obj.getCentroide() != null) {
            json.put("centroide", obj.getCentroide().toJson());
        }
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        if (obj.getNombre() != null) {
            json.put("nombre", obj.getNombre());
        }
        if (obj.getNombre_completo() != null) {
            json.put("nombre_completo", obj.getNombre_completo());
        }
        if (obj.getPais_id() != null) {
            json.put("pais_id", obj.getPais_id());
        }
        if (obj.getProvincia_id() != null) {
            json.put("provincia_id", obj.getProvincia_id());
        }
    }
}
