/*
 * Client for a remote country service, built the same way as the municipality and province
 * repositories: each method sends one BaseServ request to direccion.pais with an action name and a
 * JSON payload, and returns a future. A failed request fails the future with the same error.
 * Successful list and single-record replies go to DirUtil along with the promise and Pais.class,
 * whereas create and delete complete with the reply JSON as received.
 */
package ar.gob.drasara.direccion.pais;

import ar.gob.drasara.direccion.localidad.DirUtil;
import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class PaisRepo extends BaseServ {

    public PaisRepo(String secret, Vertx vertx){
        super(secret, vertx);
    }

    public Future<List<Pais>> findAll() {
        Promise<List<Pais>> p = Promise.promise();
        request("direccion.pais", "findAll",  new JsonObject())
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Pais.class));
        return p.future();
    }

    public Future<Pais> findId(String id) {
        Promise<Pais> p = Promise.promise();
        request("direccion.pais", "findId",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Pais.class));
        return p.future();
    }

    public Future<Pais> findNombre(String nombre) {
        Promise<Pais> p = Promise.promise();
        request("direccion.pais", "findNombre",  new JsonObject().put("nombre",nombre))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Pais.class));
        return p.future();
    }

    public Future<List<Pais>> search(String search) {
        Promise<List<Pais>> p = Promise.promise();
        // Here the free text goes under the key search, unlike the municipality search, which uses
        // nombre and provincia_id.
        request("direccion.pais", "search",  new JsonObject().put("search",search))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Pais.class));
        return p.future();
    }

    public Future<JsonObject> create(Pais pais) {
        Promise<JsonObject> p = Promise.promise();
        // JsonObject.mapFrom converts the Pais bean to JSON, which is placed under data as the
        // service payload.
        request("direccion.pais", "create",  new JsonObject().put("data",JsonObject.mapFrom(pais)))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> p = Promise.promise();
        // Only the id is sent, and the reply is passed on as is.
        request("direccion.pais", "delete",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }
}
