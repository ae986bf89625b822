/*
 * Starts the address service. Once `init("direccion.json")` succeeds, it reads `localSetting` and
 * builds one Postgres pool and one router that are shared by five entities: pais, provincia,
 * departamento, municipio and localidad. For each entity it creates a repository, registers it as
 * an event-bus consumer, and deploys a service verticle that receives that same repository and the
 * shared router. Depending on settings, it then starts the HTTP server and creates tables and
 * loads data. The static helpers at the end turn futures, query parameters and CORS rules into
 * HTTP handling.
 */
package ar.gob.drasara.direccion;

import ar.gob.drasara.direccion.departamento.DepartamentoRepoImpl;
import ar.gob.drasara.direccion.departamento.DepartamentoServ;
import ar.gob.drasara.direccion.localidad.LocalidadRepoImpl;
import ar.gob.drasara.direccion.localidad.LocalidadServ;
import ar.gob.drasara.direccion.municipio.MunicipioRepoImpl;
import ar.gob.drasara.direccion.municipio.MunicipioServ;
import ar.gob.drasara.direccion.pais.PaisRepoImpl;
import ar.gob.drasara.direccion.pais.PaisServ;
import ar.gob.drasara.direccion.provincia.ProvinciaRepoImpl;
import ar.gob.drasara.direccion.provincia.ProvinciaServ;
import ar.gob.drasara.msbase.BaseVerticle;

import com.fasterxml.jackson.databind.DeserializationFeature;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DireccionVerticle extends BaseVerticle {

    private static final Logger logger = LoggerFactory.getLogger(DireccionVerticle.class);

    /**
     * These flags are static, so every instance in the JVM shares them. They start true and are
     * overwritten from settings on each start. `DepartamentoRepoImpl` reads `enable_action` on
     * every delete and create, so a change takes effect on the next call.
     */
    public static boolean enable_action = true;
    public static boolean enable_init = true;

    public void start(Promise<Void> startPromise) {
        // Los registros a importar traen claves que las entidades no tienen (provincia, fuente...)
        DatabindCodec.mapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Everything below runs only after init succeeds; on failure no consumer, route or table
        // is set up and the deploy fails.
        init("direccion.json").onSuccess(r -> {
            // A missing "db" object becomes an empty one, so each connection option below falls
            // back to its default: port 5432, host localhost, database direccion.
            JsonObject db = localSetting.getJsonObject("db", new JsonObject());
            enable_action = localSetting.getBoolean("enable_action", true);
            enable_init = localSetting.getBoolean("enable_init", true);

            PgConnectOptions connectOptions = new PgConnectOptions()
                    .setPort(db.getInteger("port", 5432))
                    .setHost(db.getString("host", "localhost"))
                    .setDatabase(db.getString("database", "direccion"))
                    .setUser(db.getString("user", "postgres"))
                    .setPassword(db.getString("password", "postgres"));

            PoolOptions poolOptions = new PoolOptions()
                    .setMaxSize(db.getInteger("poolMaxSize", 10));

            // The repositories do not open pools of their own; this one pool serves all five, so
            // `poolMaxSize` caps the connections for the whole service.
            PgPool pg = PgPool.pool(vertx, connectOptions, poolOptions);

            HttpServer server = vertx.createHttpServer();
            Router router = Router.router(vertx);
            // Both handlers are installed on every path before any service route. Request bodies
            // are therefore read, and CORS headers applied, before an entity route runs.
            router.route().handler(BodyHandler.create());
            router.route().handler(cors());

            /**
             * Servicios para PAIS
             */
            String ebpais = localSetting.getString("address_pais", "direccion.pais");
            // The same repository instance answers event-bus messages and is handed to `PaisServ`.
            // Both paths therefore run the same queries.
            PaisRepoImpl paisRepoImpl = new PaisRepoImpl(vertx, pg, this);
            vertx.eventBus().consumer(ebpais, paisRepoImpl);
            // The deployment is not awaited and its result is not observed. `start` can complete
            // before the service has registered anything on the router.
            vertx.deployVerticle(new PaisServ(paisRepoImpl, router));
            System.out.println("Escuchando: " + ebpais);

            /**
             * Servicio de Provincias
             */
            String ebprovincia = localSetting.getString("address_provincia", "direccion.provincia");
            ProvinciaRepoImpl ms_prov = new ProvinciaRepoImpl(vertx, pg, this);
            vertx.eventBus().consumer(ebprovincia, ms_prov);
            vertx.deployVerticle(new ProvinciaServ(ms_prov, router));
            System.out.println("Escuchando: " + ebprovincia);

            /**
             * Servicio de Departamento
             */
            DepartamentoRepoImpl ms_departamento = new DepartamentoRepoImpl(vertx, pg, this);
            String ebdepartamento = localSetting.getString("address_departamento", "direccion.departamento");
            vertx.eventBus().consumer(ebdepartamento, ms_departamento);
            vertx.deployVerticle(new DepartamentoServ(ms_departamento, router));
            System.out.println("Escuchando: " + ebdepartamento);

            /**
             * Servicio de Municipio
             */
            MunicipioRepoImpl ms_municipio = new MunicipioRepoImpl(vertx, pg, this);
            String ebmunicipio = localSetting.getString("address_municipio", "direccion.municipio");
            vertx.eventBus().consumer(ebmunicipio, ms_municipio);
            vertx.deployVerticle(new MunicipioServ(ms_municipio, router));
            System.out.println("Escuchando: " + ebmunicipio);

            /**
             * Servicio de Localidad
             */
            LocalidadRepoImpl ms_localidad = new LocalidadRepoImpl(vertx, pg, this);
            String eblocalidad = localSetting.getString("address_localidad", "direccion.localidad");
            vertx.eventBus().consumer(eblocalidad, ms_localidad);
            vertx.deployVerticle(new LocalidadServ(ms_localidad, router));
            System.out.println("Escuchando: " + eblocalidad);

            // With `enable_serverweb` false, the router is built but never bound, so only the
            // event-bus consumers are reachable. A failed `listen` is only printed; the deploy
            // still succeeds.
            if (localSetting.getBoolean("enable_serverweb", true)) {
                server.requestHandler(router);
                server.listen(localSetting.getInteger("port", 8080), ar -> {
                    if (ar.succeeded()) {
                        System.out.println("Se inicializó server web");
                    } else {
                        System.out.println("Error inicializando server web:" + ar.cause().getMessage());
                    }
                });
            }

            /**
             * Inicializa las tablas, el registro de PAIS y los datos de importación
             */
            if (enable_init) {
                // The pais table is created first; only then is its single record inserted with id
                // "034". That is the same id `DepartamentoRepoImpl.initData` assigns as `pais_id`
                // to every imported departamento.
                paisRepoImpl.init().onSuccess(rr -> {
                    paisRepoImpl.create(new JsonObject().put("nombre", "Argentina").put("id", "034"))
                            .onFailure(err -> System.out.println(err.getMessage()));
                }).onFailure(err -> System.out.println(err.getMessage()));

                ms_prov.init().onSuccess(rr -> {
                    ms_prov.initData(null);
                }).onFailure(err -> System.out.println(err.getMessage()));

                // These three chains have no failure handlers, so a failed table creation goes
                // unreported. Calling `initData(null)` makes each repository use its default
                // import file, for departamento `import/departamentos.json`.
                ms_departamento.init().onSuccess(rr -> {
                    ms_departamento.initData(null);
                });
                ms_localidad.init().onSuccess(rr -> {
                    ms_localidad.initData(null);
                });
                ms_municipio.init().onSuccess(rr -> {
                    ms_municipio.initData(null);
                });
            }
            // Completion follows right after the init chains are issued. Deployment can finish
            // before tables exist or data is loaded.
            startPromise.complete();
        }).onFailure(startPromise::fail);

    }

    /**
     * Responde la ruta con el resultado en JSON, {} cuando es null, o con el error y status 500.
     */
    public static void replyHttp(RoutingContext context, Future<?> future) {
        // A null result becomes "{}", as happens when `findId` matches nothing. Any failure
        // becomes status 500 with body {"error": message}.
        future.onSuccess(res -> context.response().setStatusCode(200)
                        .putHeader("content-type", "application/json")
                        .end(res == null ? "{}" : Json.encodePrettily(res)))
                .onFailure(error -> context.response().setStatusCode(500)
                        .putHeader("content-type", "application/json")
                        .end(new JsonObject().put("error", error.getMessage()).encodePrettily()));
    }

    /**
     * @return el primer valor del parámetro de la query, o null si no viene
     */
    public static String param(RoutingContext context, String name) {
        // Only the first value is used: for `?id=3&id=7` the result is "3". An absent parameter
        // gives null rather than an empty string.
        return context.queryParam(name).isEmpty() ? null : context.queryParam(name).get(0);
    }

    /**
     * CORS
     *
     * @return el handler CORS
     */
    public static CorsHandler cors() {
        // Any origin is accepted. Only these five methods and the header names listed below pass
        // preflight.
        Set<HttpMethod> allowedMethods = new HashSet<>();
        allowedMethods.add(HttpMethod.POST);
        allowedMethods.add(HttpMethod.OPTIONS);
        allowedMethods.add(HttpMethod.PATCH);
        allowedMethods.add(HttpMethod.GET);
        allowedMethods.add(HttpMethod.DELETE);
        Set<String> allowedHeaders = new HashSet<>(Arrays.asList("x-requested-with",
                "Access-Control-Allow-Origin", "origin", "", "*",
                "Content-Type", "accept", "X-PINGARUNER"));
        return CorsHandler.create("*").allowedHeaders(allowedHeaders).allowedMethods(allowedMethods);
    }

}
