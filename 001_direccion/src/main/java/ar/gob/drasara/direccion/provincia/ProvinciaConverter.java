/*
 * Maps Provincia fields to and from JSON under nine keys. Besides the name, id, categoria and
 * centroide, it carries gentilicio and the ISO identifiers iso_id and iso_nombre. fromJson copies
 * each recognised entry of the right type into obj, and toJson writes each non-null field back
 * under the same snake_case keys. The centroide is the only nested value and is built or
 * serialised through MapPoint.
 */
package ar.gob.drasara.direccion.provincia;

import ar.gob.drasara.direccion.mappoint.MapPoint;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link Provincia}.
 */
public class ProvinciaConverter {

    /**
     * Unknown keys are ignored, and a value whose type does not match is skipped rather than
     * reported, so the field keeps its previous value. When a key occurs more than once in the
     * entries, the last acceptable one wins.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, Provincia obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "categoria":
                    if (member.getValue() instanceof String) {
                        obj.setCategoria((String)member.getValue());
                    }
                    break;
                case "centroide":
                    // A centroide that is not a nested JsonObject, for example a string or JSON
                    // null, is ignored.
                    if (member.getValue() instanceof JsonObject) {
                        obj.setCentroide(new MapPoint((JsonObject)member.getValue()));
                    }
                    break;
                case "gentilicio":
                    if (member.getValue() instanceof String) {
                        obj.setGentilicio((String)member.getValue());
                    }
                    break;
                case "id":
                    if (member.getValue() instanceof String) {
                        obj.setId((String)member.getValue());
                    }
                    break;
                // iso_id and iso_nombre are read only as strings; a numeric ISO code would be
                // dropped.
                case "iso_id":
                    if (member.getValue() instanceof String) {
                        obj.setIso_id((String)member.getValue());
                    }
                    break;
                case "iso_nombre":
                    if (member.getValue() instanceof String) {
                        obj.setIso_nombre((String)member.getValue());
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
            }
        }
    }

    /**
     * Fills the given JsonObject in place through its backing map.
     */
    public static void toJson(Provincia obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Each field is written only when non-null, and keys already in json are never removed. For
     * example, a Provincia with only nombre and iso_id set adds just those two keys and leaves the
     * rest of json unchanged.
     */
    public static void toJson(Provincia obj, Map<String, Object> json) {
        if (obj.getCategoria() != null) {
            json.put("categoria", obj.getCategoria());
        }
        if (obj.getCentroide() != null) {
            json.put("centroide", obj.getCentroide().toJson());
        }
        if (obj.getGentilicio() != null) {
            json.put("gentilicio", obj.getGentilicio());
        }
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        if (obj.getIso_id() != null) {
            json.put("iso_id", obj.getIso_id());
        }
        if (obj.getIso_nombre() != null) {
            json.put("iso_nombre", obj.getIso_nombre());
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
    }
}
