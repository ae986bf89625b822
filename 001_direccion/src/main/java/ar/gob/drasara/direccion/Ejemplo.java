/*
 * Runs a scripted walk over the address service through the client repository classes, after
 * joining a Hazelcast-backed Vert.x cluster. Each step is a deferred call kept in insertion order
 * and run one after another on a single future chain, so every step starts only when the previous
 * one has succeeded. The steps create a country, a province, a department, a municipality and a
 * locality that refer to each other by id, query each of them, and then delete them children
 * first. Each result is printed as JSON, and the Vert.x instance is closed at the end whether the
 * chain succeeded or failed.
 */
package ar.gob.drasara.direccion;

import ar.gob.drasara.direccion.departamento.Departamento;
import ar.gob.drasara.direccion.departamento.DepartamentoRepo;
import ar.gob.drasara.direccion.departamento.DepartamentoSearch;
import ar.gob.drasara.direccion.localidad.Localidad;
import ar.gob.drasara.direccion.localidad.LocalidadRepo;
import ar.gob.drasara.direccion.localidad.LocalidadSearch;
import ar.gob.drasara.direccion.municipio.Municipio;
import ar.gob.drasara.direccion.municipio.MunicipioRepo;
import ar.gob.drasara.direccion.pais.Pais;
import ar.gob.drasara.direccion.pais.PaisRepo;
import ar.gob.drasara.direccion.provincia.Provincia;
import ar.gob.drasara.direccion.provincia.ProvinciaRepo;
import ar.gob.drasara.direccion.provincia.ProvinciaSearch;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.Json;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Ejemplo de uso de la librería: se une al cluster (cluster.yaml) y, con el secret de un cliente
 * (primer argumento, por defecto test), crea, busca y elimina un registro de cada entidad en el
 * servicio de direcciones, que debe estar corriendo. Muestra cada respuesta.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        String secret = args.length > 0 ? args[0] : "test";
        // The cluster settings come from cluster.yaml, resolved against the working directory, and
        // the repositories below are built on this clustered instance.
        VertxOptions options = new VertxOptions()
                .setClusterManager(new HazelcastClusterManager(new FileSystemYamlConfig("cluster.yaml")));
        // If joining the cluster fails, the outer onFailure only prints the message, and no step
        // runs.
        Vertx.clusteredVertx(options).onSuccess(vertx -> {
            PaisRepo paises = new PaisRepo(secret, vertx);
            ProvinciaRepo provincias = new ProvinciaRepo(secret, vertx);
            DepartamentoRepo departamentos = new DepartamentoRepo(secret, vertx);
            MunicipioRepo municipios = new MunicipioRepo(secret, vertx);
            LocalidadRepo localidades = new LocalidadRepo(secret, vertx);
            // Province id "99" links the department and the municipality to the province created
            // in the provincia.create step, so that step has to run before theirs.
            Departamento departamento = new Departamento().setId("99001").setNombre("Departamento Ejemplo");
            departamento.setProvincia_id("99");
            Municipio municipio = new Municipio().setId("990001").setNombre("Municipio Ejemplo");
            municipio.setProvincia_id("99");

            // A LinkedHashMap keeps insertion order, and that order is the execution order:
            // parents are created before children and deleted after them. The values are Suppliers
            // so no request is sent while the map is being filled; building the futures directly
            // would fire every call at once.
            Map<String, Supplier<Future<?>>> pasos = new LinkedHashMap<>();
            pasos.put("pais.create", () -> paises.create(new Pais().setId("990").setNombre("País Ejemplo")));
            pasos.put("pais.findId", () -> paises.findId("990"));
            pasos.put("pais.search", () -> paises.search("ejemplo"));
            pasos.put("provincia.create", () -> provincias.create(new Provincia().setId("99").setPais_id("990").setNombre("Provincia Ejemplo")));
            pasos.put("provincia.findNombre", () -> provincias.findNombre("Provincia Ejemplo"));
            pasos.put("provincia.search", () -> provincias.search(new ProvinciaSearch().setSearch("ejemplo").setPais_id("990")));
            pasos.put("departamento.create", () -> departamentos.create(departamento));
            pasos.put("departamento.findId", () -> departamentos.findId("99001"));
            pasos.put("departamento.search", () -> departamentos.search(new DepartamentoSearch().setSearch("ejemplo").setProvinciaId("99")));
            pasos.put("municipio.create", () -> municipios.create(municipio));
            pasos.put("municipio.findId", () -> municipios.findId("990001"));
            pasos.put("municipio.search", () -> municipios.search("ejemplo", "99"));
            // The locality points at province 99, department 99001 and municipality 990001, so
            // those three create steps must already have run.
            pasos.put("localidad.create", () -> localidades.create(new Localidad().setId("99001010000").setNombre("Localidad Ejemplo")
                    .setProvinciaId("99").setDepartamentoId("99001").setMunicipioId("990001").setCodigoPostal("9999")));
            pasos.put("localidad.findCodigoPostal", () -> localidades.findCodigoPostal("9999"));
            pasos.put("localidad.search", () -> localidades.search(new LocalidadSearch().setSearch("ejemplo").setProvinciaId("99")));
            // The deletes go in the reverse of the creates: locality, municipality, department,
            // province, country.
            pasos.put("localidad.delete", () -> localidades.delete("99001010000"));
            pasos.put("municipio.delete", () -> municipios.delete("990001"));
            pasos.put("departamento.delete", () -> departamentos.delete("99001"));
            pasos.put("provincia.delete", () -> provincias.delete("99"));
            pasos.put("pais.delete", () -> paises.delete("990"));

            // The chain starts from an already succeeded future, so the first compose runs the
            // first step at once.
            Future<?> cadena = Future.succeededFuture();
            for (Map.Entry<String, Supplier<Future<?>>> paso : pasos.entrySet()) {
                // compose runs the next step only if the chain so far succeeded. After a failure
                // every later step is skipped, including the deletes, so records created earlier
                // stay in place.
                cadena = cadena.compose(v -> paso.getValue().get()
                        .onSuccess(res -> System.out.println(paso.getKey() + ": " + Json.encode(res))));
            }
            // onComplete fires on success and on failure alike, so Vert.x is closed in both cases
            // and the process can exit.
            cadena.onFailure(th -> System.out.println("Error: " + th.getMessage()))
                    .onComplete(v -> vertx.close());
        }).onFailure(th -> System.out.println(th.getMessage()));
    }
}
