/*
 * Sends replies to Vert.x event-bus messages, putting results under a "response" key and failures
 * under "error" with an optional "errorDetail" stack trace. The future-based reply waits for an
 * outcome and then hands it to the object or throwable reply, each of which logs the reply body
 * before sending.
 */
package ar.gob.drasara.direccion;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public class GenericHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(GenericHandler.class);
    
    /**
     * Replies with the object wrapped under "response"; collections are mapped
     * element by element into a JSON array.
     */
    public void reply(Message<JsonObject> msg, Object obj) {
        JsonObject res;
        // JSON values are passed as they are, while other objects go through JsonObject.mapFrom.
        if (obj instanceof JsonObject || obj instanceof JsonArray) {
            res = new JsonObject().put("response", obj);
        } else {
            // For example, a list of two beans becomes {"response":[{...},{...}]}, with each
            // element mapped on its own.
            if (obj instanceof Collection<?>) {
                JsonArray resa = new JsonArray();
                ((Collection<?>) obj).forEach(c -> {
                    resa.add(JsonObject.mapFrom(c));
                });
                res = new JsonObject().put("response", resa);
            } else {
                res = new JsonObject().put("response", JsonObject.mapFrom(obj));
            }
        }
        logger.info(res.encodePrettily());
        msg.reply(res);
    }

    public Future<Void> reply(Message<JsonObject> msg, Future<?> future) {
        Promise<Void> res = Promise.promise();
        future.onSuccess(result -> {
            // The cast makes this call pick the Object overload rather than this Future overload
            // again.
            reply(msg, (Object) result);
            res.complete();
        }).onFailure(cause -> {
            replyEx(msg, cause);
            // The returned future completes on failure too, so callers only learn that a reply was
            // sent.
            res.complete();
        });
        return res.future();
    }

    public void replyEx(Message<JsonObject> msg, String error) {
        JsonObject res = new JsonObject().put("error", error);
        logger.info(res.encodePrettily());
        msg.reply(res);
    }

    public void replyEx(Message<JsonObject> msg, Throwable th) {
        // The stack trace is turned into text so it can travel in the JSON reply.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        JsonObject res = new JsonObject().put("error", th.getMessage())
                .put("errorDetail", sw.toString());
        logger.info(res.encodePrettily());
        msg.reply(res);
    }
}
