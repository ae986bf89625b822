/*
 * Checks the error messages that BaseVerticle startup and BaseServ requests give when
 * configuration is missing. A subclass whose start completes with init is deployed on a shared
 * Vert.x instance, and error reads the message of each failed future. The first assertion expects
 * no servicio.json in the working directory.
 */
package ar.gob.drasara.msbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Los errores de inicio y de envío sobre los que se apoyan los servicios.
 */
class BaseVerticleTest {

    static Vertx vertx = Vertx.vertx();

    /** Un servicio que inicia como lo hace DireccionVerticle */
    static class Servicio extends BaseVerticle {
        @Override
        public void start(Promise<Void> promise) {
            init("servicio.json").onComplete(promise);
        }
    }

    @AfterAll
    static void cerrar() {
        vertx.close();
    }

    /**
     * Maps success to "sin error" and failure to its message, then blocks up to 30 seconds, so
     * each assertion compares a plain string on the test thread.
     */
    static String error(Future<?> future) throws Exception {
        return future.map("sin error").recover(e -> Future.succeededFuture(e.getMessage()))
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @Test
    void erroresDeInicio() throws Exception {
        // With no deployment config, init reports the file as missing, with a path taken relative
        // to the working directory, so the expected text is built the same way through
        // getAbsolutePath.
        assertEquals("No existe el archivo:" + new File("servicio.json").getAbsolutePath(),
                error(vertx.deployVerticle(new Servicio())));
        // A config holding an empty setting object gets past the file lookup and fails instead on
        // the missing filecloud attribute.
        assertEquals("El setting no posee el atributo: filecloud necesario para tomar los clients",
                error(vertx.deployVerticle(new Servicio(), new DeploymentOptions()
                        .setConfig(new JsonObject().put("setting", new JsonObject())))));
    }

    @Test
    void sinSecretNoSeEnvia() throws Exception {
        // A BaseServ built with a null secret fails the request future with a message that names
        // the class.
        assertEquals("No se definio el secret para el ms:ar.gob.drasara.msbase.BaseServ",
                error(new BaseServ(null, vertx).request("direccion.pais", "findAll", new JsonObject())));
    }
}
