package ar.gob.drasara.msbase;

import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Every call is forwarded to bv, so handlers share that verticle's client map, reply format and
 * log output. bv must be non-null for any method to work.
 */
public class BaseHandler {
    
    private BaseVerticle bv;
    
    /**
     * The same verticle instance is kept for the handler's lifetime. Changes to its clients map
     * are seen here at once.
     */
    public BaseHandler(BaseVerticle bv){
        this.bv = bv;
    }
        
    /**Valida que el cliente se autentica correctamente
     * @param msg mensaje con el campo secret en el header
     * @return true si el secret recibido corresponde a un cliente
     */
    public boolean valid(Message<JsonObject> msg){
        return bv.valid(msg);
    }
     
    /** Responde a un mensaje        
     * @param msg msg recibido
     * @param obj JsonObject, JsonArray o colecciones se mapean automaticamente. 
     * cualquier otro objeto se mapea a travez de la representación JSON.
    */
    public void reply(Message<JsonObject> msg, Object obj){
        bv.reply(msg, obj);
    }
    
    public void reply(Message<JsonObject> msg, Future<?> future){
        bv.reply(msg, future);
    }
    
    public void replyEx(Message<JsonObject> msg, String error){
        bv.replyEx(msg, error);
    }
    
    public void replyEx(Message<JsonObject> msg, Throwable th, String sms){
        bv.replyEx(msg, th, sms);
    }
        
    public void replyEx(Message<JsonObject> msg, Throwable th){
        bv.replyEx(msg, th);
    }
     
    /** Retorna el cliente autenticado del mensaje 
     * @param e mensaje recibido
     * @return el cliente, o null si el secret no corresponde a ninguno
     */
    public JsonObject getClient(Message<JsonObject> e){
        return bv.getClient(e);
    }
        
    /** Emitir mensajes de informacion
     * @param client
     * @param sms 
     */
    public void loggerInfo(JsonObject client, String sms){
        bv.loggerInfo(client, sms);
    }
        
    public void loggerInfo(Message<JsonObject> e, String sms){
        bv.loggerInfo(e, sms);
    }

}
