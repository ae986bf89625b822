/*
 * Starts a clustered Vert.x instance whose Hazelcast cluster manager is configured from
 * cluster.yaml in the working directory. Once clustering succeeds it deploys one VelocityVerticle.
 * Errors are only printed to standard output.
 */
package com.alsalor.template;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Main {

    public static void main(String[] args) {

        try {

            FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
            ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
            VertxOptions options = new VertxOptions().setClusterManager(mgr);
            // Blocked-thread checks run every 120000 ms, which is two minutes.
            options.setBlockedThreadCheckInterval(1000 * 60 * 2);
            Vertx.clusteredVertx(options, res -> {
                if (res.succeeded()) {
                    Vertx vertx = res.result();
                    vertx.deployVerticle(new VelocityVerticle());
                } else {
                    System.out.println(res.cause());
                }
            });

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }
}
