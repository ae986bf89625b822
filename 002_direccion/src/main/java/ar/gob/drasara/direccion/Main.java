/*
 * Boots the clustered Vert.x node. It reads `direccion.json` only to find the Hazelcast YAML file,
 * joins the cluster with that configuration, and then deploys `DireccionVerticle`, which reads its
 * own settings from the same file.
 */
package ar.gob.drasara.direccion;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * The repositories read DireccionVerticle.enable_action, which DireccionVerticle sets from
     * direccion.json.
     */
    public static boolean enable_action = true;
    public static boolean enable_init = true;

    public static void main(String[] args) {
        try {
            File df = new File("direccion.json");
            // The whole file is joined and parsed as one JSON object. If the file is missing or
            // holds invalid JSON, an exception goes to the catch below and nothing is deployed.
            JsonObject setting = new JsonObject(Files.readAllLines(df.toPath()).stream().collect(Collectors.joining("\n")));
            FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig(setting.getString("cluster_file", "cluster.yaml"));
            ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
            VertxOptions options = new VertxOptions().setClusterManager(mgr);
            // 300000 ms means the blocked-thread checker runs only every five minutes.
            options.setBlockedThreadCheckInterval(300000L);
            Vertx.clusteredVertx(options, res -> {
                if (res.succeeded()) {
                    Vertx vertx = res.result();
                    // A failed deploy, including a failed `init` in the verticle, is only printed;
                    // the node stays in the cluster.
                    vertx.deployVerticle(new DireccionVerticle()).onFailure(err -> System.out.println(err.getMessage()));
                } else {
                    System.out.println(res.cause());
                }
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

}
