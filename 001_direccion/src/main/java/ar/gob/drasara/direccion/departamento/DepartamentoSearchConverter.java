/*
 * Copies the three search criteria of a DepartamentoSearch (codigo, provinciaId, search) between
 * key/value entries and a map. Absent or non-string values are skipped on read, and null fields
 * are skipped on write.
 */
package ar.gob.drasara.direccion.departamento;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link DepartamentoSearch}.
 */
public class DepartamentoSearchConverter {

    /**
     * A criterion sent as a non-string, such as a numeric codigo, is dropped without error,
     * leaving that filter as it was on obj. Unknown keys are ignored.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, DepartamentoSearch obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "codigo":
                    if (member.getValue() instanceof String) {
                        obj.setCodigo((String)member.getValue());
                    }
                    break;
                case "provinciaId":
                    if (member.getValue() instanceof String) {
                        obj.setProvinciaId((String)member.getValue());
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

    public static void toJson(DepartamentoSearch obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Only non-null criteria are added, so an empty search object yields no keys at all.
     */
    public static void toJson(DepartamentoSearch obj, Map<String, Object> json) {
        if (obj.getCodigo() != null) {
            json.put("codigo", obj.getCodigo());
        }
        if (obj.getProvinciaId() != null) {
            json.put("provinciaId", obj.getProvinciaId());
        }
        if (obj.getSearch() != null) {
            json.put("search", obj.getSearch());
        }
    }
}
