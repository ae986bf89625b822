/*
 * Client for the store addressed as "direccion.localidad", built the same way as the departamento
 * client. Each method builds a JsonObject of arguments, sends it with an operation name through
 * the inherited request call, and completes its own Promise from the reply. Lookups and search
 * decode the reply's "response" entry with DirUtil, while create and delete pass the reply through
 * unchanged. A failed request fails the returned future with its cause.
 */
package ar.gob.drasara.direccion.localidad;

import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.List;

public class LocalidadRepo extends BaseServ {
    private final static Logger logger = LoggerFactory.getLogger(LocalidadRepo.class);

	final static String		repo_name = "direccion.localidad";


	public LocalidadRepo(String secret, Vertx vertx) {
		super(secret, vertx);
	}

	public Future<List<Localidad>> findAll() {
		JsonObject args = new JsonObject();
		Promise<List<Localidad>> promise = Promise.promise();
		request(repo_name, "findAll", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toList(res,promise,Localidad.class));
		return promise.future();
	}

	/**
	 * Completes with null rather than failing when the reply holds no "response" object.
	 */
	public Future<Localidad> findId(String id) {
		JsonObject args = new JsonObject().put("id", id);
		Promise<Localidad> promise = Promise.promise();
		request(repo_name, "findId", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toObj(res,promise,Localidad.class));
		return promise.future();
	}

	/**
	 * The provincia goes under the snake_case key "provincia_id", while LocalidadSearch sends
	 * "provinciaId". A null provincia_id is still sent, as a null entry.
	 */
	public Future<Localidad> findNombre(String nombre, String provincia_id) {
		JsonObject args = new JsonObject().put("nombre", nombre).put("provincia_id",provincia_id);
		Promise<Localidad> promise = Promise.promise();
		request(repo_name, "findNombre", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toObj(res,promise,Localidad.class));
		return promise.future();
	}

	/**
	 * Completes with one Localidad, or with null when the reply has no "response" object, never
	 * with a list.
	 */
	public Future<Localidad> findCodigoPostal(String codigo_postal) {
		JsonObject args = new JsonObject().put("codigo_postal", codigo_postal);
		Promise<Localidad> promise = Promise.promise();
		request(repo_name, "findCodigoPostal", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toObj(res,promise,Localidad.class));
		return promise.future();
	}

	/**
	 * Filters are nested under "data". A reply without a "response" array yields an empty list.
	 */
	public Future<List<Localidad>> search(LocalidadSearch search) {
		JsonObject args = new JsonObject().put("data",search.toJson());
		Promise<List<Localidad>> promise = Promise.promise();
		request(repo_name, "search", args)
			.onFailure(err -> promise.fail(err))
			.onSuccess(res -> DirUtil.toList(res,promise,Localidad.class));
		return promise.future();
	}

	/**
	 * The bean is sent as JSON under "data", and the future yields the raw reply JSON rather than
	 * a decoded Localidad.
	 */
	public Future<JsonObject> create(Localidad localidad) {
		JsonObject args = new JsonObject().put("data", JsonObject.mapFrom(localidad));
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
