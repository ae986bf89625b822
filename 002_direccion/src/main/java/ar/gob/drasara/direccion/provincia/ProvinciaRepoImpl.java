/*
 * Serves event-bus requests for provinces stored in a PostgreSQL table. handle reads the "action"
 * header, calls the matching query method, and passes the returned Future to the inherited reply.
 * The read methods share resultAsList and resultAsObj, which turn row sets into Provincia objects
 * through fromRow. create and delete only write when DireccionVerticle.enable_action is set, and
 * create checks the name with findNombre before inserting. init creates the table and initData
 * seeds it from a JSON file only when it is empty, so init must complete before initData runs.
 */
package ar.gob.drasara.direccion.provincia;

import ar.gob.drasara.direccion.DireccionVerticle;
import ar.gob.drasara.direccion.SearchUtil;
import ar.gob.drasara.direccion.mappoint.MapPoint;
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

/**
 * Implementación del repo de provincias
 */
public class ProvinciaRepoImpl extends BaseHandler implements Handler<Message<JsonObject>> {

    private static final Logger logger = LoggerFactory.getLogger(ProvinciaRepoImpl.class);
    /**
     * Used only by initData to read the seed file; every SQL statement goes through pg.
     */
    private Vertx vertx;
    private PgPool pg;

    public ProvinciaRepoImpl(Vertx vertx, PgPool pg, BaseVerticle bv) {
        super(bv);
        this.vertx = vertx;
        this.pg = pg;
    }

    @Override
    public void handle(Message<JsonObject> e) {
        // valid comes from BaseHandler; when it returns false, handle sends no reply of its own.
        if (valid(e)) {
            //En headers encontrar la acción a realizar
            switch (e.headers().get("action")) {
                // Each case passes the Future to reply, so the sender gets the outcome only once
                // the query finishes.
                case "init":
                    reply(e, init());
                    break;
                case "findAll":
                    reply(e, findAll());
                    break;
                case "findNombre":
                    // Matches with SQL equality on nombre, so the name must be spelled exactly as
                    // stored.
                    reply(e, findNombre(e.body().getString("nombre")));
                    break;
                case "findId":
                    reply(e, findId(e.body().getString("id")));
                    break;
                case "create":
                    // The "data" object is bound to Provincia by Jackson; a shape that cannot be
                    // mapped throws here, before create runs.
                    reply(e, create(e.body().getJsonObject("data").mapTo(Provincia.class)));
                    break;
                case "delete":
                    reply(e, delete(e.body().getString("id")));
                    break;
                case "search":
                    reply(e, search(e.body().getJsonObject("data").mapTo(ProvinciaSearch.class)));
                    break;
                default:
                    // Unknown actions get a JSON error body as a normal reply, not a failed
                    // message.
                    e.reply(new JsonObject().put("error", "No se reconoce el header action:" + e.headers().get("action")));
            }
        }
    }

    /**
     * Obtiene el listado completo de provincias
     */
    public Future<List<Provincia>> findAll() {
        Promise<List<Provincia>> p = Promise.promise();
        // There is no ORDER BY, so rows come back in whatever order the database returns them,
        // unlike search.
        pg.query("SELECT * FROM provincia").execute(ar -> resultAsList(ar, p));
        return p.future();
    }

    public Future<Provincia> findNombre(String nombre) {
        Promise<Provincia> p = Promise.promise();
        // Through resultAsObj, a name that matches nothing completes the future with null instead
        // of failing; create depends on this.
        pg.preparedQuery("SELECT * FROM provincia WHERE nombre=$1").execute(Tuple.of(nombre), ar -> resultAsObj(ar, p));
        return p.future();
    }

    public Future<Provincia> findId(String id) {
        Promise<Provincia> p = Promise.promise();
        pg.preparedQuery("SELECT * FROM provincia WHERE id=$1").execute(Tuple.of(id), ar -> resultAsObj(ar, p));
        return p.future();
    }

    public Future<List<Provincia>> search(ProvinciaSearch search) {
        Promise<List<Provincia>> p = Promise.promise();
        try {
            // The pattern is wrapped in % on both sides, so it matches the normalized text
            // anywhere inside the stored search column.
            String query = "SELECT * FROM provincia WHERE search like $1";
            Tuple tuple = Tuple.of("%" + SearchUtil.toSearch(search.getSearch()) + "%");
            // $2 is appended only when a second value is added to the tuple, which keeps
            // placeholders and values aligned. For example, pais_id "034" gives "... WHERE search
            // like $1 AND pais_id=$2 ORDER BY nombre" with two values; a null or empty pais_id
            // leaves a single value.
            if (search.getPais_id() != null && !search.getPais_id().isEmpty()) {
                query += " AND pais_id=$2";
                tuple = tuple.addString(search.getPais_id());
            }
            query += " ORDER BY nombre";
            pg.preparedQuery(query).execute(tuple, ar -> resultAsList(ar, p));
        } catch (Exception e) {
            // Synchronous errors, such as a null search object, become a failed future instead of
            // escaping to handle.
            p.fail(e);
        }
        return p.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> p = Promise.promise();
        // Writes run only when DireccionVerticle.enable_action is set; otherwise the future fails without
        // touching the database.
        if (DireccionVerticle.enable_action) {
            // Success does not depend on how many rows were removed, so an unknown id still gets
            // the "deleted" message.
            pg.preparedQuery("DELETE FROM provincia WHERE id=$1").execute(Tuple.of(id), ar -> {
                if (ar.succeeded()) {
                    p.complete(new JsonObject().put("sms", "Se eliminó la provincia"));
                } else {
                    p.fail(ar.cause());
                }
            });
        } else {
            p.fail("Acciones desabilitadas por el administrador");
        }
        return p.future();
    }

    public Future<JsonObject> create(Provincia p) {
        Promise<JsonObject> pp = Promise.promise();
        if (DireccionVerticle.enable_action) {
            // The name lookup runs first, and the insert is issued only from inside its callback.
            findNombre(p.getNombre()).onComplete(r -> {
                if (r.succeeded()) {
                    //No debe existir una provincia con ese nombre
                    if (r.result() == null) {
                        // id is the primary key, so a duplicate id fails here and ends in the else
                        // branch with a logged error. The search column is filled from genSearch,
                        // and a missing centroid stores both coordinates as NULL.
                        pg.preparedQuery("INSERT INTO provincia (" +
                                "id," +
                                "pais_id," +
                                "nombre," +
                                "search," +
                                "nombre_completo," +
                                "gentilicio," +
                                "iso_id," +
                                "iso_nombre," +
                                "categoria," +
                                "centroide_lat," +
                                "centroide_lon) VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11) RETURNING id").execute(Tuple.of(
                                p.getId(),
                                p.getPais_id(),
                                p.getNombre(),
                                genSearch(p),
                                p.getNombre_completo(),
                                p.getGentilicio(),
                                p.getIso_id(),
                                p.getIso_nombre(),
                                p.getCategoria(),
                                p.getCentroide() == null ? null : p.getCentroide().getLat(),
                                p.getCentroide() == null ? null : p.getCentroide().getLon()

                        ), ar -> {
                            if (ar.succeeded()) {
                                RowSet<Row> rows = ar.result();
                                // RETURNING id yields one row; its id is copied back onto p so the
                                // "obj" in the reply shows the stored key.
                                p.setId(rows.iterator().next().getString("id"));
                                pp.complete(new JsonObject().put("sms", "Se creó el la provincia" + p.getNombre()).put("obj", JsonObject.mapFrom(p)));
                            } else {
                                logger.error("Al crear provincia", ar.cause());
                                pp.fail(ar.cause());
                            }
                        });
                    } else {
                        pp.fail("Ya existe una provincia denominada " + p.getNombre());
                    }
                } else {
                    pp.fail(r.cause());
                }
            });
        } else {
            pp.fail("Acciones desabilitadas por el administrador");
        }
        return pp.future();
    }

    public Future<Void> init() {
        Promise p = Promise.promise();
        // IF NOT EXISTS makes init safe to repeat; an existing table is left as it is, even if its
        // columns differ.
        pg.query("CREATE TABLE IF NOT EXISTS provincia(" +
                "id VARCHAR (2) PRIMARY KEY," +
                "pais_id VARCHAR(3)," +
                "nombre VARCHAR (255) NOT NULL," +
                "search VARCHAR (255)," +
                "nombre_completo VARCHAR (255)," +
                "gentilicio VARCHAR (255)," +
                "iso_id VARCHAR (4)," +
                "iso_nombre VARCHAR (255)," +
                "categoria VARCHAR (50)," +
                "centroide_lat FLOAT8," +
                "centroide_lon FLOAT8)").execute(ar -> {
            if (ar.succeeded()) {
                logger.info("Se creó la tabla provincia");
                p.complete();
            } else {
                p.fail(ar.cause());
            }
        });
        return p.future();
    }


    public Future<Void> initData(String path) {
        Promise p = Promise.promise();
        //Si la tabla está vacia volver a cargar los defaults
        pg.query("SELECT count(*) FROM provincia").execute(ar -> {
            if (ar.succeeded()) {
                RowSet<Row> result = ar.result();
                // count(*) always returns exactly one row, so next() is safe here.
                Integer count = result.iterator().next().getInteger(0);
                if (count.equals(0)) {
                    // The default path is relative to the process working directory; a missing
                    // file is not an error and simply completes p.
                    File file = new File(path != null && !path.isEmpty() ? path : "import/provincias.json");
                    if (file.exists()) {
                        vertx.fileSystem().readFile(file.toString()).onSuccess(fr -> {
                            // A non-object element makes the cast throw; the catch fails p for it
                            // and then moves on to the next element.
                            fr.toJsonArray().forEach(v -> {
                                try {
                                    Provincia dto = ((JsonObject) v).mapTo(Provincia.class);
                                    // Each seeded province gets pais_id "034", overriding any
                                    // value in the file.
                                    dto.setPais_id("034");
                                    // The Future from create is not chained, so p completes at 232
                                    // before the inserts finish. create is also gated by
                                    // enable_action, so seeding inserts nothing when actions are
                                    // disabled.
                                    create(dto);
                                } catch (Exception ex) {
                                    logger.error("ERROR initDataDirProv", ex);
                                    p.tryFail(ex);
                                }
                            });
                            // If an element already called tryFail, this tryComplete does nothing,
                            // so one bad element leaves p failed.
                            p.tryComplete();
                        }).onFailure(p::fail);
                    } else {
                        p.complete();
                    }
                } else {
                    p.complete();
                }
            } else {
                p.fail(ar.cause());
            }
        });
        return p.future();
    }

    private String genSearch(Provincia p) {
        // The stored search text comes only from nombre, normalized by SearchUtil.toStore; search
        // normalizes its input with SearchUtil.toSearch to compare against it.
        return SearchUtil.toStore(p.getNombre());
    }

    private Provincia fromRow(Row row) {
        // The search column is not read back, and centroide is always a MapPoint object even when
        // both stored coordinates are NULL.
        return new Provincia()
                .setId(row.getString("id"))
                .setPais_id(row.getString("pais_id"))
                .setNombre(row.getString("nombre"))
                .setNombre_completo(row.getString("nombre_completo"))
                .setGentilicio(row.getString("gentilicio"))
                .setIso_id( row.getString("iso_id") )
                .setIso_nombre( row.getString("iso_nombre") )
                .setCategoria(row.getString("categoria"))
                .setCentroide(new MapPoint().setLat(row.getDouble("centroide_lat")).setLon(row.getDouble("centroide_lon")));
    }

    /**
     * An empty result completes with an empty list, not a failure; the raw Promise lets findAll
     * and search share this method.
     */
    public void resultAsList(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            List<Provincia> provincias = new LinkedList<>();
            RowIterator<Row> iterator = result.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                provincias.add(fromRow(row));
            }
            p.complete(provincias);
        } else {
            p.fail(ar.cause());
        }
    }

    public void resultAsObj(AsyncResult<RowSet<Row>> ar, Promise p) {
        if (ar.succeeded()) {
            RowSet<Row> result = ar.result();
            // Only the first row is used. id is unique, but nombre has no unique constraint, so
            // findNombre returns the first matching row.
            if (result.iterator().hasNext()) {
                Row row = result.iterator().next();
                p.complete(fromRow(row));
            } else {
                p.complete();
            }
        } else {
            p.fail(ar.cause());
        }
    }
}
