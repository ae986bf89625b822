/*
 * Starts a clustered Vert.x whose Hazelcast cluster manager is configured from "cluster.yaml" in
 * the working directory, then deploys one Backup verticle. If the cluster cannot start, the cause
 * is printed and nothing is deployed.
 */
package com.alsalor.backup;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {

    public static void main(String[] args) throws FileNotFoundException {

        FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
        ClusterManager mgr = new HazelcastClusterManager(yamlConfig);

        VertxOptions options = new VertxOptions().setClusterManager(mgr);

        // 1000 * 60 * 2 = 120000 ms, so the blocked-thread checker waits two minutes between its
        // checks while a synchronous pg_dump runs inside a handler.
        options.setBlockedThreadCheckInterval(1000 * 60 * 2);

        Vertx.clusteredVertx(options, ar -> {
            if (ar.succeeded()) {
                Vertx vertx = ar.result();
                vertx.deployVerticle(new Backup());
            } else {
                System.out.println(ar.cause());
            }
        });

    }

}
