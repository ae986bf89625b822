/*
 * Starts a clustered Vert.x instance whose Hazelcast cluster manager is configured from
 * cluster.yaml in the working directory. Once clustering succeeds, it deploys one Liquibase
 * verticle; otherwise it prints the failure cause.
 */
package com.alsalor.liquibase;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {

	public static void main(String[] args) throws FileNotFoundException {
		// A missing file raises FileNotFoundException, which main rethrows.
		FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");

		ClusterManager mgr = new HazelcastClusterManager(yamlConfig);

		VertxOptions options = new VertxOptions().setClusterManager(mgr);
		// 5 * 60000 ms is 300000 ms, the interval between blocked-thread checks.
		options.setBlockedThreadCheckInterval(5 * 60000); // 5min

		Vertx.clusteredVertx(options, res -> {
			if (res.succeeded()) {
				Vertx vertx = res.result();
				vertx.deployVerticle(new Liquibase());
			} else {
				System.out.println(res.cause());
			}
		});
	}
}
