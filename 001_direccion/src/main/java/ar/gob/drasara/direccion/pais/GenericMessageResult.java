package ar.gob.drasara.direccion.pais;

import io.vertx.core.eventbus.Message;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

/**
 * Handles the asynchronous result of an event-bus Message whose payload is a JsonObject; T is the
 * type of res.
 */
public class GenericMessageResult<T> implements Handler<AsyncResult<Message<JsonObject>>> {

    private Future<T> res;

    @Override
    public void handle(AsyncResult<Message<JsonObject>> r) {
        if (r.succeeded()) {
            
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
