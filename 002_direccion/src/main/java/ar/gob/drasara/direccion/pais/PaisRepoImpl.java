/*
 * Serves país records from a PostgreSQL table over the Vert.x event bus. handle routes each
 * message that passes valid by its "action" header to a query method and passes that method's
 * future to reply, except search, whose result is handled inline. Each query method completes a
 * Promise from the PgPool callback, with rows decoded by resultAsList or resultAsObj through
 * fromRow. create chains findNombre before the insert to refuse a duplicate name, and write
 * methods check DireccionVerticle.enable_action first.
 */
package ar.gob.drasara.direccion.pais;

import ar.gob.drasara.direccion.DireccionVerticle;
import ar.gob.drasara.msbase.BaseHandler;
import ar.gob.drasara.msbase.BaseVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowIterator;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.util.LinkedList;
import java.util.List;

public class PaisRepoImpl extends BaseHandler implements Handler<Message<JsonObject>> {


    private static final Logger logger = LoggerFactory.getLogger(PaisRepoImpl.class);
    /**
     * Stored but not used by any method here; queries go through pg.
     */
    private Vertx vertx;
    private PgPool pg;

    public PaisRepoImpl(Vertx vertx, PgPool pg, BaseVerticle bv) {
        super(bv);
        this.vertx = vertx;
        this.pg = pg;

    }

    public void handle(Message<JsonObject> e) {
        if (valid(e)) {
            switch (e.headers().get("action")) {
                case "init":
                    reply(e, init());
                    break;
                case "findAll":
                    reply(e, findAll());
                    break;
                case "findNombre":
                    reply(e, findNombre(e.body().getString("nombre")));
                    break;
                case "findId":
                    reply(e, findId(e.body().getString("id")));
                    break;
                case "create":
                    // The raw "data" object is passed on, and create maps it to Pais only after
                    // the enable_action check.
                    reply(e, create(e.body().getJsonObject("data")));
                    break;
                case "delete":
                    reply(e, delete(e.body().getString("id")));
                    break;
                case "search":
                    // The list goes through reply, under "response" with each país as JSON. A
                    // failure's message is replied here under "error".
                    search(e.body().getString("search"))
                            .onSuccess(paises -> reply(e, paises))
                            .onFailure(cause -> e.reply(new JsonObject().put("error", cause.getMessage())));
                    break;
                default:
                    e.reply(new JsonObject().put("error", "No se reconoce el header action:" + e.headers().get("action")));
            }
        }

    }


    public Future<List<Pais>> findAll() {
        Promise<List<Pais>> p = Promise.promise();
        // Loads every row with no limit or ordering.
        pg.query("SELECT * FROM pais").execute(ar -> {
            resultAsList(ar, p);
        });
        return p.future();
    }

    public Future<Pais> findId(String id) {
        Promise<Pais> p = Promise.promise();
        pg.preparedQuery("SELECT * FROM pais WHERE id=$1").execute(Tuple.of(id), ar -> {
            resultAsObj(ar, p);
        });
        return p.future();
    }

    public Future<Pais> findNombre(String nombre) {
        Promise<Pais> p = Promise.promise();
        pg.preparedQuery("SELECT * FROM pais WHERE nombre=$1").execute(Tuple.of(nombre), ar -> {
            resultAsObj(ar, p);
        });
        return p.future();
    }

    public Future<List<Pais>> search(String search) {
        Promise<List<Pais>> p = Promise.promise();
        // Case-insensitive substring match: for "Arg" the parameter is "%arg%", which is compared
        // with lower(nombre). The search string must be non-null.
        pg.preparedQuery("SELECT * FROM pais WHERE lower(nombre) LIKE $1").execute(Tuple.of("%" + search.toLowerCase() + "%"), ar -> {
            resultAsList(ar, p);
        });
        return p.future();
    }

    public Future<String> delete(String id) {
        Promise<String> p = Promise.promise();
        if (DireccionVerticle.enable_action) {
            // The future completes with a plain message string, and it succeeds even when no row
            // matched the id.
            pg.preparedQuery("DELETE FROM pais WHERE id=$1").execute(Tuple.of(id), ar -> {
                if (ar.succeeded()) {
                    p.complete("Se eliminó el país");
                } else p.fail(ar.cause());
            });
        } else {
            p.fail("Acciones desabilitadas por el administrador");
        }
        return p.future();
    }

    public Future<JsonObject> create(JsonObject e) {
        Promise<JsonObject> p = Promise.promise();
        if (DireccionVerticle.enable_action) {
            Pais pais = e.mapTo(Pais.class);
            //verificar el nombre duplicado
            findNombre(pais.getNombre()).onSuccess(r -> {
                if (r == null) {
                    // Only id and nombre are inserted, so gentilicio stays null.
                    pg.preparedQuery("INSERT INTO pais (id,nombre) VALUES ($1,$2)").execute(Tuple.of(pais.getId(), pais.getNombre()), ar -> {
                        if (ar.succeeded()) {
                            p.complete(new JsonObject().put("sms", "Se creó el país" + pais.getNombre()).put("obj", JsonObject.mapFrom(pais)));
                        } else p.fail(ar.cause());
                    });
                } else p.fail("Ya existe un país denominado " + pais.getNombre());
            }).onFailure(p::fail);


        } else p.fail("Acciones desabilitadas por el administrador");
        return p.future();
    }

    public Future<Void> init() {
        Promise p = Promise.promise();
        // The id column is limited to three characters and is the primary key; gentilicio exists
        // in the table but no method here reads or writes it.
        pg.query("CREATE TABLE IF NOT EXISTS pais(" +
                "nombre VARCHAR (255) NOT NULL," +
                "gentilicio VARCHAR (255)," +
                "id VARCHAR (3) PRIMARY KEY" +
                ")").execute(ar -> {
            if (ar.succeeded()) {
                logger.info("Se creó la tabla pais");
                p.complete();
            } else p.fail(ar.cause());
        });
        return p.future();
    }


    private Pais fromRow(Row row) {
        // Only id and nombre are read from the row.
        return new Pais().setId(row.getString("id")).setNombre(row.getString("nombre"));
    }

    /**
     * Convierte las filas del resultado de postgres en una lista y completa la promesa con ella
     */
    public void resultAsList(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            List<Pais> paises = new LinkedList<>();
            RowIterator<Row> iterator = result.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                paises.add(fromRow(row));
            }
            // An empty result yields an empty list.
            p.complete(paises);
        } else {
            p.fail(ar.cause());
        }
    }

    public void resultAsObj(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            // First row only; when there are no rows, the promise completes with null, which
            // create relies on to detect a free name.
            if (result.iterator().hasNext()) {
                Row row = result.iterator().next();
                p.complete(fromRow(row));
            } else p.complete();
        } else {
            p.fail(ar.cause());
        }
    }
}
