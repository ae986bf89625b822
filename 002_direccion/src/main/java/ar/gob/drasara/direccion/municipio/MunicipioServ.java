/*
 * Registers the municipality HTTP routes on a shared Router when the verticle starts, and sends
 * each request to MunicipioRepoImpl with its future answered through replyHttp.
 */
package ar.gob.drasara.direccion.municipio;

import static ar.gob.drasara.direccion.DireccionVerticle.param;
import static ar.gob.drasara.direccion.DireccionVerticle.replyHttp;

import io.vertx.core.AbstractVerticle;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class MunicipioServ extends AbstractVerticle {
	private MunicipioRepoImpl repo;
	private Router router;

	public MunicipioServ(MunicipioRepoImpl service, Router router) {
		this.repo = service;
		this.router	= router;
	}

	@Override
	public void start() throws Exception {
		router.post("/municipio").handler(ctx -> create(ctx));
		router.get("/municipio").handler(ctx-> get(ctx));
		router.get("/municipio/:id").handler(ctx-> find(ctx));
	}

	private void create(RoutingContext context) {
		replyHttp(context, repo.create(context.getBodyAsJson().mapTo(Municipio.class)));
	}

	private void get(RoutingContext context) {
		// search and provincia_id are passed to the repository as two separate arguments. Either
		// one triggers a search and wins over id, so ?id=900001&provincia_id=90 runs a search
		// filtered by province.
		if(!context.queryParam("search").isEmpty() || !context.queryParam("provincia_id").isEmpty()) {
			replyHttp(context, repo.search(param(context, "search"), param(context, "provincia_id")));
		} else if(!context.queryParam("id").isEmpty()) {
			// Only the first id value is used if the parameter is repeated.
			replyHttp(context, repo.findId(context.queryParam("id").get(0)));
		} else {
			replyHttp(context, repo.findAll());
		}
	}

	private void find(RoutingContext context) {
		replyHttp(context, repo.findId(context.pathParam("id")));
	}
}
