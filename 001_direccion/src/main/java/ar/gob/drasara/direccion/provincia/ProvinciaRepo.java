/*
 * Client for a remote province service: each method sends one BaseServ request to
 * direccion.provincia with an action and a JSON payload, and returns a future for its outcome. A
 * failed request fails that future with the same error. Successful list and single-record replies
 * go to DirUtil with the promise and Provincia.class, and create and delete complete with the
 * unchanged reply JSON.
 */
package ar.gob.drasara.direccion.provincia;

import ar.gob.drasara.direccion.localidad.DirUtil;
import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class ProvinciaRepo extends BaseServ {

    public ProvinciaRepo(String secret, Vertx vertx){
        super(secret, vertx);
    }

    public Future<List<Provincia>> findAll() {
        Promise<List<Provincia>> p = Promise.promise();
        request("direccion.provincia", "findAll",  new JsonObject())
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Provincia.class));
        return p.future();
    }

    public Future<Provincia> findId(String id) {
        Promise<Provincia> p = Promise.promise();
        request("direccion.provincia", "findId",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Provincia.class));
        return p.future();
    }

    public Future<Provincia> findNombre(String nombre) {
        Promise<Provincia> p = Promise.promise();
        request("direccion.provincia", "findNombre",  new JsonObject().put("nombre",nombre))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Provincia.class));
        return p.future();
    }

    /**
     * Unlike the other searches, the filters arrive as a ProvinciaSearch bean. mapFrom turns it
     * into JSON carrying search and pais_id under data, so a property added to that class is added
     * to the request as well.
     */
    public Future<List<Provincia>> search(ProvinciaSearch search) {
        Promise<List<Provincia>> p = Promise.promise();
        request("direccion.provincia", "search",  new JsonObject().put("data",JsonObject.mapFrom(search)))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Provincia.class));
        return p.future();
    }

    public Future<JsonObject> create(Provincia provincia) {
        Promise<JsonObject> p = Promise.promise();
        // The whole province is serialized by mapFrom and wrapped under data; the reply comes back
        // unparsed.
        request("direccion.provincia", "create",  new JsonObject().put("data",JsonObject.mapFrom(provincia)))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> p = Promise.promise();
        // delete sends only the id and passes the reply back without reading it.
        request("direccion.provincia", "delete",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }
}
