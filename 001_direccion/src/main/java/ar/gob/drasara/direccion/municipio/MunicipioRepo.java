/*
 * Client for a remote municipality service: each method makes one BaseServ request with the target
 * direccion.municipio, an action name and a JSON payload, and returns a future for the outcome. A
 * failed request fails that future with the same error. On success, list and single-record replies
 * go to DirUtil together with the promise and Municipio.class, while create and delete complete
 * with the raw reply JSON. Apart from what BaseServ keeps from the constructor, the class holds no
 * state.
 */
package ar.gob.drasara.direccion.municipio;

import ar.gob.drasara.direccion.localidad.DirUtil;
import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class MunicipioRepo extends BaseServ {

    public MunicipioRepo(String secret, Vertx vertx){
        super(secret, vertx);
    }
    public Future<List<Municipio>> findAll() {
        Promise<List<Municipio>> p = Promise.promise();
        // An empty JsonObject is sent because findAll takes no filter.
        request("direccion.municipio", "findAll",  new JsonObject())
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Municipio.class));
        return p.future();
    }

    public Future<Municipio> findId(String id) {
        Promise<Municipio> p = Promise.promise();
        request("direccion.municipio", "findId",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Municipio.class));
        return p.future();
    }

    public Future<Municipio> findNombre(String nombre) {
        Promise<Municipio> p = Promise.promise();
        request("direccion.municipio", "findNombre",  new JsonObject().put("nombre",nombre))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toObj(result, p, Municipio.class));
        return p.future();
    }

    public Future<List<Municipio>> search(String nombre, String provincia_id) {
        Promise<List<Municipio>> p = Promise.promise();
        // Both keys are always put, so a null argument is sent as a JSON null rather than left
        // out.
        request("direccion.municipio", "search",  new JsonObject().put("nombre",nombre).put("provincia_id", provincia_id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> DirUtil.toList(result, p, Municipio.class));
        return p.future();
    }

    public Future<JsonObject> create(Municipio municipio) {
        Promise<JsonObject> p = Promise.promise();
        // JsonObject.mapFrom turns the record into JSON, which is placed under the key data; the
        // reply is returned unchanged.
        request("direccion.municipio", "create",  new JsonObject().put("data",JsonObject.mapFrom(municipio)))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }

    public Future<JsonObject> delete(String id) {
        Promise<JsonObject> p = Promise.promise();
        // Only the id is sent, and the reply is passed back without being read.
        request("direccion.municipio", "delete",  new JsonObject().put("id",id))
                .onFailure(error-> p.fail(error))
                .onSuccess(result-> p.complete(result));
        return p.future();
    }

}
