/*
 * Renders Velocity templates for requests arriving on the event bus. A request names a directory
 * and a template file and may carry a model object. If the file is not on disk, it is first
 * fetched over HTTP and saved there. A fresh engine rooted at that directory then loads the
 * template, and the model is converted into maps and lists for merging. The reply holds content or
 * error, or a fixed respuesta for a "wep" probe.
 */
package com.alsalor.template;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityVerticle extends AbstractVerticle implements Handler<Message<JsonObject>> {

    /**
     * The templates.url system property overrides this download base. The template name is
     * appended with no separator, so the value needs a trailing slash.
     */
    private static final String WEB_RESOURCES = System.getProperty("templates.url", "https://git.example/desarrollo/templates/raw/master/");
 protected static final Logger logger = LoggerFactory.getLogger(VelocityVerticle.class);
    protected EventBus eb;


    public void start() {
        eb = vertx.eventBus();
        String address = "template.velocity";
        logger.info("Starting template.velocity - address : " + address);
        vertx.eventBus().consumer(address, this);
       
    }
    
    @Override
    public void handle(Message<JsonObject> message) {
        JsonObject json = message.body();

        // A body containing the key "wep" gets a fixed reply and skips rendering entirely.
        if(  json.containsKey("wep") ){
            message.reply(new JsonObject().put("respuesta", "Que hace caesha? ;D"));
        } else{
            try {
                String path = json.getString("path");
                String file = json.getString("template");
                boolean exist = false;
                // Path and file are joined as path components. When the file is absent, download
                // writes to the same location.
                if (!Files.exists(Paths.get(path, file))) {
                    exist = this.download(path, file);
                } else {
                    exist = true;
                }
                if (!exist) {
                    message.reply(new JsonObject().put("error", "No existe el archivo " + path + file));
                } else {

                    Properties properties = new Properties();
                    properties.setProperty("ISO-8859-1", "UTF-8");

                    properties.setProperty("input.encoding", "UTF-8");
                    properties.setProperty("output.encoding", "UTF-8");
                    // A new engine is built per request so that its file loader is rooted at this
                    // request's path. The loader path must be set before init() for it to take
                    // effect.
                    VelocityEngine ve = new VelocityEngine(properties);
                    ve.setProperty("file.resource.loader.path", path);
                    ve.init();

                    Template template = ve.getTemplate(json.getString("template"), "UTF-8");

                    // A missing model yields an empty context, so the template still renders.
                    JsonObject modelJson = json.getJsonObject("model", new JsonObject());

                    Map<String, Object> data = new HashMap<>();

                    // Mirrors the conversion in DataJsonParser at the top level. Nested objects
                    // become DataJsonParser instances, so Velocity can resolve $a.b through
                    // get("b").
                    modelJson.forEach(entry -> {
                        if (entry.getValue() instanceof JsonObject) {
                            data.put(entry.getKey(), new DataJsonParser((JsonObject) entry.getValue()));
                        } else if (entry.getValue() instanceof JsonArray) {
                            List<Object> list = new LinkedList<>();
                            ((JsonArray) entry.getValue()).forEach(e -> list.add(e instanceof JsonObject ? new DataJsonParser((JsonObject) e) : e));
                            data.put(entry.getKey(), list);
                        } else {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    });

                    VelocityContext context = new VelocityContext(data);

                    StringWriter sw = new StringWriter();

                    template.merge(context, sw);

                    message.reply(new JsonObject().put("content", sw.toString()));

                }
            } catch (Exception ex) {
                // Any failure reaches this point and is reported as an error reply, for example a
                // null path or template name causing a NullPointerException. String.valueOf turns
                // a null message into the text "null".
                logger.error("error",ex);
                message.reply(new JsonObject().put("error", String.valueOf(ex.getMessage())));
            }
        }
    }
    
      /**
       * Being synchronized keeps concurrent requests on this verticle from downloading and writing
       * at the same time. The response is read one char at a time with the platform default
       * charset and buffered. Missing directories are created before writing. It returns false
       * only when the fetch fails, while write errors propagate to handle as IOException.
       */
      private synchronized boolean download(String path, String name) throws IOException {
         String url = WEB_RESOURCES;
          url = url.concat(name); 
          logger.info(String.format("Descargando el archivo '%s' desde git: '%s'", name, url));
        StringBuilder contenido = new StringBuilder();
        try {
            URL urll = new URL(url);
            URLConnection con = urll.openConnection();

            try (Reader reader = new InputStreamReader(con.getInputStream())) {
                while (true) {
                    int ch = reader.read();
                    if (ch == -1) {
                        break;
                    }
                    contenido.append((char) ch);
                }
            }
        } catch (Exception ex) {
            logger.error("No se pudo descargar el template", ex);
              return false;
        }

        File folder = new File(path);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Writes the file, replacing any existing one.
        Files.write(Paths.get(path, name), contenido.toString().getBytes());
        logger.info(String.format("Archivo '%s' descargado en '%s' ", name, path));
        return true;
    }
}
