/*
 * Tests the thumbnail verticle on the address thumbnail.generator with a PNG, a JPEG, a PDF and an
 * MP4. Each request gives src, dest, a bounding width and height, and an optional content type.
 * miniatura checks the generated flag and the echoed request, then reads the written image back
 * for size and pixel checks. The expected sizes show each source scaled to fit the box while
 * keeping its aspect ratio.
 */
package com.alsalor.thumbnail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbnailGeneratorTest {

    static Vertx vertx;

    @BeforeAll
    static void iniciar() throws Exception {
        vertx = Vertx.vertx();
        esperar(vertx.deployVerticle(new ThumbnailGenerator()));
    }

    @AfterAll
    static void cerrar() {
        vertx.close();
    }

    static <T> T esperar(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    /** Pide la miniatura y devuelve la imagen escrita en dest */
    static BufferedImage miniatura(String src, Path dest, int width, int height, String contentType) throws Exception {
        JsonObject body = new JsonObject().put("src", src).put("dest", dest.toString())
                .put("width", width).put("height", height).put("contentType", contentType);
        JsonObject res = esperar(vertx.eventBus().<JsonObject>request("thumbnail.generator", body)).body();
        assertEquals(true, res.getBoolean("generated"));
        assertEquals(src, res.getJsonObject("request").getString("src"));
        // ImageIO.read returns null when no reader accepts the file, so a missing or unreadable
        // thumbnail shows up as a NullPointerException in the next size check.
        return ImageIO.read(dest.toFile());
    }

    static String recurso(String name) {
        // Resolved against the working directory, so these tests need to run from the module
        // folder that contains src/test/resources.
        return new File("src/test/resources", name).getAbsolutePath();
    }

    @Test
    void ping() throws Exception {
        JsonObject res = esperar(vertx.eventBus().<JsonObject>request("thumbnail.generator", new JsonObject().put("ping", 1))).body();
        assertEquals(";D", res.getString("pong"));
    }

    @Test
    void imagen(@TempDir Path dir) throws Exception {
        BufferedImage original = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        File png = dir.resolve("foto.png").toFile();
        ImageIO.write(original, "png", png);
        // A 400x200 image in a 100x100 box is limited by width: scale 100/400 = 0.25 gives 100x50.
        // contentType null leaves detection to the file itself.
        BufferedImage thumb = miniatura(png.getPath(), dir.resolve("thumb.png"), 100, 100, null);
        assertEquals(100, thumb.getWidth());
        assertEquals(50, thumb.getHeight());

        // con el contentType dado no se detecta por el nombre del archivo
        File jpeg = dir.resolve("foto.bin").toFile();
        ImageIO.write(original, "jpeg", jpeg);
        // In an 80x20 box height limits. Scale 20/200 = 0.1 gives 40x20, while 80/400 = 0.2 would
        // give a height of 40. The .bin name forces the format to come from contentType.
        thumb = miniatura(jpeg.getPath(), dir.resolve("thumb2.png"), 80, 20, "image/jpeg");
        assertEquals(40, thumb.getWidth());
        assertEquals(20, thumb.getHeight());
    }

    @Test
    void pdf(@TempDir Path dir) throws Exception {
        // la página es de 200x100 con la mitad izquierda azul
        BufferedImage thumb = miniatura(recurso("documento.pdf"), dir.resolve("thumb.png"), 100, 50, null);
        // Fitting the 200x100 page into 100x50 gives scale 0.5. At row 25, x=10 falls in the blue
        // left half and x=90 in the white right half.
        assertEquals(100, thumb.getWidth());
        assertEquals(50, thumb.getHeight());
        assertEquals(Color.BLUE.getRGB(), thumb.getRGB(10, 25));
        assertEquals(Color.WHITE.getRGB(), thumb.getRGB(90, 25));
    }

    @Test
    void video(@TempDir Path dir) throws Exception {
        // 64x48 y 160 cuadros; se toma el cuadro 150
        BufferedImage thumb = miniatura(recurso("video.mp4"), dir.resolve("thumb.png"), 32, 32, null);
        // Fitting 64x48 into 32x32 is limited by width at scale 0.5, giving 32x24.
        assertEquals(32, thumb.getWidth());
        assertEquals(24, thumb.getHeight());
        assertTrue(thumb.getRGB(16, 12) != 0);
    }
}
