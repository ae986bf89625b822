package com.alsalor.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityVerticleTest {

    /**
     * Reads a top-level variable and loops over a list nested in an object. With the model from
     * render the output is "Hola Ana: pan x2; leche x1; ", so JsonObject fields and JsonArray
     * items must both be reachable from the template.
     */
    static final String PLANTILLA = "Hola $nombre: #foreach($item in $pedido.items)$item.producto x$item.cantidad; #end";

    static Vertx vertx;
    /** el repositorio de templates: un servidor HTTP de una carpeta, en la dirección de templates.url */
    static Vertx repositorio;
    /**
     * A static TempDir is created once for the class, so remoto.vm, written in iniciar, stays on
     * disk for every test.
     */
    @TempDir
    static Path carpetaRepositorio;

    @BeforeAll
    static void iniciar() throws Exception {
        Files.writeString(carpetaRepositorio.resolve("remoto.vm"), PLANTILLA);
        repositorio = Vertx.vertx();
        esperar(repositorio.createHttpServer().requestHandler(req -> {
            // Drops the leading slash and resolves the rest inside the folder. GET /remoto.vm
            // serves carpetaRepositorio/remoto.vm, and any name not found gets a 404.
            File file = carpetaRepositorio.resolve(req.path().substring(1)).toFile();
            if (file.exists()) {
                req.response().sendFile(file.getPath());
            } else {
                req.response().setStatusCode(404).end();
            }
        }).listen(18765, "127.0.0.1"));
        vertx = Vertx.vertx();
        // Deployed only after the repository server is listening, so a download during a test
        // finds it up.
        esperar(vertx.deployVerticle(new VelocityVerticle()));
    }

    @AfterAll
    static void cerrar() {
        vertx.close();
        repositorio.close();
    }

    /**
     * Blocks the test thread up to 30 seconds for a Vert.x future. A failure surfaces as an
     * ExecutionException.
     */
    static <T> T esperar(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    static JsonObject pedir(JsonObject body) throws Exception {
        return esperar(vertx.eventBus().<JsonObject>request("template.velocity", body)).body();
    }

    static JsonObject render(Path path, String template) {
        JsonObject pedido = new JsonObject().put("items", new JsonArray()
                .add(new JsonObject().put("producto", "pan").put("cantidad", 2))
                .add(new JsonObject().put("producto", "leche").put("cantidad", 1)));
        // The path gets a trailing slash. The error text asserted in noExiste shows the folder
        // joined directly to the template name.
        return new JsonObject().put("path", path + "/").put("template", template)
                .put("model", new JsonObject().put("nombre", "Ana").put("pedido", pedido));
    }

    @Test
    void wep() throws Exception {
        assertTrue(pedir(new JsonObject().put("wep", 1)).containsKey("respuesta"));
    }

    @Test
    void renderiza(@TempDir Path path) throws Exception {
        Files.writeString(path.resolve("local.vm"), PLANTILLA);
        assertEquals("Hola Ana: pan x2; leche x1; ", pedir(render(path, "local.vm")).getString("content"));
    }

    @Test
    void renderizaUnaListaDelModelo(@TempDir Path path) throws Exception {
        // Here the list sits at the top level of the model, not inside another object.
        Files.writeString(path.resolve("lista.vm"), "#foreach($item in $items)$item.producto;#end");
        JsonObject body = render(path, "lista.vm").put("model", new JsonObject().put("items", new JsonArray()
                .add(new JsonObject().put("producto", "pan")).add(new JsonObject().put("producto", "leche"))));
        assertEquals("pan;leche;", pedir(body).getString("content"));
    }

    @Test
    void descargaDelRepositorio(@TempDir Path path) throws Exception {
        // remoto.vm is absent from the local folder, so rendering has to fetch it from the
        // repository. The next assertion shows the download is kept locally with identical
        // content.
        assertEquals("Hola Ana: pan x2; leche x1; ", pedir(render(path, "remoto.vm")).getString("content"));
        assertEquals(PLANTILLA, Files.readString(path.resolve("remoto.vm")));
        // la descarga deja en pie la verificación de hosts de las conexiones HTTPS
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("otro.host", null));
    }

    @Test
    void noExiste(@TempDir Path path) throws Exception {
        // A template missing both locally and on the repository, which answers 404, yields an
        // error naming the full local path.
        assertEquals("No existe el archivo " + path + "/otro.vm", pedir(render(path, "otro.vm")).getString("error"));
    }
}
