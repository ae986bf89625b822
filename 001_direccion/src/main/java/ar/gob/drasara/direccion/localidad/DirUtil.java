/*
 * Turns reply JSON into promise results: toList maps a "response" array to a list of the given
 * class, and toObj maps a "response" object to one instance, both via JsonObject.mapTo. The
 * AsyncResult overloads first unwrap an event-bus message body. They fail the promise on a
 * transport failure or an "error" key, and otherwise delegate to the JsonObject overloads.
 */
package ar.gob.drasara.direccion.localidad;

import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

public class DirUtil {
    private static final Logger logger = LoggerFactory.getLogger(DirUtil.class);

    public static void toList(JsonObject res, Promise promise, Class type) {
        // A missing or null "response" becomes an empty array, so the promise completes with an
        // empty list. Each element must be a JSON object for the cast.
        final JsonArray lista = res.containsKey("response")
                && res.getJsonArray("response")!=null ?
                res.getJsonArray("response") :  new JsonArray();
        final List<Object> result = new LinkedList<>();
        lista.forEach((Object it) -> result.add(((JsonObject)it).mapTo(type)));
        promise.complete(result);
    }
    public static void toList(AsyncResult<Message<Object>> res, Promise promise, Class type) {
        if (res.succeeded()) {
            JsonObject re = (JsonObject)res.result().body();
            // "error" is checked before "response", so a body carrying both, e.g.
            // {"error":"x","response":[...]}, fails with "x".
            if (re.containsKey("error"))
                promise.fail(re.getString("error"));
            else
                toList(re,promise,type);
        }
        else
            promise.fail(res.cause());
    }

    public static void toObj(JsonObject res, Promise promise, Class type) {
        // Unlike toList, a missing or null "response" completes the promise with null.
        final JsonObject respuesta = res.containsKey("response")
                && res.getJsonObject("response")!=null ?
                res.getJsonObject("response") :  null;
        promise.complete(respuesta != null ? respuesta.mapTo(type) : null );
    }
    public static void toObj(AsyncResult<Message<Object>> res, Promise promise, Class type) {
        if (res.succeeded()) {
            final JsonObject re = (JsonObject)res.result().body();
            logger.info(re.encodePrettily());
            if (re.containsKey("error"))
                promise.fail(re.getString("error"));
            else
                toObj(re,promise,type);
        }
        else
            promise.fail(res.cause());
    }

}
