/*
 * Registers the department HTTP routes on a Router it shares with other services, at the moment
 * the verticle is started. Each handler turns the request into a call on DepartamentoRepoImpl and
 * passes the resulting future to replyHttp, which writes the response.
 */
package ar.gob.drasara.direccion.departamento;

import static ar.gob.drasara.direccion.DireccionVerticle.param;
import static ar.gob.drasara.direccion.DireccionVerticle.replyHttp;

import io.vertx.core.AbstractVerticle;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

public class DepartamentoServ extends AbstractVerticle {
	private DepartamentoRepoImpl repo;
	private Router router;

	public DepartamentoServ(DepartamentoRepoImpl service, Router router) {
		this.repo = service;
		this.router	= router;
	}

	@Override
	public void start() throws Exception {
		// The routes exist only once start() has run, so this verticle has to be deployed before
		// requests can reach /departamento.
		router.post("/departamento").handler(ctx -> create(ctx));
		router.get("/departamento").handler(ctx-> get(ctx));
		router.get("/departamento/:id").handler(ctx-> find(ctx));
	}

	private void create(RoutingContext context) {
		// The JSON body is mapped onto a Departamento before it reaches the repository.
		replyHttp(context, repo.create(context.getBodyAsJson().mapTo(Departamento.class)));
	}

	private void get(RoutingContext context) {
		// The search filters take precedence: if any of search, provincia_id or codigo is present
		// the request runs a search, and id is ignored. For example, ?id=90001&codigo=01 searches
		// by codigo, and a request with none of the four parameters lists every row.
		if(!context.queryParam("search").isEmpty() || !context.queryParam("provincia_id").isEmpty() || !context.queryParam("codigo").isEmpty()) {
			replyHttp(context, repo.search(new DepartamentoSearch().setSearch(param(context, "search"))
					.setProvinciaId(param(context, "provincia_id")).setCodigo(param(context, "codigo"))));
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
