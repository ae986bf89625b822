/*
 * Starts a separate service with enable_action false and checks that writes are refused with one
 * fixed message while reads still answer, and that no initial country or imported data is loaded.
 */
package ar.gob.drasara.direccion;

import static ar.gob.drasara.direccion.Servicio.SECRET;
import static ar.gob.drasara.direccion.Servicio.error;
import static ar.gob.drasara.direccion.Servicio.esperar;
import static ar.gob.drasara.direccion.Servicio.hasta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.gob.drasara.direccion.localidad.LocalidadRepo;
import ar.gob.drasara.direccion.pais.Pais;
import ar.gob.drasara.direccion.pais.PaisRepo;
import ar.gob.drasara.direccion.provincia.ProvinciaRepo;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnableActionTest {

    static final String DESABILITADAS = "Acciones desabilitadas por el administrador";

    @Test
    void accionesDesabilitadas() throws Exception {
        // The web server is also disabled, so this instance does not take port 18080.
        Vertx vertx = Servicio.iniciar(new JsonObject().put("enable_action", false).put("enable_serverweb", false));
        try {
            // ni el país Argentina ni lo importado se crea
            hasta(() -> new ProvinciaRepo(SECRET, vertx).findAll(), List::isEmpty);
            assertEquals(DESABILITADAS, error(new PaisRepo(SECRET, vertx).create(new Pais().setId("999").setNombre("Testlandia"))));
            assertEquals(DESABILITADAS, error(new ProvinciaRepo(SECRET, vertx).delete("06")));
            assertEquals(DESABILITADAS, error(new LocalidadRepo(SECRET, vertx).delete("06007010000")));
            // Country reads still succeed, but the list is empty because Argentina was not created
            // either.
            assertTrue(esperar(new PaisRepo(SECRET, vertx).findAll()).isEmpty());
        } finally {
            // Closed in finally so a failed assertion does not leave this instance running.
            esperar(vertx.close());
        }
    }
}
