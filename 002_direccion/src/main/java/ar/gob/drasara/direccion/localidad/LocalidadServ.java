/*
 * Registers HTTP routes for localidad on a router it is given and answers each request from
 * LocalidadRepoImpl. Each handler turns the repository Future into a JSON response: status 200
 * with the result, or 500 with {"error": message} on failure. GET /localidad chooses between a
 * lookup by id, a full listing and a filtered search, based on which query parameters are present.
 */
package ar.gob.drasara.direccion.localidad;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class LocalidadServ extends AbstractVerticle {
	private LocalidadRepoImpl repo;
	private Router router;

	public LocalidadServ(LocalidadRepoImpl service, Router router) {
		this.repo = service;
		this.router	= router;	
	}
	
	@Override
	public void start() throws Exception {
		// The routes exist only after start runs, so the verticle must be deployed with the same
		// router the server uses.
		router.post("/localidad").handler(ctx -> create(ctx));
		router.get("/localidad").handler(ctx-> get(ctx));
		router.get("/localidad/:id").handler(ctx-> find(ctx));
	}
	
	private void create(RoutingContext context) {
		// The request body maps straight onto Localidad; a failed create, including disabled
		// actions, ends in 500 with the failure message.
		Localidad localidad = context.getBodyAsJson().mapTo(Localidad.class);
		repo.create(localidad).onSuccess(json -> {
			String result = json.encodePrettily();
			context.response()
		    	.setStatusCode(200)
		        .putHeader("content-type", "application/json")
		        .end(result);        
			})
		.onFailure(error -> context.response()
	        .setStatusCode(500)
	        .putHeader("content-type", "application/json")
	        .end(new JsonObject().put("error", error.getMessage()).encodePrettily()));		
	}
	
	private void get(RoutingContext context) {
		try {

			// The search route is used only when at least one filter parameter is present;
			// otherwise the id parameter or a full listing answers.
			if(context.queryParam("search").isEmpty() && context.queryParam("provincia_id").isEmpty() && context.queryParam("municipio_id").isEmpty()
					&& context.queryParam("departamento_id").isEmpty() && context.queryParam("codigo_postal").isEmpty()
					&& context.queryParam("departamento_codigo").isEmpty() ) {
				if(!context.queryParam("id").isEmpty()) {
					// Only the first id value is used, and a missing row gives 200 with "{}".
					repo.findId(context.queryParam("id").get(0))
						.onSuccess(localidad -> context.response().setStatusCode(200)
									.putHeader("content-type", "application/json")
									.end(localidad == null ? "{}" : JsonObject.mapFrom(localidad).encodePrettily()))
						.onFailure(
								error -> context.response().setStatusCode(500).putHeader("content-type", "application/json")
										.end(new JsonObject().put("error", error.getMessage()).encodePrettily()));
				} else {
					repo.findAll()
					.onSuccess(localidades -> context.response().setStatusCode(200)
							.putHeader("content-type", "application/json")
							.end(new JsonArray(localidades).encodePrettily()))
					.onFailure(
							error -> context.response().setStatusCode(500).putHeader("content-type", "application/json")
									.end(new JsonObject().put("error", error.getMessage()).encodePrettily()));
					
				}
			} else {
				// Each filter takes the first value of its parameter, and an absent parameter
				// becomes null, which search skips when it builds the SQL.
				LocalidadSearch ls = new LocalidadSearch().setSearch(context.queryParam("search").isEmpty()?null:context.queryParam("search").get(0))
						.setDepartamentoCodigo(context.queryParam("departamento_codigo").isEmpty()?null:context.queryParam("departamento_codigo").get(0))
						.setCodigoPostal(context.queryParam("codigo_postal").isEmpty()?null:context.queryParam("codigo_postal").get(0))
						.setDepartamentoId(context.queryParam("departamento_id").isEmpty()?null:context.queryParam("departamento_id").get(0))
						.setMunicipioId(context.queryParam("municipio_id").isEmpty()?null:context.queryParam("municipio_id").get(0))
						.setProvinciaId(context.queryParam("provincia_id").isEmpty()?null:context.queryParam("provincia_id").get(0));
				repo.search(ls)
				.onSuccess(localidades -> context.response().setStatusCode(200)
						.putHeader("content-type", "application/json")
						.end(new JsonArray(localidades).encodePrettily()))
				.onFailure(
						error -> context.response().setStatusCode(500).putHeader("content-type", "application/json")
								.end(new JsonObject().put("error", error.getMessage()).encodePrettily()));
				
			}			
		}catch(Exception e) {
			// Catches exceptions thrown while the request is dispatched; failures in the
			// repository Futures are handled by their own onFailure branches.
			context.response().setStatusCode(500).putHeader("content-type", "application/json")
			.end(new JsonObject().put("error", e.getMessage()).encodePrettily());
		}	
	}

	private void find(RoutingContext context) {
		// A missing row answers 200 with "{}" rather than a 404.
		repo.findId(context.pathParam("id"))
			.onSuccess(localidad -> context.response().setStatusCode(200)
						.putHeader("content-type", "application/json")
						.end(localidad == null ? "{}" : JsonObject.mapFrom(localidad).encodePrettily()))
			.onFailure(
					error -> context.response().setStatusCode(500).putHeader("content-type", "application/json")
							.end(new JsonObject().put("error", error.getMessage()).encodePrettily()));
	}
	
}
