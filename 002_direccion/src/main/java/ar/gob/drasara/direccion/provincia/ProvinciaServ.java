/*
 * Registers the province HTTP routes on a shared Router when the verticle starts, calling
 * ProvinciaRepoImpl and answering through replyHttp.
 */
package ar.gob.drasara.direccion.provincia;

import static ar.gob.drasara.direccion.DireccionVerticle.param;
import static ar.gob.drasara.direccion.DireccionVerticle.replyHttp;

import io.vertx.core.AbstractVerticle;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class ProvinciaServ extends AbstractVerticle {
	private ProvinciaRepoImpl repo;
	private Router router;

	public ProvinciaServ(ProvinciaRepoImpl service, Router router) {
		this.repo = service;
		this.router	= router;
	}

	@Override
	public void start() throws Exception {
		router.post("/provincia").handler(ctx -> create(ctx));
		router.get("/provincia").handler(ctx-> get(ctx));
		router.get("/provincia/:id").handler(ctx-> find(ctx));
	}

	private void create(RoutingContext context) {
		replyHttp(context, repo.create(context.getBodyAsJson().mapTo(Provincia.class)));
	}

	private void get(RoutingContext context) {
		// search or pais_id triggers a ProvinciaSearch built from both parameters and takes
		// precedence over id. For example, ?pais_id=034 alone lists the provinces of that country.
		if(!context.queryParam("search").isEmpty() || !context.queryParam("pais_id").isEmpty()) {
			replyHttp(context, repo.search(new ProvinciaSearch().setSearch(param(context, "search")).setPais_id(param(context, "pais_id"))));
		} else if(!context.queryParam("id").isEmpty()) {
			replyHttp(context, repo.findId(context.queryParam("id").get(0)));
		} else {
			replyHttp(context, repo.findAll());
		}
	}

	private void find(RoutingContext context) {
		replyHttp(context, repo.findId(context.pathParam("id")));
	}
}
