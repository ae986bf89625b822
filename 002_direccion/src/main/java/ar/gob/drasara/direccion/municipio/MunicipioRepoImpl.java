/*
 * Serves municipio records from a PostgreSQL table over the Vert.x event bus. handle reads the
 * "action" header of each message that passes valid, calls the matching method and hands that
 * method's future to reply. Each query method creates a Promise, runs a query on the shared PgPool
 * and completes the promise from the callback. Rows are decoded by resultAsList or resultAsObj
 * through fromRow. Write methods check DireccionVerticle.enable_action first, and initData expects
 * the table built by init to exist before it counts rows.
 */
package ar.gob.drasara.direccion.municipio;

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
import io.vertx.sqlclient.RowIterator;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MunicipioRepoImpl extends BaseHandler implements Handler<Message<JsonObject>> {


    private static final Logger logger = LoggerFactory.getLogger(MunicipioRepoImpl.class);
    /**
     * Used only by initData to read the import file; every query goes through pg.
     */
    private Vertx vertx;
    private PgPool pg;

    public MunicipioRepoImpl(Vertx vertx, PgPool pg, BaseVerticle bv) {
        super(bv);
        this.vertx = vertx;
        this.pg = pg;

    }

    public void handle(Message<JsonObject> e) {
        if (valid(e)) {
            // Dispatch happens only for messages that valid accepts; for the rest, this method
            // sends no reply of its own. An unknown action gets an error object that names the
            // received header.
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
                        // The "data" object is mapped to Municipio before create runs, so a body
                        // that doesn't map throws here rather than producing a failed future.
                        reply(e, create(e.body().getJsonObject("data").mapTo(Municipio.class)));
                    break;
                case "delete":
                    reply(e, delete(e.body().getString("id")));
                    break;
                case "search":
                    // provincia_id is optional; a missing or empty value searches across all
                    // provinces.
                    reply(e, search(
                            e.body().getString("nombre"),
                            e.body().getString("provincia_id")
                    ));
                    break;
                default:
                    e.reply(new JsonObject().put("error", "No se reconoce el header action:" + e.headers().get("action")));
            }
        }

    }


    public Future<List<Municipio>> findAll() {
        Promise<List<Municipio>> p = Promise.promise();
        // Loads every row with no limit or ordering, so the list order is whatever PostgreSQL
        // returns.
        pg.query("SELECT * FROM municipio").execute(ar -> {
            resultAsList(ar, p);
        });
        return p.future();
    }

    public Future<Municipio> findNombre(String nombre) {
        Promise<Municipio> p = Promise.promise();
        // Exact match on nombre; if several rows share the name, resultAsObj keeps only the first.
        pg.preparedQuery("SELECT * FROM municipio WHERE nombre=$1").execute(Tuple.of(nombre), ar -> {
            resultAsObj(ar, p);
        });
        return p.future();
    }

    public Future<Municipio> findId(String id) {
        Promise<Municipio> p = Promise.promise();
        // Completes with null rather than failing when no row has this id.
        pg.preparedQuery("SELECT * FROM municipio WHERE id=$1").execute(Tuple.of(id), ar -> {
            resultAsObj(ar, p);
        });
        return p.future();
    }

    public Future<List<Municipio>> search(String nombre, String provincia_id) {
        Promise<List<Municipio>> p = Promise.promise();
        try {
            // The search column holds SearchUtil.toStore of the name (see create), and the term
            // goes through SearchUtil.toSearch before being wrapped in % wildcards, so it matches
            // anywhere inside the stored text. For nombre "x" and provincia_id "06", the query
            // gains " AND provincia_id=$2" and the tuple becomes ("%" + toSearch("x") + "%",
            // "06").
            String query = "SELECT * FROM municipio WHERE search LIKE $1";
            Tuple tuple = Tuple.of("%" + SearchUtil.toSearch(nombre) + "%");
            if(provincia_id!=null && !provincia_id.isEmpty()) {
                query += " AND provincia_id=$2";
                tuple = tuple.addString(provincia_id);
            }

            pg.preparedQuery(query).execute(tuple, ar -> {
                resultAsList(ar, p);
            });

        }catch(Exception e){
            // Any exception thrown while building the query, such as one from SearchUtil.toSearch,
            // becomes a failed future instead of escaping to handle.
            p.fail(e);
        }
        return p.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> p = Promise.promise();
        // While DireccionVerticle.enable_action is false no query runs, and the future fails with a message.
        if (DireccionVerticle.enable_action) {
            // Succeeds even when no row had this id, because the affected row count is not
            // checked.
            pg.preparedQuery("DELETE FROM municipio WHERE id=$1").execute(Tuple.of(id), ar -> {
                if (ar.succeeded()) {
                    p.complete(new JsonObject().put("sms", "Se eliminó el municipio"));
                } else p.fail(ar.cause());
            });
        } else {
            p.fail("Acciones desabilitadas por el administrador");
        }
        return p.future();
    }

    public Future<JsonObject> create(Municipio p) {
        Promise<JsonObject> pp = Promise.promise();
        // enable_action is read on every call, so changing it takes effect on the next request.
        if (DireccionVerticle.enable_action) {
            // Parameters $1 to $9 follow the tuple order below. The search column is derived from
            // nombre here rather than taken from the input, and a null centroide stores null for
            // both coordinates. The id is a VARCHAR(6) primary key, so a duplicate id or a longer
            // id fails the insert.
            pg.preparedQuery("INSERT INTO municipio (id,pais_id,provincia_id,nombre,nombre_completo,search,categoria,centroide_lat,centroide_lon) VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9) ").execute(Tuple.of(p.getId(),
                    p.getPais_id(),
                    p.getProvincia_id(),
                    p.getNombre(),
                    p.getNombre_completo(),
                    SearchUtil.toStore(p.getNombre()),
                    p.getCategoria(),
                    p.getCentroide() == null ? null : p.getCentroide().getLat(),
                    p.getCentroide() == null ? null : p.getCentroide().getLon()
            ), ar -> {
                if (ar.succeeded()) {
                    // The reply echoes the input object, not a row read back from the table.
                    pp.complete(new JsonObject().put("sms", "Se creó el municipio" + p.getNombre()).put("obj", JsonObject.mapFrom(p)));
                } else {
                    logger.error("Al crear municipio", ar.cause());
                    pp.fail(ar.cause());
                }
            });
        } else pp.fail("Acciones desabilitadas por el administrador");
        return pp.future();
    }

    public Future<Void> init() {
        Promise p = Promise.promise();
        // IF NOT EXISTS makes repeated init calls harmless, but it leaves an existing table
        // unchanged even if its columns differ from these.
        pg.query("CREATE TABLE IF NOT EXISTS municipio(" +
                "id VARCHAR (6) PRIMARY KEY," +
                "pais_id VARCHAR(3)," +
                "provincia_id VARCHAR(2) NOT NULL," +
                "nombre VARCHAR (255) NOT NULL," +
                "nombre_completo VARCHAR (255)," +
                "search VARCHAR (255)," +
                "categoria VARCHAR (50)," +
                "centroide_lat FLOAT8," +
                "centroide_lon FLOAT8" +
                ")").execute(ar -> {
            if (ar.succeeded()) {
                p.complete();
            } else {
                p.fail(ar.cause());
            }
        });
        return p.future();
    }

    public Future<Void> initData(String path) {
        Promise p = Promise.promise();
        pg.query("SELECT count(*) FROM municipio").execute(ar -> {
            if (ar.succeeded()) {
                // The import runs only into an empty table; if any row exists, the future
                // completes without reading the file.
                if (ar.result().iterator().next().getInteger(0).equals(0)) {
                    // A null or empty path falls back to import/municipios.json, relative to the
                    // working directory. A missing file completes the future without loading
                    // anything.
                    File file = new File((path == null || path.isEmpty()) ? "import/municipios.json" : path);
                    if(file.exists()) {
                        vertx.fileSystem().readFile(file.toString())
                                .onSuccess(fr -> {
                                    fr.toJsonArray().forEach(v -> {
                                        try {
                                            // Each element must be a JsonObject with a nested
                                            // provincia object, whose id becomes provincia_id;
                                            // pais_id is set to "034" for every element. A bad
                                            // element is logged and skipped so the remaining ones
                                            // still load.
                                            Municipio dto = ((JsonObject) v).mapTo(Municipio.class);
                                            JsonObject obj = (JsonObject) v;
                                            dto.setProvincia_id(obj.getJsonObject("provincia").getString("id"));
                                            dto.setPais_id("034");
                                            create(dto);
                                        } catch (Exception ex) {
                                            logger.error("ERROR initDataDirProv", ex);
                                        }
                                    });
                                    // p completes once every element has been passed to create;
                                    // the inserts' own futures are not awaited, and each create
                                    // still depends on enable_action.
                                    p.complete();
                                })
                                .onFailure(p::fail);
                    } else p.complete();
                } else p.complete();
            } else p.fail(ar.cause());
        });

        return p.future();
    }



    private Municipio fromRow(Row row) {
       // Builds a JsonObject and maps it, so lat and lon are nested under centroide as Municipio
       // expects. The search column is not read back.
       return new JsonObject()
               .put("id",row.getString("id"))
               .put("pais_id",row.getString("pais_id"))
               .put("provincia_id",row.getString("provincia_id"))
               .put("nombre",row.getString("nombre"))
               .put("nombre_completo",row.getString("nombre_completo"))
               .put("categoria",row.getString("categoria"))
               .put("centroide",new JsonObject()
                       .put("lat",row.getDouble("centroide_lat"))
                       .put("lon",row.getDouble("centroide_lon")))
               .mapTo(Municipio.class);
    }

    /**
     * Convierte las filas del resultado de postgres en una lista y completa la promesa con ella
     */
    public void resultAsList(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            List<Municipio> municipios = new LinkedList<>();
            RowIterator<Row> iterator = result.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                municipios.add(fromRow(row));
            }
            // An empty result completes with an empty list, not a failure.
            p.complete(municipios);
        } else {
            p.fail(ar.cause());
        }
    }

    public void resultAsObj(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            // Only the first row is used; when there are no rows, the promise completes with null.
            if (result.iterator().hasNext()) {
                Row row = result.iterator().next();
                p.complete(fromRow(row));
            } else p.complete();
        } else {
            p.fail(ar.cause());
        }
    }
}
