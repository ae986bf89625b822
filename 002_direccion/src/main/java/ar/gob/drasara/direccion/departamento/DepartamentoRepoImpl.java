/*
 * Keeps departamentos in the `departamento` table through the shared PgPool. `handle` dispatches
 * event-bus messages by their "action" header to methods that each return a Future. Query
 * callbacks complete those futures through `resultAsList` or `resultAsObj`, which build entities
 * with `fromRow`. Create and delete run only while `DireccionVerticle.enable_action` is true.
 * `init` must create the table before `initData` counts and fills it; the verticle chains them in
 * that order.
 */
package ar.gob.drasara.direccion.departamento;

import ar.gob.drasara.direccion.DireccionVerticle;
import ar.gob.drasara.direccion.SearchUtil;
import ar.gob.drasara.msbase.BaseHandler;
import ar.gob.drasara.msbase.BaseVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DepartamentoRepoImpl extends BaseHandler implements Handler<Message<JsonObject>> {

    private final static Logger logger = LoggerFactory.getLogger(DepartamentoRepoImpl.class);
    private Vertx vertx = null;

    private PgPool pg;

    public DepartamentoRepoImpl(Vertx vertx, PgPool pg, BaseVerticle bv) {
        super(bv);
        this.vertx = vertx;
        this.pg = pg;
    }

    @Override
    public void handle(Message<JsonObject> e) {
        // Only a message accepted by `valid` is dispatched. For any other message, this method
        // does nothing more.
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
                    // The "data" object is mapped straight into `Departamento`. Extra keys are
                    // tolerated because the verticle turns off `FAIL_ON_UNKNOWN_PROPERTIES`.
                    reply(e, create(e.body().getJsonObject("data").mapTo(Departamento.class)));
                    break;
                case "delete":
                    reply(e, delete(e.body().getString("id")));
                    break;
                case "search":
                    reply(e, search(e.body().getJsonObject("data").mapTo(DepartamentoSearch.class)));
                    break;
                default:
                    replyEx(e, "No se reconoce el header action:" + e.headers().get("action"));
                    break;
            }
        }
    }

    /**
     * Each row goes through `fromRow` in result order. An empty result completes with an empty
     * list, not null, and a query failure passes its cause on unchanged.
     */
    public void resultAsList(AsyncResult<RowSet<Row>> ar, Promise promise) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            List<Departamento> departamentos = new LinkedList<>();
            for (Iterator<Row> iterator = result.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                departamentos.add(fromRow(row));
            }
            promise.complete(departamentos);
        } else {
            promise.fail(ar.cause());
        }
    }

    /**
     * Only the first row is used. No rows completes with null, which `replyHttp` renders as "{}".
     */
    public void resultAsObj(AsyncResult<RowSet<Row>> ar, Promise promise) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            if (result.iterator().hasNext()) {
                Row row = result.iterator().next();
                promise.complete(fromRow(row));
            } else {
                promise.complete();
            }
        } else {
            promise.fail(ar.cause());
        }
    }

    public Future<List<Departamento>> findAll() {
        Promise<List<Departamento>> promise = Promise.promise();
        pg.query("SELECT * FROM departamento").execute(ar -> resultAsList(ar, promise));
        return promise.future();
    }

    public Future<Departamento> findNombre(String nombre) {
        Promise<Departamento> promise = Promise.promise();
        // This is an exact, case-sensitive match on `nombre`, unlike `search`, which matches the
        // folded `search` column.
        pg.preparedQuery("SELECT * FROM departamento WHERE nombre=$1").execute(Tuple.of(nombre), ar -> resultAsObj(ar, promise));
        return promise.future();
    }

    public Future<Departamento> findId(String id) {
        Promise<Departamento> promise = Promise.promise();
        pg.preparedQuery("SELECT * FROM departamento WHERE id=$1").execute(Tuple.of(id), ar -> resultAsObj(ar, promise));
        return promise.future();
    }

    /**
     * Placeholders are numbered as filters are added, so they stay consecutive. For example,
     * search "Córdoba" with `provinciaId` "06" and `codigo` "12" gives "... LIKE $1 AND
     * provincia_id=$2 AND codigo=$3 ORDER BY nombre" with ("%sordova%", "06", "12"). With
     * `provinciaId` empty, `codigo` takes $2 instead. An exception thrown while building the
     * query, such as a null `search`, fails the future instead of escaping.
     */
    public Future<List<Departamento>> search(DepartamentoSearch search) {
        Promise<List<Departamento>> promise = Promise.promise();
        try {
            String query = "SELECT * FROM departamento WHERE search LIKE $1";
            Tuple tuple = Tuple.of("%" + SearchUtil.toSearch(search.getSearch()) + "%");
            int index = 2;
            if (search.getProvinciaId() != null && !search.getProvinciaId().isEmpty()) {
                query += " AND provincia_id=$" + index;
                tuple = tuple.addString(search.getProvinciaId());
                index++;
            }
            if (search.getCodigo() != null && !search.getCodigo().isEmpty()) {
                query += " AND codigo=$" + index;
                tuple = tuple.addString(search.getCodigo());
            }
            query += " ORDER BY nombre";
            pg.preparedQuery(query)
                    .execute(tuple, ar -> resultAsList(ar, promise));

        } catch (Exception e) {
            promise.fail(e);
        }
        return promise.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> promise = Promise.promise();
        if (DireccionVerticle.enable_action) {
            pg.preparedQuery("DELETE FROM departamento WHERE id=$1")
                    .execute(Tuple.of(id), ar -> {
                        if (ar.succeeded()) {
                            promise.complete(new JsonObject().put("sms", "Se eliminó el departamento"));
                        } else {
                            promise.fail(ar.cause());
                        }
                    });
        } else {
            promise.fail("Acciones desabilitadas por el administrador");
        }
        return promise.future();
    }

    public Future<JsonObject> create(Departamento d) {
        Promise<JsonObject> promise = Promise.promise();
        if (DireccionVerticle.enable_action) {
            // The `search` column is filled from `toStore(nombre)` alone, so `search` matches only
            // the folded nombre. A null centroide stores both coordinates as null.
            pg.preparedQuery("INSERT INTO departamento (id,pais_id,provincia_id,nombre,nombre_completo,"
                    + "search,categoria,centroide_lat,centroide_lon,codigo"
                    + ") VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10) ")
                    .execute(Tuple.of(d.getId(), d.getPais_id(), d.getProvincia_id(), d.getNombre(),
                            d.getNombre_completo(), SearchUtil.toStore(d.getNombre()),
                            d.getCategoria(), d.getCentroide() == null ? null : d.getCentroide().getLat(),
                            d.getCentroide() == null ? null : d.getCentroide().getLon(), d.getCodigo()
                    ),
                            ar -> {
                                if (ar.succeeded()) {
                                    // "obj" is the input mapped back to JSON, not a reread of the
                                    // stored row.
                                    promise.complete(new JsonObject().put("sms", "Se creó el departamento" + d.getNombre()).put("obj", JsonObject.mapFrom(d)));
                                } else {
                                    logger.error("Al crear departamento", ar.cause());
                                    promise.fail(ar.cause());
                                }
                            });
        } else {
            promise.fail("Acciones desabilitadas por el administrador");
        }
        return promise.future();
    }

    public Future<Void> init() {
        Promise promise = Promise.promise();
        // IF NOT EXISTS leaves an existing table untouched on later starts. Values longer than
        // these widths, such as an id over 5 characters or a `provincia_id` or `codigo` over 2,
        // make the insert fail in PostgreSQL.
        pg.query("CREATE TABLE IF NOT EXISTS departamento("
                + "id VARCHAR (5) PRIMARY KEY,"
                + "pais_id VARCHAR(3),"
                + "provincia_id VARCHAR(2) NOT NULL,"
                + "nombre VARCHAR (255) NOT NULL,"
                + "nombre_completo VARCHAR (255),"
                + "search VARCHAR (255),"
                + "categoria VARCHAR (50),"
                + "codigo VARCHAR (2),"
                + "centroide_lat FLOAT8,"
                + "centroide_lon FLOAT8"
                + ")"
        )
                .execute(ar -> {
                    if (ar.succeeded()) {
                        promise.complete();
                    } else {
                        promise.fail(ar.cause());
                    }
                });

        return promise.future();
    }

    public Future<Void> initData(String path) {
        Promise promise = Promise.promise();
        pg.query("SELECT count(*) FROM departamento").execute(ar -> {
            if (ar.succeeded()) {
                // Data is imported only into an empty table, so the import runs at most once per
                // database. A missing file completes without importing anything.
                if (ar.result().iterator().next().getInteger(0).equals(0)) { //si no tiene datos
                    File file = new File((path == null || path.isEmpty()) ? "import/departamentos.json" : path);
                    if (file.exists()) {
                        vertx.fileSystem()
                                .readFile(file.getPath()).onSuccess(buffer -> {
                                    // Each create starts without being awaited: the promise
                                    // completes once all are issued, not once they are stored, a
                                    // failed insert is only logged by create, and with
                                    // DireccionVerticle.enable_action false every insert fails.
                                    buffer.toJsonArray().forEach(jo -> {
                                        Departamento dto = ((JsonObject) jo).mapTo(Departamento.class);
                                        // Each imported record must carry a nested "provincia"
                                        // object with an "id"; a record without it throws inside
                                        // the loop. `pais_id` is set to "034" for every record.
                                        dto.setProvincia_id(((JsonObject) jo).getJsonObject("provincia").getString("id"));
                                        dto.setPais_id("034");
                                        create(dto);
                                    });
                                    promise.complete();
                                }).onFailure(err -> {
                                    promise.fail(err);
                                });
                    } else {
                        promise.complete();
                    }
                } else { //si tiene datos
                    promise.complete();
                }
            } else {
                promise.fail(ar.cause());
            }
        });
        return promise.future();
    }

    /**
     * The row is turned into JSON and then mapped, so "centroide" is always an object even when
     * both coordinates are null. The `search` column is not read back.
     */
    private Departamento fromRow(Row row) {
        return new JsonObject()
                .put("id", row.getString("id"))
                .put("pais_id", row.getString("pais_id"))
                .put("provincia_id", row.getString("provincia_id"))
                .put("nombre", row.getString("nombre"))
                .put("nombre_completo", row.getString("nombre_completo"))
                .put("categoria", row.getString("categoria"))
                .put("codigo", row.getString("codigo"))
                .put("centroide", new JsonObject()
                        .put("lat", row.getDouble("centroide_lat"))
                        .put("lon", row.getDouble("centroide_lon"))
                )
                .mapTo(Departamento.class);
    }

}
