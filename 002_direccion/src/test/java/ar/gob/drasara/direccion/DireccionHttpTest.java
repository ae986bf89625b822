/*
 * Checks the HTTP routes of every entity against a service started once on port 18080 with the
 * default settings. Requests are sent from a Vert.x context and collected as Buffers, which the
 * tests wait on through Servicio.esperar. The helper rutas runs the same sequence for each entity:
 * create, read by path and by ?id=, list, a filtered search that must return only the new row, a
 * search that must return nothing, and a lookup of a missing id.
 */
package ar.gob.drasara.direccion;

import static ar.gob.drasara.direccion.Servicio.esperar;
import static ar.gob.drasara.direccion.Servicio.hasta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Las rutas HTTP de cada entidad, en el puerto del servicio.
 */
class DireccionHttpTest {

    static Vertx vertx;
    static HttpClient cliente;

    @BeforeAll
    static void iniciar() throws Exception {
        // The empty setting keeps every default, including the web server that the tests call.
        vertx = Servicio.iniciar(new JsonObject());
        cliente = vertx.createHttpClient();
        // Polls until country 034 reads as Argentina, so no test starts before the service answers
        // and its initial data is in place.
        hasta(() -> http(HttpMethod.GET, "/pais/034", null), b -> b.toString().contains("Argentina"));
    }

    @AfterAll
    static void cerrar() throws Exception {
        esperar(vertx.close());
    }

    /**
     * En un contexto de Vert.x: desde el hilo del test, la respuesta puede terminar de llegar antes
     * de que body() ponga su handler, y el future no se completa nunca.
     */
    static io.vertx.core.Future<Buffer> http(HttpMethod method, String uri, JsonObject body) {
        Promise<Buffer> res = Promise.promise();
        // onComplete(res) forwards a failure as well as a body, so a refused connection fails the
        // returned future instead of leaving it pending.
        vertx.runOnContext(v -> cliente.request(method, 18080, "127.0.0.1", uri)
                .compose(req -> body == null ? req.send() : req.send(body.toBuffer()))
                .compose(HttpClientResponse::body).onComplete(res));
        return res.future();
    }

    /**
     * The response must be a JSON array of objects; the helper returns their id values in the
     * order received.
     */
    static List<String> ids(String uri) throws Exception {
        return esperar(http(HttpMethod.GET, uri, null)).toJsonArray().stream()
                .map(o -> ((JsonObject) o).getString("id")).collect(Collectors.toList());
    }

    /**
     * POST crea, GET lista, GET con la búsqueda filtra, ?id= y /{id} dan la fila, un id que no
     * existe da {}.
     */
    static void rutas(String entidad, JsonObject nueva, String busqueda, String busquedaVacia) throws Exception {
        String id = nueva.getString("id");
        String ruta = "/" + entidad;
        // The creation reply is an object whose sms text must begin with "Se cre".
        assertTrue(esperar(http(HttpMethod.POST, ruta, nueva)).toJsonObject().getString("sms").startsWith("Se cre"));
        assertEquals(nueva.getString("nombre"), esperar(http(HttpMethod.GET, ruta + "/" + id, null)).toJsonObject().getString("nombre"));
        assertEquals(nueva.getString("nombre"), esperar(http(HttpMethod.GET, ruta + "?id=" + id, null)).toJsonObject().getString("nombre"));
        assertTrue(ids(ruta).contains(id));
        // The filtered search must return exactly the new id, so no other stored row may match the
        // same filters.
        assertEquals(List.of(id), ids(ruta + "?" + busqueda));
        assertEquals(List.of(), ids(ruta + "?" + busquedaVacia));
        // Id 0 does not exist, and the body must be exactly the empty object.
        assertEquals("{}", esperar(http(HttpMethod.GET, ruta + "/0", null)).toString());
    }

    @Test
    void pais() throws Exception {
        rutas("pais", new JsonObject().put("id", "999").put("nombre", "Testlandia"), "search=testl", "search=zzz");
    }

    @Test
    void provincia() throws Exception {
        // Country 034 is expected to exist from the service's initial data. The empty case keeps
        // the same text but filters by country 999.
        rutas("provincia", new JsonObject().put("id", "90").put("pais_id", "034").put("nombre", "Tierra Test"),
                "search=tierra&pais_id=034", "search=tierra&pais_id=999");
    }

    @Test
    void departamento() throws Exception {
        // The empty case drops provincia_id and asks for codigo 02, so the codigo filter is what
        // excludes the row.
        rutas("departamento", new JsonObject().put("id", "90001").put("provincia_id", "90").put("nombre", "Depto Test").put("codigo", "01"),
                "search=depto&provincia_id=90&codigo=01", "search=depto&codigo=02");
    }

    @Test
    void municipio() throws Exception {
        rutas("municipio", new JsonObject().put("id", "900001").put("provincia_id", "90").put("nombre", "Villa Test"),
                "search=villa&provincia_id=90", "search=villa&provincia_id=06");
    }

    @Test
    void localidad() throws Exception {
        // The locality body uses camelCase keys, while the query parameters use snake_case names
        // such as codigo_postal.
        rutas("localidad", new JsonObject().put("id", "90001010000").put("provinciaId", "90").put("nombre", "Pueblo Test").put("codigoPostal", "9999")
                        .put("departamentoCodigo", "77"), "search=pueblo&codigo_postal=9999", "search=pueblo&codigo_postal=6430");
        // Checks the departamento_codigo filter on its own, using the departamentoCodigo value 77
        // posted above.
        assertEquals(List.of("90001010000"), ids("/localidad?departamento_codigo=77"));
    }
}
