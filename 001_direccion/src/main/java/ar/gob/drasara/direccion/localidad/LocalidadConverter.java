/*
 * Translates Localidad objects to and from JSON. fromJson reads eleven keys: ten hold strings, and
 * centroide holds a nested object turned into a MapPoint. toJson writes those same eleven keys
 * back whenever the field is non-null. Multi-word keys here are camelCase (paisId, provinciaId,
 * codigoPostal), so a document that spells them in snake_case would fill only the single-word
 * fields.
 */
package ar.gob.drasara.direccion.localidad;

import ar.gob.drasara.direccion.mappoint.MapPoint;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Converter and mapper for {@link Localidad}.
 */
public class LocalidadConverter {

    /**
     * Each entry is checked by exact key and then by value type before the cast. An entry that
     * fails either check is passed over without error, so a partial or mixed document fills only
     * the fields it supplies correctly and leaves the rest of obj untouched.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, Localidad obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "categoria":
                    if (member.getValue() instanceof String) {
                        obj.setCategoria((String)member.getValue());
                    }
                    break;
                case "centroide":
                    // The centroide must be a nested JsonObject; any other value leaves the
                    // existing point in place.
                    if (member.getValue() instanceof JsonObject) {
                        obj.setCentroide(new MapPoint((JsonObject)member.getValue()));
                    }
                    break;
                // codigoPostal must arrive as a string; a postal code sent as a JSON number is not
                // converted and is ignored.
                case "codigoPostal":
                    if (member.getValue() instanceof String) {
                        obj.setCodigoPostal((String)member.getValue());
                    }
                    break;
                // departamentoCodigo and departamentoId are independent keys; setting one neither
                // derives nor checks the other.
                case "departamentoCodigo":
                    if (member.getValue() instanceof String) {
                        obj.setDepartamentoCodigo((String)member.getValue());
                    }
                    break;
                case "departamentoId":
                    if (member.getValue() instanceof String) {
                        obj.setDepartamentoId((String)member.getValue());
                    }
                    break;
                case "id":
                    if (member.getValue() instanceof String) {
                        obj.setId((String)member.getValue());
                    }
                    break;
                case "localidadCensalId":
                    if (member.getValue() instanceof String) {
                        obj.setLocalidadCensalId((String)member.getValue());
                    }
                    break;
                case "municipioId":
                    if (member.getValue() instanceof String) {
                        obj.setMunicipioId((String)member.getValue());
                    }
                    break;
                case "nombre":
                    if (member.getValue() instanceof String) {
                        obj.setNombre((String)member.getValue());
                    }
                    break;
                case "paisId":
                    if (member.getValue() instanceof String) {
                        obj.setPaisId((String)member.getValue());
                    }
                    break;
                case "provinciaId":
                    if (member.getValue() instanceof String) {
                        obj.setProvinciaId((String)member.getValue());
                    }
                    break;
            }
        }
    }

    /**
     * Writes straight into the JsonObject's backing map, so the caller sees the keys added to its
     * own object.
     */
    public static void toJson(Localidad obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Skips null fields instead of writing JSON null and never removes keys already in json. For
     * example, a Localidad with only id and centroide set adds exactly two keys: id, and centroide
     * holding whatever MapPoint.toJson returns.
     */
    public static void toJson(Localidad obj, Map<String, Object> json) {
        if (obj.getCategoria() != null) {
            json.put("categoria", obj.getCategoria());
        }
        if (obj.getCentroide() != null) {
            json.put("centroide", obj.getCentroide().toJson());
        }
        if (obj.getCodigoPostal() != null) {
            json.put("codigoPostal", obj.getCodigoPostal());
        }
        if (obj.getDepartamentoCodigo() != null) {
            json.put("departamentoCodigo", obj.getDepartamentoCodigo());
        }
        if (obj.getDepartamentoId() != null) {
            json.put("departamentoId", obj.getDepartamentoId());
        }
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        if (obj.getLocalidadCensalId() != null) {
            json.put("localidadCensalId", obj.getLocalidadCensalId());
        }
        if (obj.getMunicipioId() != null) {
            json.put("municipioId", obj.getMunicipioId());
        }
        if (obj.getNombre() != null) {
            json.put("nombre", obj.getNombre());
        }
        if (obj.getPaisId() != null) {
            json.put("paisId", obj.getPaisId());
        }
        if (obj.getProvinciaId() != null) {
            json.put("provinciaId", obj.getProvinciaId());
        }
    }
}
