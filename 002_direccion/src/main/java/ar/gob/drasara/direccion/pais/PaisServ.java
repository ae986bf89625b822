/*
 * Registers the country HTTP routes on a shared Router when the verticle starts, handing each
 * request to PaisRepoImpl and its future to replyHttp.
 */
package ar.gob.drasara.direccion.pais;

import static ar.gob.drasara.direccion.DireccionVerticle.replyHttp;

import io.vertx.core.AbstractVerticle;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class PaisServ extends AbstractVerticle {
	private PaisRepoImpl repo;
	private Router router;

	public PaisServ(PaisRepoImpl service, Router router) {
		this.repo = service;
		this.router	= router;
	}

	@Override
	public void start() throws Exception {
		router.post("/pais").handler(ctx -> create(ctx));
		router.get("/pais").handler(ctx-> get(ctx));
		router.get("/pais/:id").handler(ctx-> find(ctx));
	}

	private void create(RoutingContext context) {
		// Unlike the other entities, the body is passed on as raw JSON without first being mapped
		// onto a Pais.
		replyHttp(context, repo.create(context.getBodyAsJson()));
	}

	private void get(RoutingContext context) {
		// Only the search parameter filters here, and only its first value is used. It takes
		// precedence over id, and with neither parameter every country is listed.
		if(!context.queryParam("search").isEmpty()) {
			replyHttp(context, repo.search(context.queryParam("search").get(0)));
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
