/*
 * Tests the Liquibase verticle on the event bus address liquibase.postgres.update against a local
 * PostgreSQL. The database liquibase_test is recreated over JDBC before deployment. Each request
 * gives a changelog file path and a db object with host, port, name and credentials. A successful
 * update is checked by querying the database for the table the changelog creates. A failure is
 * checked through the liquibase false flag in the reply.
 */
package com.alsalor.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiquibaseTest {

    /**
     * A database name is appended to this base, so the admin connection (postgres) and the target
     * database are reached on the same server.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    static Vertx vertx;

    @BeforeAll
    static void iniciar() throws Exception {
        // PostgreSQL refuses DROP and CREATE DATABASE inside a transaction. The new JDBC
        // connection is in autocommit mode, so each statement runs on its own.
        try (Connection con = DriverManager.getConnection(URL + "postgres", "postgres", "postgres")) {
            con.createStatement().execute("DROP DATABASE IF EXISTS liquibase_test");
            con.createStatement().execute("CREATE DATABASE liquibase_test");
        }
        vertx = Vertx.vertx();
        vertx.deployVerticle(new Liquibase()).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @AfterAll
    static void cerrar() {
        vertx.close();
    }

    static JsonObject pedir(JsonObject body) throws Exception {
        // Waits up to 60 seconds on both the send and the result, since the reply only comes after
        // the update has run.
        return vertx.eventBus().<JsonObject>request("liquibase.postgres.update", body, new DeliveryOptions().setSendTimeout(60000))
                .toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS).body();
    }

    static JsonObject update(String file, String port) {
        // The port goes as a string. errores passes 1 to make the database connection fail.
        return new JsonObject().put("file", file).put("db", new JsonObject().put("host", "127.0.0.1")
                .put("port", port).put("name", "liquibase_test").put("user", "postgres").put("pass", "postgres"));
    }

    @Test
    void ping() throws Exception {
        assertEquals(";D", pedir(new JsonObject().put("ping", 1)).getString("pong"));
    }

    @Test
    void aplicaElChangelog(@TempDir Path dir) throws Exception {
        Path changelog = dir.resolve("changelog.xml");
        // A changelog with a single changeset that creates table cliente with one int column. The
        // namespace and schema location follow the Liquibase XML changelog format.
        Files.writeString(changelog, "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
                + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.8.xsd\">\n"
                + "  <changeSet id=\"1\" author=\"test\">\n"
                + "    <createTable tableName=\"cliente\"><column name=\"id\" type=\"int\"/></createTable>\n"
                + "  </changeSet>\n"
                + "</databaseChangeLog>\n");
        // On success the reply's response field echoes the changelog path after "liquibase OK: ".
        assertEquals("liquibase OK: " + changelog, pedir(update(changelog.toString(), "5432")).getString("response"));
        try (Connection con = DriverManager.getConnection(URL + "liquibase_test", "postgres", "postgres")) {
            // to_regclass yields null for a relation that does not exist, so a non-null value
            // proves public.cliente was created.
            ResultSet rs = con.createStatement().executeQuery("SELECT to_regclass('public.cliente')");
            assertTrue(rs.next());
            assertNotNull(rs.getString(1));
        }
    }

    @Test
    void errores(@TempDir Path dir) throws Exception {
        Path roto = dir.resolve("roto.xml");
        // Truncated XML cannot be parsed. The reply must still arrive, with liquibase false and an
        // error text.
        Files.writeString(roto, "<databaseChangeLog");
        JsonObject res = pedir(update(roto.toString(), "5432"));
        assertFalse(res.getBoolean("liquibase"));
        assertNotNull(res.getString("error"));
        // A failed connection on port 1 is answered the same way, with liquibase false.
        assertFalse(pedir(update(roto.toString(), "1")).getBoolean("liquibase"));
    }
}
