/*
 * Sends event-bus requests to another microservice and turns each reply into a Future. Each
 * request carries "action" and "secret" headers. A reply body with an "error" key fails the future
 * with an ExMs built from that object. Delivery failures are printed to stdout and passed on.
 * Without a secret, every request fails at once.
 */
package ar.gob.drasara.msbase;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

public class BaseServ {
    
    private String secret;
    protected Vertx vertx;

    public BaseServ(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }
    
    /**
     * Converts any bean to JSON with JsonObject.mapFrom, then delegates to the JsonObject
     * overload.
     */
    public Future<JsonObject> request(String address, String action, Object data){
        return request(address, action, JsonObject.mapFrom(data));
    }
    
    public Future<JsonObject> request(String address, String action, JsonObject data){
        Promise<JsonObject> p = Promise.promise();
        // With a null secret nothing is sent and the future fails with this class's name.
        if(secret != null){
            vertx
                    .eventBus()
                    .<JsonObject>request(address, data,
                            new DeliveryOptions()
                                    .addHeader("action", action)
                                    .addHeader("secret", secret)
                                    )
                    .onComplete(ar -> {
                        if(ar.succeeded()){
                            
                            JsonObject res = ar.result().body();
                            // BaseVerticle.replyEx delivers errors as normal replies of the form
                            // {"error": {"sms", "detail"}}, so they must be turned into failures
                            // here.
                            if(res.containsKey("error")){
                                p.fail(new ExMs(res.getJsonObject("error")));
                            }else{
                                p.complete(res);
                            }                            
                        }else{
                            System.out.println("MS error address:"+address+" action:"+action+" data:"+data.encode());
                            System.out.println(ar.cause().getMessage());
                            // The remote stack trace in the detail is printed only when present
                            // and non-empty.
                            if(ar.cause() instanceof ExMs){
                                if(((ExMs)ar.cause()).getDetail() != null && !((ExMs)ar.cause()).getDetail().isEmpty()){
                                    System.out.println(((ExMs)ar.cause()).getDetail());
                                }                                
                            }
                            p.fail(ar.cause());
                        }
                    });
             
        }else{
            p.fail("No se definio el secret para el ms:"+getClass().getName());
        }
        return p.future();
    }
    
}
