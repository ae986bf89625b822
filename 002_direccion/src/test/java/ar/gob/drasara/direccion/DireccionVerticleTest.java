/*
 * Calls the service's event bus operations through the client repository classes, against a single
 * service instance started without a web server and shared by every test. The tests cover
 * authentication by client secret, reloading of setting.json, deployment failure, and create,
 * find, search and delete for each entity. Waits go through Servicio.esperar, and asynchronous
 * effects are polled with Servicio.hasta. Each CRUD test deletes what it creates, but all tests
 * share one database and one setting folder, so a test that changes setting.json has to restore
 * it.
 */
package ar.gob.drasara.direccion;

import static ar.gob.drasara.direccion.Servicio.CLOUD;
import static ar.gob.drasara.direccion.Servicio.SECRET;
import static ar.gob.drasara.direccion.Servicio.error;
import static ar.gob.drasara.direccion.Servicio.esperar;
import static ar.gob.drasara.direccion.Servicio.hasta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.gob.drasara.direccion.departamento.Departamento;
import ar.gob.drasara.direccion.departamento.DepartamentoRepo;
import ar.gob.drasara.direccion.departamento.DepartamentoRepoImpl;
import ar.gob.drasara.direccion.departamento.DepartamentoSearch;
import ar.gob.drasara.direccion.localidad.Localidad;
import ar.gob.drasara.direccion.localidad.LocalidadRepo;
import ar.gob.drasara.direccion.localidad.LocalidadRepoImpl;
import ar.gob.drasara.direccion.localidad.LocalidadSearch;
import ar.gob.drasara.direccion.mappoint.MapPoint;
import ar.gob.drasara.direccion.municipio.Municipio;
import ar.gob.drasara.direccion.municipio.MunicipioRepo;
import ar.gob.drasara.direccion.pais.Pais;
import ar.gob.drasara.direccion.pais.PaisRepo;
import ar.gob.drasara.direccion.provincia.Provincia;
import ar.gob.drasara.direccion.provincia.ProvinciaRepo;
import ar.gob.drasara.direccion.provincia.ProvinciaRepoImpl;
import ar.gob.drasara.direccion.provincia.ProvinciaSearch;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Los trabajos del servicio por el event bus, llamados con las clases cliente de 001_direccion.
 */
class DireccionVerticleTest {

    static Vertx vertx;

    @BeforeAll
    static void iniciar() throws Exception {
        // With enable_serverweb false the service is reached only through the event bus.
        vertx = Servicio.iniciar(new JsonObject().put("enable_serverweb", false));
        // el cliente test del setting por defecto ya es aceptado y existe el país Argentina
        hasta(() -> new PaisRepo(SECRET, vertx).findId("034"), p -> "Argentina".equals(p.getNombre()));
    }

    @AfterAll
    static void cerrar() throws Exception {
        esperar(vertx.close());
    }

    /**
     * Maps each element through the given id getter, so a result can be compared with a plain list
     * of ids.
     */
    static <T> List<String> ids(List<T> lista, Function<T, String> id) {
        return lista.stream().map(id).collect(Collectors.toList());
    }

    @Test
    void inicioYAutenticacion() throws Exception {
        // Servicio deletes the folder first, so this file is the setting the service wrote on
        // start, and its first client must have secret "test".
        JsonObject setting = new JsonObject(Files.readString(new File(CLOUD, "setting.json").toPath()));
        assertEquals("test", setting.getJsonArray("clients").getJsonObject(0).getString("secret"));

        // A raw request to direccion.pais with an action header but no secret still gets a normal
        // reply, whose body carries the message under error.sms.
        Message<JsonObject> sinSecret = esperar(vertx.eventBus().request("direccion.pais", new JsonObject(),
                new DeliveryOptions().addHeader("action", "findAll")));
        assertEquals("No se recibió el secret", sinSecret.body().getJsonObject("error").getString("sms"));
        // Through the repository, a wrong secret instead fails the future with this message.
        assertEquals("secret recibido incorrecto", error(new PaisRepo("otro", vertx).findAll()));

        // al cambiar setting.json se recargan los clientes
        Files.writeString(new File(CLOUD, "setting.json").toPath(), new JsonObject().put("clients",
                new JsonArray().add(new JsonObject().put("client_id", "otro").put("secret", "otro"))).encode());
        // hasta turns failures into null and retries, so l -> true simply waits until the reloaded
        // file accepts secret "otro".
        hasta(() -> new PaisRepo("otro", vertx).findAll(), l -> true);
        assertEquals("secret recibido incorrecto", error(new PaisRepo(SECRET, vertx).findAll()));
        // The original setting is written back and awaited, so later tests can still use SECRET.
        Files.writeString(new File(CLOUD, "setting.json").toPath(), setting.encode());
        hasta(() -> new PaisRepo(SECRET, vertx).findAll(), l -> true);

        // sin el archivo de setting el despliegue falla
        assertEquals("No existe el archivo:" + new File("no-existe.json").getAbsolutePath(), error(vertx.deployVerticle(
                new DireccionVerticle(), new DeploymentOptions().setConfig(new JsonObject().put("settingPath", "no-existe.json")))));
    }

    @Test
    void pais() throws Exception {
        PaisRepo repo = new PaisRepo(SECRET, vertx);
        esperar(repo.create(new Pais().setId("999").setNombre("Testlandia")));
        assertEquals("Testlandia", esperar(repo.findId("999")).getNombre());
        assertEquals("999", esperar(repo.findNombre("Testlandia")).getId());
        // Searching in upper case finds "Testlandia", so the search ignores case.
        assertEquals(List.of("999"), ids(esperar(repo.search("TESTL")), Pais::getId));
        assertTrue(ids(esperar(repo.findAll()), Pais::getId).containsAll(List.of("034", "999")));
        // A different id with an existing name is rejected.
        assertEquals("Ya existe un país denominado Testlandia",
                error(repo.create(new Pais().setId("998").setNombre("Testlandia"))));
        esperar(repo.delete("999"));
        // A deleted id is looked up as null, not as a failure.
        assertNull(esperar(repo.findId("999")));
    }

    @Test
    void provincia() throws Exception {
        ProvinciaRepo repo = new ProvinciaRepo(SECRET, vertx);
        esperar(repo.create(new Provincia().setId("90").setPais_id("034").setNombre("Tierra Test")
                .setCentroide(new MapPoint().setLat(-54.5).setLon(-67.2))));
        Provincia leida = esperar(repo.findId("90"));
        assertEquals("Tierra Test", leida.getNombre());
        assertEquals(-54.5, leida.getCentroide().getLat());
        assertEquals("90", esperar(repo.findNombre("Tierra Test")).getId());
        // "TIÉRRA", with an accent and in upper case, still finds "Tierra Test", so matching
        // ignores both.
        assertEquals(List.of("90"), ids(esperar(repo.search(new ProvinciaSearch().setSearch("TIÉRRA").setPais_id("034"))), Provincia::getId));
        assertTrue(esperar(repo.search(new ProvinciaSearch().setSearch("tierra").setPais_id("999"))).isEmpty());
        // A two-word search with no country filter also finds the province.
        assertEquals(List.of("90"), ids(esperar(repo.search(new ProvinciaSearch().setSearch("tierra test"))), Provincia::getId));
        assertTrue(ids(esperar(repo.findAll()), Provincia::getId).contains("90"));
        assertEquals("Ya existe una provincia denominada Tierra Test",
                error(repo.create(new Provincia().setId("91").setNombre("Tierra Test"))));
        esperar(repo.delete("90"));
        assertNull(esperar(repo.findId("90")));
    }

    @Test
    void departamento() throws Exception {
        DepartamentoRepo repo = new DepartamentoRepo(SECRET, vertx);
        Departamento d = new Departamento().setId("90001").setNombre("Depto Test").setCodigo("01");
        d.setProvincia_id("90");
        esperar(repo.create(d));
        assertEquals("90", esperar(repo.findId("90001")).getProvincia_id());
        assertEquals("90001", esperar(repo.findNombre("Depto Test")).getId());
        assertEquals(List.of("90001"), ids(esperar(repo.search(new DepartamentoSearch().setSearch("depto")
                .setProvinciaId("90").setCodigo("01"))), Departamento::getId));
        // The same text filtered by another province returns nothing.
        assertTrue(esperar(repo.search(new DepartamentoSearch().setSearch("depto").setProvinciaId("06"))).isEmpty());
        assertTrue(ids(esperar(repo.findAll()), Departamento::getId).contains("90001"));
        esperar(repo.delete("90001"));
        assertNull(esperar(repo.findId("90001")));
    }

    @Test
    void municipio() throws Exception {
        MunicipioRepo repo = new MunicipioRepo(SECRET, vertx);
        Municipio m = new Municipio().setId("900001").setNombre("Villa Test");
        m.setProvincia_id("90");
        esperar(repo.create(m));
        assertEquals("Villa Test", esperar(repo.findId("900001")).getNombre());
        assertEquals("900001", esperar(repo.findNombre("Villa Test")).getId());
        assertEquals(List.of("900001"), ids(esperar(repo.search("villa", "90")), Municipio::getId));
        assertTrue(esperar(repo.search("villa", "06")).isEmpty());
        assertTrue(ids(esperar(repo.findAll()), Municipio::getId).contains("900001"));
        esperar(repo.delete("900001"));
        assertNull(esperar(repo.findId("900001")));
    }

    @Test
    void localidad() throws Exception {
        LocalidadRepo repo = new LocalidadRepo(SECRET, vertx);
        esperar(repo.create(new Localidad().setId("90001010000").setNombre("Pueblo Test").setProvinciaId("90")
                .setDepartamentoId("90001").setMunicipioId("900001").setCodigoPostal("9999")));
        assertEquals("Pueblo Test", esperar(repo.findId("90001010000")).getNombre());
        // findNombre for localities also takes a province id, so the same name under province 06
        // yields null.
        assertEquals("90001010000", esperar(repo.findNombre("Pueblo Test", "90")).getId());
        assertNull(esperar(repo.findNombre("Pueblo Test", "06")));
        assertEquals("90001010000", esperar(repo.findCodigoPostal("9999")).getId());
        // All five filters are combined in one search and must still return only the new locality.
        assertEquals(List.of("90001010000"), ids(esperar(repo.search(new LocalidadSearch().setSearch("pueblo")
                .setProvinciaId("90").setDepartamentoId("90001").setMunicipioId("900001").setCodigoPostal("9999"))), Localidad::getId));
        assertTrue(esperar(repo.search(new LocalidadSearch().setSearch("pueblo").setCodigoPostal("6430"))).isEmpty());
        assertTrue(ids(esperar(repo.findAll()), Localidad::getId).contains("90001010000"));
        esperar(repo.delete("90001010000"));
        assertNull(esperar(repo.findId("90001010000")));
    }

    /** initData termina sin archivo a importar, tras importarlo y con la tabla con datos */
    @Test
    void initDataTermina() throws Exception {
        // A separate pool sets search_path to the new schema vacia, so the repositories below
        // start with no tables of their own.
        PgPool pg = PgPool.pool(vertx, new PgConnectOptions().setHost("127.0.0.1").setDatabase("direccion_test")
                .setUser("postgres").setPassword("postgres").addProperty("search_path", "vacia"), new PoolOptions());
        esperar(pg.query("CREATE SCHEMA vacia").execute());
        ProvinciaRepoImpl provincias = new ProvinciaRepoImpl(vertx, pg, null);
        DepartamentoRepoImpl departamentos = new DepartamentoRepoImpl(vertx, pg, null);
        LocalidadRepoImpl localidades = new LocalidadRepoImpl(vertx, pg, null);
        // The tables are created in order: provinces, then departments, then localities.
        esperar(provincias.init().compose(v -> departamentos.init()).compose(v -> localidades.init()));
        // initData must complete even when the file to import does not exist.
        esperar(provincias.initData("no-existe.json"));
        esperar(departamentos.initData("no-existe.json"));
        // With a null path the import itself is expected to run. The loaded rows are polled for
        // because they may appear after the future completes.
        esperar(provincias.initData(null));
        esperar(localidades.initData(null));
        hasta(localidades::findAll, l -> !l.isEmpty());
        // A second run over a table that already has rows must still complete.
        esperar(localidades.initData(null));
        esperar(pg.close());
    }

    @Test
    void importacion() throws Exception {
        LocalidadRepo localidades = new LocalidadRepo(SECRET, vertx);
        // Polls until the imported data holds postal code 6430, then checks the ids and relations
        // stored for that locality.
        Localidad carhue = hasta(() -> localidades.findCodigoPostal("6430"), l -> true);
        assertEquals("06007010000", carhue.getId());
        assertEquals("060007", carhue.getMunicipioId());
        assertEquals("034", carhue.getPaisId());
        // Postal code 6441 must resolve to a different locality in the same department.
        assertEquals("06007020000", hasta(() -> localidades.findCodigoPostal("6441"), l -> true).getId());
        assertEquals("Córdoba", esperar(new ProvinciaRepo(SECRET, vertx).findId("14")).getNombre());
        assertEquals("06", esperar(new DepartamentoRepo(SECRET, vertx).findId("06007")).getProvincia_id());
        assertEquals("06", esperar(new MunicipioRepo(SECRET, vertx).findId("060007")).getProvincia_id());
    }
}
