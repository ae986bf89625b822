package ar.gob.drasara.msbase;

import ar.gob.drasara.filecloud.FileCloud;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for verticles that authenticate event-bus callers by their "secret" header. The client list
 * comes from setting.json in the FileCloud.
 */
public class BaseVerticle extends AbstractVerticle {

    /**
     * Keyed by each client's secret. If two entries in the clients array share a secret, the later
     * one wins.
     */
    public Map<String, JsonObject> clients = new HashMap<>();
    
    public FileCloud fc;
    public JsonObject cloudSetting;
    public JsonObject localSetting;
    
    public static final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * The local setting comes from config "setting", or else from the file at config "settingPath"
     * (default defaultConfigFile). It must contain "filecloud" with the secret used to reach the
     * cloud setting.
     */
    public Future<Void> init(String defaultConfigFile, JsonObject defaultCloudSetting){
       Promise p = Promise.promise();

       //si se pasa el setting bueno se usa sino se intenta cargar mediante defaultConfigFile
       if(config().containsKey("setting")){
           localSetting = config().getJsonObject("setting");
       }else{
           //SINO BUSCAR EL ARCHIVO SEGUN config().getString("settingPath", defaultConfigFile)
           String settingPath = config().getString("settingPath", defaultConfigFile);
           if(Files.exists(Paths.get(settingPath))){
               // This is a blocking read on the calling thread.
               localSetting = vertx.fileSystem().readFileBlocking(settingPath).toJsonObject();
           }else{              
              p.fail("No existe el archivo:"+Paths.get(settingPath).toAbsolutePath().toString());
              return p.future();
           }
       }
       //se recibe el secret del filecloud para acceder al setting
       if(localSetting.containsKey("filecloud")){
           JsonObject jo = localSetting.getJsonObject("filecloud");           
           fc = new FileCloud(jo.getString("secret"), vertx);
           // When setting.json is missing, the default is written and the future completes without
           // loading clients. The map stays empty until initSetting runs.
           fc.exist("setting.json").onSuccess(rr -> {
               if(rr){
                   //iniciar el setting
                   initSetting().onFailure(th -> p.fail(th))
                           .onSuccess(v -> {p.complete();});
               }else{
                   //crear el setting por defecto
                   fc.write(defaultCloudSetting.encodePrettily().getBytes(), "setting.json").onComplete(p);
               }
           }).onFailure(th -> p.fail(th));

           //se levanta un watch para ver cuando se cambia el setting dinamicamente y se carga este
           fc.watch("setting.json", h -> initSetting());
       }else{
           //sino se pasa el secret directamente no se puede obtener el setting desde el filecloud
           p.fail("El setting no posee el atributo: filecloud necesario para tomar los clients");
       }   
        
       return p.future();
       
    }
    
    public Future<Void> init(String defaultConfigFile){
        // The default cloud setting has one client whose client_id and secret are both "test".
        return init(defaultConfigFile, new JsonObject().put("clients", new JsonArray().add(new JsonObject().put("client_id", "test").put("secret", "test"))));
    }
    
    /**Valida que el cliente se autentica correctamente
     * @param msg mensaje con el campo secret en el header
     * @return true si el secret recibido corresponde a un cliente
     */
    public boolean valid(Message<JsonObject> msg){
        // On failure this method sends the error reply itself, so callers only need to return when
        // it gives false.
        if(msg.headers().contains("secret")){
            if(!clients.containsKey(msg.headers().get("secret"))){
                replyEx(msg, "secret recibido incorrecto");
                return false;
            }
            return true;
        }else{
            replyEx(msg, "No se recibi\u00f3 el secret");
            return false;
        }
    }
    
    //cargar el archivo de configuracion de la cloud filecloud
    private Future<Void> initSetting(){
        Promise p = Promise.promise();
        fc.readAsBuffer("setting.json").onSuccess(h ->{
            cloudSetting = h.toJsonObject();
            // A fresh map is built, so clients removed from the file stop being accepted after a
            // reload.
            clients = new HashMap<>();
            // setting.json must hold a "clients" array. Each entry needs a "secret" key.
            JsonArray clientsArr = cloudSetting.getJsonArray("clients"); 
            for(int i = 0; i < clientsArr.size(); i++){
                JsonObject client = clientsArr.getJsonObject(i);
                clients.put(client.getString("secret"), client);
            }  
            p.complete();
        }).onFailure(r ->{
            p.fail(r);
        });
        return p.future();
    
    }
    
    /** Responde a un mensaje        
     * @param msg msg recibido
     * @param obj JsonObject, JsonArray o colecciones se mapean automaticamente. 
     * cualquier otro objeto se mapea a travez de la representación JSON.
    */
    public void reply(Message<JsonObject> msg, Object obj){
        JsonObject res;
        // Successful replies are always wrapped under "response". Errors use "error" instead,
        // which is the key BaseServ.request checks.
        if(obj instanceof JsonObject || obj instanceof JsonArray){
            res = new JsonObject().put("response", obj);
        }else if(obj instanceof Collection){
            JsonArray resa = new JsonArray();
            ((Collection)obj).forEach(c -> resa.add(JsonObject.mapFrom(c)));
            res = new JsonObject().put("response", resa);
        }else if(obj instanceof String){
            res = new JsonObject().put("response", obj);
        }else{
            res =new JsonObject().put("response", JsonObject.mapFrom(obj));
        }        
        // Logging looks up the client by the message's secret. That secret is expected to belong
        // to a known client.
        loggerInfo(msg, res.encode());    
        msg.reply(res);        
    }
    
    public void reply(Message<JsonObject> msg, Future<?> future){
        // The cast sends the result to the Object overload. A failed future becomes an error
        // reply.
        future.onSuccess(h -> reply(msg, (Object) h))
                .onFailure(th -> replyEx(msg, th));        
    }
    
    public void replyEx(Message<JsonObject> msg, String error){
        // Error replies have the form {"error":{"sms":...}}. ExMs reads "sms" and "detail" from
        // this object.
        JsonObject res = new JsonObject().put("error", new JsonObject().put("sms", error));    
        msg.reply(res);
        printEx(msg, error);
    }
    
    public void replyEx(Message<JsonObject> msg, Throwable th, String sms){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        // The full stack trace goes into "detail", so the caller's ExMs can print it.
        JsonObject res = new JsonObject().put("error", 
                new JsonObject()
                        .put("sms", sms)
                        .put("detail", sw.toString()));
        //mostrar el detalle del error en consola                
        msg.reply(res);
        printEx(msg, sms);
        System.out.println(sw.toString());
    }
    
    private void printEx(Message<JsonObject> msg, String sms){
        String client = "NONE";
        JsonObject c = getClient(msg);
        if(c != null){
            client = c.getString("client_id");
        }
        System.out.println(
                sdf.format(LocalDateTime.now())+
                 " | "+this.getClass().getSimpleName()
                +"| "+client
                +" | "+sms
                + "| "+headerToStr(msg)
                + "| "+bodyToStr(msg));
    }
    
    public void printEx(Throwable ex){        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        System.out.println(
                sdf.format(LocalDateTime.now())+
                 " | "+this.getClass().getSimpleName()
                +"| NONE"
                +" | "+ex.getMessage()
                + "| "+sw.toString());
    }
    
    public void replyEx(Message<JsonObject> msg, Throwable th){
        replyEx(msg, th, th.getMessage());
    }
    
    /** Retorna el cliente autenticado del mensaje 
     * @param e mensaje recibido
     * @return el cliente, o null si el secret no corresponde a ninguno
     */
    public JsonObject getClient(Message<JsonObject> e){
        // Returns null when the header is absent or the secret is unknown.
        return clients.get(e.headers().get("secret"));
    }

    /** Emitir mensajes de informacion
     * @param client
     * @param sms 
     */
    public void loggerInfo(JsonObject client, String sms){
        System.out.println(
                sdf.format(LocalDateTime.now())+
                 " | "+this.getClass().getSimpleName()
                +"| "+client.getString("client_id")
                +" | "+sms);       
    }
    
    public void loggerInfo(Message<JsonObject> e, String sms){
        System.out.println(
                sdf.format(LocalDateTime.now())+
                 " | "+this.getClass().getSimpleName()
                + "| "+clients.get(e.headers().get("secret")).getString("client_id")
                + " | "+sms);
    }
    
        
    /**
     * In the copy, strings longer than 2000 characters are replaced by a marker. For example, a
     * 5000-character field is logged as "((String > 2000))".
     */
    private String bodyToStr(Message<JsonObject> msg){
        //se deja el body ordenado tal como viene y se sustituyen los strings de mas de 2000 caracteres por uno de menor tamano para visualizar
        JsonObject copy = msg.body().copy();
        bodyToStr(msg.body(), copy);
        return copy.encode();
    }
    
    /**
     * origin and copy are walked together. copy must be a deep copy of origin so that nested
     * values line up.
     */
    private void bodyToStr(JsonObject origin, JsonObject copy){
        for(String f : origin.fieldNames()){
            if(origin.getValue(f) instanceof String){
                if(origin.getString(f).length() > 2000){
                    copy.remove(f);
                    copy.put(f, "((String > 2000))");
                }
            }else if(origin.getValue(f) instanceof JsonObject){
                bodyToStr((JsonObject) origin.getValue(f), (JsonObject) copy.getValue(f));
            }else if(origin.getValue(f) instanceof JsonArray){
                bodyToStr(origin.getJsonArray(f), copy.getJsonArray(f));
            }            
        }               
    }
    
    private void bodyToStr(JsonArray origin, JsonArray copy){
        for(int i = 0; i < origin.size(); i++){
            if(origin.getValue(i) instanceof String){
                if(origin.getString(i).length() > 2000){
                    // Removing and then adding at i replaces the element in place, which keeps the
                    // indices aligned with origin.
                    copy.remove(i);
                    copy.add(i, "((String > 2000))");
                }
            }else if(origin.getValue(i) instanceof JsonObject){
                bodyToStr((JsonObject) origin.getValue(i), (JsonObject) copy.getValue(i));
            }else if(origin.getValue(i) instanceof JsonArray){
                bodyToStr((JsonArray) origin.getValue(i), (JsonArray) copy.getValue(i));
            }
        }
    }
    
    private String headerToStr(Message<JsonObject> msg){
        StringBuilder sb = new StringBuilder();
        msg.headers().entries().forEach(header -> sb.append(header.getKey()).append(":").append(header.getValue()).append(","));
        if(sb.length() > 2){
            // Drops the trailing comma after the last header.
            sb.delete(sb.length()-1, sb.length());
        }
        return sb.toString();
    }
}
