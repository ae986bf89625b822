/*
 * Client for the store addressed as "direccion.departamento". Each method packs its arguments into
 * a JsonObject, passes it with an operation name to the inherited request call, and completes a
 * new Promise from the reply. Lookups and search decode the reply's "response" entry into
 * Departamento objects through DirUtil. Create and delete hand back the raw reply. A failed
 * request fails the returned future with the same cause.
 */
package ar.gob.drasara.direccion.departamento;

import ar.gob.drasara.direccion.localidad.DirUtil;
import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class DepartamentoRepo extends BaseServ {

	/**
	 * Service name passed as the first argument of every request call in this class.
	 */
	final static String				repo_name = "direccion.departamento";



	public DepartamentoRepo(String secret, Vertx vertx) {
		super(secret, vertx);
	}

	/**
	 * Sends an empty argument object. A reply with no "response" array completes with an empty
	 * list rather than failing.
	 */
	public Future<List<Departamento>> findAll() {
		JsonObject args = new JsonObject();
		Promise<List<Departamento>> promise = Promise.promise();
		request(repo_name, "findAll", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toList(res,promise,Departamento.class));
		return promise.future();
	}

	/**
	 * Completes with null, not a failure, when the reply has no "response" object, so callers must
	 * check the value.
	 */
	public Future<Departamento> findId(String id) {
		JsonObject args = new JsonObject().put("id", id);
		Promise<Departamento> promise = Promise.promise();
		request(repo_name, "findId", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toObj(res,promise,Departamento.class));
		return promise.future();
	}

	public Future<Departamento> findNombre(String nombre) {
		JsonObject args = new JsonObject().put("nombre", nombre);
		Promise<Departamento> promise = Promise.promise();
		request(repo_name, "findNombre", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toObj(res,promise,Departamento.class));
		return promise.future();
	}

	public Future<List<Departamento>> search(DepartamentoSearch search) {
		// The filter travels nested under "data", with unset filter fields included as explicit
		// nulls.
		JsonObject args = new JsonObject().put("data",search.toJson());
		Promise<List<Departamento>> promise = Promise.promise();
		request(repo_name, "search", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toList(res,promise,Departamento.class));
		return promise.future();
	}

	public Future<JsonObject> create(Departamento departamento) {
		JsonObject args = new JsonObject().put("data", JsonObject.mapFrom(departamento));
		Promise<JsonObject> promise = Promise.promise();
		request(repo_name, "create", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> promise.complete(res));
		return promise.future();
	}

	public Future<JsonObject> delete(String id) {
		JsonObject args = new JsonObject().put("id", id);
		Promise<JsonObject> promise = Promise.promise();
		request(repo_name, "delete", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> promise.complete(res));
		return promise.future();
	}
}
