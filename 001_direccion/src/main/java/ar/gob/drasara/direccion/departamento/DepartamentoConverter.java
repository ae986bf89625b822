/*
 * Maps Departamento fields to and from JSON. fromJson walks key/value entries and copies each
 * recognised key into the matching setter, while toJson writes each non-null field under the same
 * key names, so output from toJson can be read back by fromJson. Multi-word fields use snake_case
 * keys (nombre_completo, pais_id, provincia_id). The centroide point is the only nested value and
 * is handed to MapPoint in both directions.
 */
package ar.gob.drasara.direccion.departamento;

import ar.gob.drasara.direccion.mappoint.MapPoint;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link Departamento}.
 */
public class DepartamentoConverter {

    /**
     * Keys are matched exactly and case-sensitively, and unknown keys are skipped. A value of the
     * wrong type, including JSON null, is ignored rather than rejected, so that field keeps
     * whatever value obj already had. If the entries repeat a key, the last matching one wins
     * because each setter overwrites the previous value.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, Departamento obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "categoria":
                    if (member.getValue() instanceof String) {
                        obj.setCategoria((String)member.getValue());
                    }
                    break;
                case "centroide":
                    // Only a nested JsonObject is accepted here; a string, number or null under
                    // centroide leaves the current point unchanged.
                    if (member.getValue() instanceof JsonObject) {
                        obj.setCentroide(new MapPoint((JsonObject)member.getValue()));
                    }
                    break;
                case "codigo":
                    if (member.getValue() instanceof String) {
                        obj.setCodigo((String)member.getValue());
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
     * Fills the caller's JsonObject in place by writing into its backing map through the Map
     * overload below.
     */
    public static void toJson(Departamento obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Null fields are omitted rather than written as JSON null, and keys already in json are not
     * removed. For example, a Departamento with only nombre set adds just the nombre key and
     * leaves every other entry of json as it was.
     */
    public static void toJson(Departamento obj, Map<String, Object> json) {
        if (obj.getCategoria() != null) {
            json.put("categoria", obj.getCategoria());
        }
        if (obj.getCentroide() != null) {
            json.put("centroide", obj.getCentroide().toJson());
        }
        if (obj.getCodigo() != null) {
            json.put("codigo", obj.getCodigo());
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
