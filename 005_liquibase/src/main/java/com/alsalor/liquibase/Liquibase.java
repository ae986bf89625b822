/*
 * Runs Liquibase migrations against a PostgreSQL database when asked over the Vert.x event bus.
 * start subscribes this verticle to a fixed address, and handle takes each message body, which
 * holds connection fields under "db" and a changelog path under "file". It opens a JDBC
 * connection, applies the changelog and replies with either a success text or an error object.
 */
package com.alsalor.liquibase;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.FileSystemResourceAccessor;

public class Liquibase extends AbstractVerticle implements Handler<Message<JsonObject>> {

	/**
	 * Passed to update as the contexts argument on every run.
	 */
	private static final String STAGE = "development";

	protected static final Logger logger = LoggerFactory.getLogger(Liquibase.class);

	protected EventBus eb;

	@Override
	public void start() {
		eb = vertx.eventBus();

		String address = "liquibase.postgres.update";

		logger.info("Starting " + address + " - address : " + address);

		// Registers this instance as the consumer, so every message sent to the address reaches
		// handle.
		vertx.eventBus().consumer(address, this);
	}

	@Override
	public void handle(Message<JsonObject> e) {
		JsonObject json = e.body();

		// The key's presence alone triggers the reply; no database work is done.
		if (json.containsKey("ping")) {
			e.reply(new JsonObject().put("pong", ";D"));
			return;
		}

		try {
			JsonObject dbjson = json.getJsonObject("db");

			String file = json.getString("file");

			Class.forName("org.postgresql.Driver");

			String connectionStr = "jdbc:postgresql://" + dbjson.getString("host") + ":" + dbjson.getString("port") + "/" + dbjson.getString("name");

			Connection connection = DriverManager.getConnection(connectionStr, dbjson.getString("user"), dbjson.getString("pass"));

			JdbcConnection jdbcConnection = new JdbcConnection(connection);

			try {
				Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(jdbcConnection);

				// Create Liquibase object
				liquibase.Liquibase liquiBase = new liquibase.Liquibase(file, new FileSystemResourceAccessor(), db);

				liquiBase.update(STAGE);
			} finally {
				// Runs in finally, so the connection is closed even when update throws.
				jdbcConnection.close();
			}

			e.reply(new JsonObject().put("response", "liquibase OK: " + file));
		} catch (Exception ex) {
			logger.error("error", ex);
			// String.valueOf turns a null exception message into the text "null".
			e.reply(new JsonObject().put("liquibase", false).put("error", String.valueOf(ex.getMessage())));
		}
	}
}
