/*
 * Prepares a fresh environment for the tests and deploys DireccionVerticle on it. It recreates the
 * direccion_test database and empties a FileCloud folder, then deploys with a default setting that
 * each caller can override. It also provides three helpers: esperar blocks on a future, error
 * turns a failure into its message, and hasta polls until a result meets a condition.
 */
package ar.gob.drasara.direccion;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Despliega DireccionVerticle como lo hace Main, sobre una base direccion_test nueva y una carpeta
 * nueva del FileCloud.
 */
public class Servicio {

    public static final String SECRET = "test";
    /**
     * The folder sits under the filecloud.dir system property. If that property is unset, the File
     * has no parent and the path is relative.
     */
    public static final File CLOUD = new File(System.getProperty("filecloud.dir"), "direccion-test");

    public static Vertx iniciar(JsonObject setting) throws Exception {
        Vertx vertx = Vertx.vertx();
        PgPool admin = PgPool.pool(vertx, new PgConnectOptions().setHost("127.0.0.1").setDatabase("postgres")
                .setUser("postgres").setPassword("postgres"), new PoolOptions());
        // FORCE drops the database even while connections are open. eventually closes the admin
        // pool whether or not the drop and create succeeded.
        esperar(admin.query("DROP DATABASE IF EXISTS direccion_test WITH (FORCE)").execute()
                .compose(r -> admin.query("CREATE DATABASE direccion_test").execute())
                .eventually(v -> admin.close()));
        if (CLOUD.exists()) {
            // Removing the folder makes the service start without a setting file of its own, as
            // the tests expect.
            vertx.fileSystem().deleteRecursiveBlocking(CLOUD.getPath(), true);
        }
        // mergeIn is shallow, so a key in the caller's setting replaces the whole value. For
        // example, passing "db" would replace every connection field, while enable_action only
        // adds one key.
        JsonObject local = new JsonObject()
                .put("filecloud", new JsonObject().put("secret", CLOUD.getName()))
                .put("db", new JsonObject().put("host", "127.0.0.1").put("database", "direccion_test")
                        .put("user", "postgres").put("password", "postgres"))
                .put("port", 18080)
                .mergeIn(setting);
        // The merged object is passed under the config key "setting".
        esperar(vertx.deployVerticle(new DireccionVerticle(),
                new DeploymentOptions().setConfig(new JsonObject().put("setting", local))));
        return vertx;
    }

    public static <T> T esperar(Future<T> future) throws Exception {
        // Waits 30 seconds at most. A timeout throws TimeoutException, and a failed future throws
        // ExecutionException.
        return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    /** El mensaje del error con que falla el future */
    public static String error(Future<?> future) throws Exception {
        // A future that succeeds gives "sin error" instead of throwing, so an assertion that
        // expects a message fails on it.
        return esperar(future.map("sin error").recover(e -> Future.succeededFuture(e.getMessage())));
    }

    /** Repite la llamada hasta que su resultado cumple la condición, 30 s como máximo */
    public static <T> T hasta(Supplier<Future<T>> llamada, Predicate<T> condicion) throws Exception {
        // 150 tries with 200 ms pauses give about 30 seconds, plus the time the calls take.
        for (int i = 0; i < 150; i++) {
            // A failed call counts as a null result, and a null result never meets the condition,
            // so it is retried.
            T res = esperar(llamada.get().recover(e -> Future.succeededFuture()));
            if (res != null && condicion.test(res)) {
                return res;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no se llegó al resultado esperado");
    }
}
