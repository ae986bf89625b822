/*
 * Drives the Backup verticle through the event bus address backup.postgres against a local
 * PostgreSQL. iniciar first uses psql to recreate the database backup_test, with one row in
 * public.publica and one in otro.oculta, and only then deploys, so every run starts from the same
 * data. Each request names a mode, an output folder, a database and credentials. The tests then
 * inspect the files written into a JUnit temp folder.
 */
package com.alsalor.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTest {

    static Vertx vertx;

    @BeforeAll
    static void iniciar() throws Exception {
        // Dropping first lets the class run again against a server that still holds the database
        // from an earlier run.
        psql("postgres", "DROP DATABASE IF EXISTS backup_test");
        psql("postgres", "CREATE DATABASE backup_test");
        psql("backup_test", "CREATE TABLE publica(valor text); INSERT INTO publica VALUES ('dato publico');"
                + "CREATE SCHEMA otro; CREATE TABLE otro.oculta(valor text); INSERT INTO otro.oculta VALUES ('dato oculto');");
        vertx = Vertx.vertx();
        vertx.deployVerticle(new Backup()).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @AfterAll
    static void cerrar() {
        vertx.close();
    }

    static void psql(String db, String sql) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "postgres", "-d", db, "-c", sql).inheritIO();
        pb.environment().put("PGPASSWORD", "postgres");
        assertEquals(0, pb.start().waitFor());
    }

    static JsonObject pedir(JsonObject body) throws Exception {
        // Both the send timeout and the wait are 60 seconds, above the event bus default of 30
        // seconds, since each request runs a dump.
        return vertx.eventBus().<JsonObject>request("backup.postgres", body, new DeliveryOptions().setSendTimeout(60000))
                .toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS).body();
    }

    static JsonObject backup(Path dir, String mode) {
        // The path gets a trailing slash. Files such as daily_0_structure.sql are expected
        // directly inside dir.
        return new JsonObject().put("mode", mode).put("path", dir + "/").put("db", "backup_test")
                .put("host", "127.0.0.1").put("user", "postgres").put("pass", "postgres");
    }

    /**
     * Sorted because File.list guarantees no order, so the result can be compared to a fixed list.
     */
    static String[] archivos(Path dir) {
        String[] nombres = dir.toFile().list();
        Arrays.sort(nombres);
        return nombres;
    }

    @Test
    void ping() throws Exception {
        assertEquals(";D", pedir(new JsonObject().put("ping", 1)).getString("pong"));
    }

    @Test
    void estructuraRenumeraYGuardaLasUltimas(@TempDir Path dir) throws Exception {
        for (int i = 0; i < 3; i++) {
            // With fileCantMax 2, three runs must leave only two files. A marker is appended to
            // daily_0 after each run, which shows how the files shift. Run 0 writes daily_0 and
            // marks it 0. Run 1 moves that file to daily_1 and writes a new daily_0, marked 1. Run
            // 2 drops the file marked 0, moves the one marked 1 to daily_1 and writes daily_0,
            // marked 2.
            assertEquals("backup_test", pedir(backup(dir, "structure").put("fileCantMax", 2)).getString("generated"));
            Files.writeString(dir.resolve("daily_0_structure.sql"), "-- corrida " + i + "\n", StandardOpenOption.APPEND);
        }
        assertEquals(Arrays.asList("daily_0_structure.sql", "daily_1_structure.sql"), Arrays.asList(archivos(dir)));
        assertTrue(Files.readString(dir.resolve("daily_0_structure.sql")).contains("-- corrida 2"));
        assertTrue(Files.readString(dir.resolve("daily_1_structure.sql")).contains("-- corrida 1"));
        // Structure mode writes table definitions with schema-qualified names but no row data.
        assertTrue(Files.readString(dir.resolve("daily_0_structure.sql")).contains("CREATE TABLE public.publica"));
        assertFalse(Files.readString(dir.resolve("daily_0_structure.sql")).contains("dato publico"));
    }

    @Test
    void datosSinLosEsquemasExcluidos(@TempDir Path dir) throws Exception {
        // Rows from schemas listed in excludeSchemas must not appear in the data dump, while rows
        // from public still do.
        pedir(backup(dir, "data").put("excludeSchemas", new JsonArray().add("otro")));
        String dump = Files.readString(dir.resolve("daily_0_data.sql"));
        assertTrue(dump.contains("dato publico"));
        assertFalse(dump.contains("dato oculto"));
    }

    @Test
    void todo(@TempDir Path dir) throws Exception {
        JsonObject body = backup(dir, "all");
        // A request with no mode key behaves as all and writes both a data file and a structure
        // file.
        body.remove("mode");
        assertEquals("backup_test", pedir(body).getString("generated"));
        assertEquals(Arrays.asList("daily_0_data.sql", "daily_0_structure.sql"), Arrays.asList(archivos(dir)));
    }

    /** un pg_dump que falla, solo o en mode all, responde el error */
    @Test
    void dumpFallido(@TempDir Path dir) throws Exception {
        // A missing database makes the dump fail. The reply carries generated false and an error
        // naming the database, in structure mode and in all mode alike.
        JsonObject res = pedir(backup(dir, "structure").put("db", "no_existe"));
        assertEquals(false, res.getBoolean("generated"));
        assertTrue(res.getString("error").contains("no_existe"));
        assertEquals(false, pedir(backup(dir, "all").put("db", "no_existe")).getBoolean("generated"));
    }

    @Test
    void modoIncorrecto(@TempDir Path dir) throws Exception {
        // An unknown mode is answered with generated false and the fixed text "mode incorrecto".
        JsonObject res = pedir(backup(dir, "otro"));
        assertEquals(false, res.getBoolean("generated"));
        assertEquals("mode incorrecto", res.getString("error"));
    }
}
