/*
 * Stores and queries localidad records in a PostgreSQL table through the reactive pool, answering
 * event-bus messages that choose an operation by their "action" header. Each query method creates
 * a Promise, runs SQL with numbered placeholders and hands the row-set callback to resultAsList or
 * resultAsObj, which turn rows into Localidad objects through fromRow. The create, update and
 * delete methods run only while DireccionVerticle.enable_action is true and otherwise fail at
 * once. init creates the table, and initData seeds it when it is empty: first localidades from a
 * JSON file, then postal codes from cpa_ files matched by name and province.
 */
package ar.gob.drasara.direccion.localidad;

import ar.gob.drasara.direccion.DireccionVerticle;
import ar.gob.drasara.direccion.SearchUtil;
import ar.gob.drasara.direccion.mappoint.MapPoint;
import ar.gob.drasara.msbase.BaseHandler;
import ar.gob.drasara.msbase.BaseVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowIterator;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalidadRepoImpl extends BaseHandler implements Handler<Message<JsonObject>>{
    private static final Logger logger = LoggerFactory.getLogger(LocalidadRepoImpl.class);


	/**
	 * Used only in initData, to read the import files through the Vert.x file system.
	 */
	private Vertx vertx;
	/**
	 * Shared connection pool behind every query in this class.
	 */
	private PgPool pg;

	public LocalidadRepoImpl(Vertx vertx,PgPool pg,BaseVerticle bv) {
		super(bv);
		this.vertx = vertx;
		this.pg = pg;
	}

    @Override
    public void handle(Message<JsonObject> e) {
    	// Messages for which valid returns false get no reply from this method; for the rest, each
    	// case hands its Future to reply.
    	if(valid(e)) {
	        switch (e.headers().get("action")) {
	            case "init": reply(e,this.init());break;
	            case "findAll": reply(e,this.findAll());break;
	            case "findNombre": reply(e,this.findNombre(e.body().getString("nombre"),e.body().getString("provincia_id")));break;
	            case "findCodigoPostal": reply(e,this.findCodigoPostal(e.body().getString("codigo_postal")));break;
	            case "findId": reply(e,this.findId(e.body().getString("id")));break;
	            // The body must carry a "data" object whose fields map onto Localidad.
	            case "create": reply(e,this.create(e.body().getJsonObject("data").mapTo(Localidad.class)));break;
	            case "delete": reply(e,this.delete(e.body().getString("id")));break;
	            case "search": reply(e,this.search(new LocalidadSearch(e.body().getJsonObject("data"))));break;
	            // An unknown action is answered with an error JSON object rather than a failed
	            // message.
	            default: e.reply(new JsonObject().put("error","No se reconoce el header action:" + e.headers().get("action")));break;
	        }    		
    	}
    }
    
  
    public Future<List<Localidad>> findAll() {
    	Promise<List<Localidad>> p = Promise.promise();
		pg.query("SELECT * FROM localidad").execute(ar->resultAsList(ar, p));
    	return p.future();
    }

    /**
     * Exact match on nombre; a non-empty provincia_id adds a second placeholder, and the Future
     * gets the first matching row or null.
     */
    public Future<Localidad> findNombre(String nombre,String provincia_id) {
    	Promise<Localidad> p = Promise.promise();
    	String query = "SELECT * FROM localidad WHERE nombre=$1";
    	Tuple tuple = Tuple.of(nombre);
    	if(provincia_id!=null && !provincia_id.isEmpty()) {
    		query = query + " AND provincia_id=$2";
    		tuple = tuple.addString(provincia_id);
    	}
		pg.preparedQuery(query).execute(tuple,ar->resultAsObj(ar, p));
    	return p.future();
    }

    public Future<Localidad> findCodigoPostal(String codigo_postal) {
    	Promise<Localidad> p = Promise.promise();
    	logger.info("FindCodigoPostal: "+ codigo_postal);
    	
		pg.preparedQuery("SELECT * FROM localidad WHERE codigo_postal=$1").execute(Tuple.of(codigo_postal),ar->resultAsObj(ar, p));
    	return p.future();    	
    }
    
    public Future<Localidad> findId(String id) {
    	Promise<Localidad> p = Promise.promise();
		pg.preparedQuery("SELECT * FROM localidad WHERE id=$1").execute(Tuple.of(id),ar->resultAsObj(ar, p));
    	return p.future();
    }
 
    
    /**
     * Builds the WHERE clause one filter at a time: $1 is always the LIKE pattern, and querynumber
     * holds the next free placeholder. With provincia_id and codigo_postal set, the query gets
     * "AND provincia_id=$2 AND codigo_postal=$3" and the tuple gets the values in that same order.
     */
    public Future<List<Localidad>> search(LocalidadSearch search) {
    	Promise<List<Localidad>> p = Promise.promise();
    	try {
	    	String query = "SELECT * FROM localidad WHERE search LIKE $1";
	    	// The % on both sides makes it a substring match against the stored search column.
	    	Tuple tuple =  Tuple.of("%"+SearchUtil.toSearch(search.getSearch())+"%");
	    	int querynumber = 2;
	
	    	if(search.getProvinciaId()!=null && !search.getProvinciaId().isEmpty()) {
	    		query = query + " AND provincia_id=$"+querynumber;
	    		tuple = tuple.addString(search.getProvinciaId());
	    		querynumber++;
	    	}
	    	if(search.getMunicipioId()!=null && !search.getMunicipioId().isEmpty()) {
	    		query = query + " AND municipio_id=$"+querynumber;
	    		tuple = tuple.addString(search.getMunicipioId());
	    		querynumber++;
	    	}
	    	if(search.getDepartamentoId()!=null && !search.getDepartamentoId().isEmpty()) {
	    		query = query + " AND departamento_id=$"+querynumber;
	    		tuple = tuple.addString(search.getDepartamentoId());
	    		querynumber++;
	    	}
	    	if(search.getCodigoPostal()!=null && !search.getCodigoPostal().isEmpty()) {
	    		query = query + " AND codigo_postal=$"+querynumber;
	    		tuple = tuple.addString(search.getCodigoPostal());
	    		querynumber++;
	    	}
	
	    	// querynumber is not advanced here because this is the last filter; any filter added
	    	// after it must advance the counter first.
	    	if(search.getDepartamentoCodigo()!=null && !search.getDepartamentoCodigo().isEmpty()) {
	    		query = query + " AND departamento_codigo=$"+querynumber;
	    		tuple = tuple.addString(search.getDepartamentoCodigo());
	    	}
	
	    	query = query +" ORDER BY nombre";
	    	
			pg.preparedQuery(query).execute(tuple,ar->resultAsList(ar, p));
    	} catch(Exception e) {
    		p.fail(e);
    	}
    	
    	return  p.future();
    }

    
    public Future<JsonObject> delete(String id) {
    	Promise<JsonObject> p = Promise.promise();
    	// While actions are disabled the Future fails without touching the database.
    	if(DireccionVerticle.enable_action) {
		pg.preparedQuery("DELETE FROM localidad WHERE id=$1").execute(Tuple.of(id),ar->{
			if(ar.succeeded()) {
				// Success only means the statement ran; the affected row count is not checked.
				p.complete(new JsonObject().put("sms", "Se eliminó la localidad"));
			} else {
				p.fail(ar.cause());
			}
		});
    	}else {
    		p.fail("Acciones desabilitadas por el administrador");
    	}
    	return  p.future();
    }

    public Future<JsonObject> create(Localidad p) {
    	Promise<JsonObject> pp = Promise.promise();
    	if(DireccionVerticle.enable_action) {
    		// The search column is filled from nombre via SearchUtil.toStore, and a null centroide
    		// stores NULL in both coordinates. The tuple order must match $1..$13 in the column
    		// list.
    		pg.preparedQuery("INSERT INTO localidad (id,pais_id,provincia_id,municipio_id,departamento_id,localidad_censal_id,nombre,codigo_postal,search,categoria,centroide_lat,centroide_lon,departamento_codigo) VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$13) ")
    		.execute(Tuple.of(p.getId(),p.getPaisId(),p.getProvinciaId(),p.getMunicipioId(),p.getDepartamentoId(),p.getLocalidadCensalId(),p.getNombre(),p.getCodigoPostal(),SearchUtil.toStore(p.getNombre()),p.getCategoria(),(p.getCentroide()==null?null:p.getCentroide().getLat()),(p.getCentroide()==null?null:p.getCentroide().getLon()),p.getDepartamentoCodigo()),ar->{
    			if(ar.succeeded()) {
    				// The reply echoes the stored object under "obj" next to the message.
    				pp.complete(new JsonObject().put("sms","Se creó la localidad"+p.getNombre()).put("obj",JsonObject.mapFrom(p)));
    			} else { 
    				logger.error("Al crear localidad",ar.cause());
    				pp.fail(ar.cause());
    			}
    		});
    	}else {
    		pp.fail("Acciones desabilitadas por el administrador");
    	}
    	return  pp.future();
    }

    public Future<JsonObject> update(Localidad p) {
    	Promise<JsonObject> pp = Promise.promise();
    	if(DireccionVerticle.enable_action) {
    		// $1 is the id used in the WHERE clause, so the tuple starts with getId; pais_id is
    		// not among the updated columns.
    		pg.preparedQuery("UPDATE localidad set provincia_id=$2,municipio_id=$3,departamento_id=$4,localidad_censal_id=$5,nombre=$6,codigo_postal=$7,search=$8,categoria=$9,centroide_lat=$10,centroide_lon=$11,departamento_codigo=$12 where id=$1 ")
    		.execute(Tuple.of(p.getId(),p.getProvinciaId(),p.getMunicipioId(),p.getDepartamentoId(),p.getLocalidadCensalId(),p.getNombre(),p.getCodigoPostal(),SearchUtil.toStore(p.getNombre()),p.getCategoria(),(p.getCentroide()==null?null:p.getCentroide().getLat()),(p.getCentroide()==null?null:p.getCentroide().getLon()),p.getDepartamentoCodigo()),ar->{
    			if(ar.succeeded()) {
    				pp.complete(new JsonObject().put("sms","Se actualizó la localidad"+p.getNombre()).put("obj",JsonObject.mapFrom(p)));
    			} else {
    				pp.fail(ar.cause());
    			}
    		});
    	}else {
    		pp.fail("Acciones desabilitadas por el administrador");
    	}
    	return  pp.future();
    }
   
 
    
    
    
    
	/**
	 * CREATE TABLE IF NOT EXISTS makes repeated calls harmless; the column widths here bound the
	 * ids that create can insert.
	 */
	public Future<Void> init() {
		Promise p = Promise.promise();
		pg.query("CREATE TABLE IF NOT EXISTS localidad(id VARCHAR (12) PRIMARY KEY,pais_id VARCHAR(3),provincia_id VARCHAR(2),municipio_id VARCHAR(6),departamento_id VARCHAR(5),localidad_censal_id VARCHAR(8),nombre VARCHAR (255) NOT NULL,search VARCHAR (255),codigo_postal VARCHAR (8),departamento_codigo VARCHAR (2),categoria VARCHAR (50),centroide_lat FLOAT8,centroide_lon FLOAT8)")
		.execute(ar->{
    			if(ar.succeeded()) {
    				p.complete();
    			} else {
    				p.fail(ar.cause());
    			}
    		
		});
		return p.future();
	}

	public Future<Void> initData(String path) {
		Promise p = Promise.promise();
		// The count decides whether any import happens at all.
		pg.query("SELECT count(*) FROM localidad").execute(ar->{
			if(ar.succeeded()) {
					// solo se importa si la tabla está vacía
					if(ar.result().iterator().next().getInteger(0).equals(0)) {
						// An empty or null path falls back to import/localidades.json, relative to
						// the working directory.
						File f = new File(path !=null && !path.isEmpty()?path:"import/localidades.json");
			    		List<Future> creaciones = new LinkedList<Future>();
			    		// los codigos postales se procesan luego de crear las localidades del archivo
			    		Promise<Void> leidos = Promise.promise();
			    		if(f.exists()) {
			    			vertx.fileSystem().readFile(f.getPath()).onSuccess(b->{
					    			b.toJsonArray().forEach(jo->{
					    				Localidad dto = ((JsonObject)jo).mapTo(Localidad.class);
					    				// Each record must carry provincia, departamento,
					    				// localidad_censal and municipio objects; a missing one
					    				// throws inside the read handler.
					    				dto.setProvinciaId(((JsonObject)jo).getJsonObject("provincia").getString("id"));
					    				dto.setDepartamentoId(((JsonObject)jo).getJsonObject("departamento").getString("id"));
					    				dto.setLocalidadCensalId(((JsonObject)jo).getJsonObject("localidad_censal").getString("id"));
					    				dto.setMunicipioId(((JsonObject)jo).getJsonObject("municipio").getString("id"));
					    				dto.setDepartamentoCodigo(((JsonObject)jo).containsKey("departamentoCodigo")?((JsonObject)jo).getString("departamentoCodigo"):null);
					    				// Every imported record gets the fixed pais_id "034".
					    				dto.setPaisId("034");
					    				creaciones.add(this.create(dto));
									});
					    			// p completes here, once the file is parsed, not when the
					    			// inserts finish.
					    			p.complete();
					    			leidos.complete();
			    			}).onFailure(error->p.fail(error));    				
			    		} else {
			    			p.fail("no se encontró el archivo a importar");
			    		}
			    		// Runs after all inserts settle, on success or failure; if the file is
			    		// missing or unreadable, leidos never completes and this pass never runs.
			    		leidos.future().compose(v -> CompositeFuture.all(creaciones)).onComplete(r->{
			    			/* Procesar codigos postales */
			    			
			    		 	List<Future> updates = new LinkedList<Future>();
			    			// Lists the relative "import" directory with a blocking call, keeping
			    			// only files whose names start with cpa_.
			    			try (Stream<Path> archivos = Files.list(Paths.get("import"))) {
								List<Path> fileNames = archivos
								  .filter(ph->ph.toFile().getName().startsWith("cpa_"))
								  .collect(Collectors.toList());	
								for(Path pp:fileNames) {
						    			vertx.fileSystem().readFile(pp.toString()).onSuccess(b->{
						    					// The province id comes from the file name:
						    					// "cpa_06.json" becomes "06" after both
						    					// replacements.
						    					String provincia_id = pp.toFile().getName().replaceFirst("cpa_", "").replaceAll(".json","");
							    				b.toJsonArray().forEach(v->{
							    					try {
								    					JsonObject obj = (JsonObject)v;
								    					String nombre = obj.getString("nombre");
								    					String cp =obj.getString("cp");
								    					// Only records found by name within that province
								    					// get a postal code; unmatched names are skipped.
								    					this.findNombre(nombre,provincia_id).onComplete(found->{
								    						if(found.succeeded()) {
								    							if(found.result()!=null) {
								    								Localidad l = found.result().setCodigoPostal(cp);
								    								// The found record is updated in full with the new
								    								// codigo_postal.
								    								updates.add(this.update(l));
								    							}
								    						}
								    					});
							    					} catch(Exception ex) {
							    						logger.error("ERROR initDataDirProv",ex);
							    					}
												});
							    			});
								}
								// p ya se completó al leer el archivo: completarlo otra vez lanzaría
								// IllegalStateException dentro del cliente de postgres
								CompositeFuture.all(updates).onComplete(done->{
									p.tryComplete();
								});
			    			} catch (Exception e) {
			    				p.tryFail(e);
							}
						});												
					} else {
						// A table that already has rows completes without importing anything.
						p.complete();
					}
			} else {
		    	// A failed count query logs the cause and fails initData.
		    	logger.error("ERROR initData ",ar.cause());				
				p.fail(ar.cause());				
			}
		});		
		return p.future();
	}    
    
    /**
     * Maps every row through fromRow; an empty result completes the promise with an empty list.
     */
    public void resultAsList(AsyncResult<RowSet<Row>> ar,Promise p) {
 		if(ar.succeeded()) {
			RowSet<Row> result = ar.result();
			List<Localidad> localidades = new LinkedList<Localidad>();
			for (RowIterator<Row> iterator = result.iterator(); iterator.hasNext(); ) {
			    Row row = iterator.next();
			    localidades.add(this.fromRow(row));
			}
			p.complete(localidades);
 		} else {
 			p.fail(ar.cause());
 		}
    }
    /**
     * Takes only the first row; with no rows the promise completes with null, which the callers
     * turn into "{}".
     */
    public void resultAsObj(AsyncResult<RowSet<Row>> ar,Promise p) {
 		if(ar.succeeded()) {
			RowSet<Row> result = ar.result();
			if(result.iterator().hasNext()) {
			    Row row = result.iterator().next();
			    p.complete(this.fromRow(row));
			} else {
				p.complete();
			}
 		} else {
 			p.fail(ar.cause());
 		}
    }

	/**
	 * A MapPoint is built for every row, even when both coordinate columns are NULL.
	 */
	private Localidad fromRow(Row row) {
		return new Localidad()
				.setId(row.getString("id"))
				.setPaisId(row.getString("pais_id"))
				.setProvinciaId(row.getString("provincia_id"))
				.setMunicipioId(row.getString("municipio_id"))
				.setDepartamentoId(row.getString("departamento_id"))
				.setCodigoPostal(row.getString("codigo_postal"))
				.setLocalidadCensalId(row.getString("localidad_censal_id"))
				.setNombre(row.getString("nombre"))
				.setDepartamentoCodigo(row.getString("departamento_codigo"))
				.setCategoria(row.getString("categoria"))
				.setCentroide(new MapPoint().setLat(row.getDouble("centroide_lat"))
											.setLon(row.getDouble("centroide_lon")));
	}
    
    
    
    
}
