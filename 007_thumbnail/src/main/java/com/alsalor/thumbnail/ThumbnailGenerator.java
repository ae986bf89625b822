/*
 * Event-bus service on the "thumbnail.generator" address. Each JSON message is either a ping,
 * answered with a pong, or a thumbnail request mapped onto ThumbnailDTO and passed to
 * FileUtils.generateThumbNail. The reply carries the generated flag and echoes the original
 * request body. When an IOException is thrown, the reply also includes the error message.
 */
package com.alsalor.thumbnail;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ThumbnailGenerator extends AbstractVerticle implements Handler<Message<JsonObject>> {
	protected static final Logger logger = LoggerFactory.getLogger(ThumbnailGenerator.class);

	protected EventBus eb;

	public void start() {
		eb = vertx.eventBus();

		final String address = "thumbnail.generator";

		logger.info("Starting thumbnail generator - address : " + address);

		// start must run before any message arrives, since this object is registered as the
		// consumer's handler.
		vertx.eventBus().consumer(address, this);
	}

	@Override
	public void handle(Message<JsonObject> e) {

		JsonObject body = e.body();
		if (body.containsKey("ping")) {
			e.reply(new JsonObject().put("pong", ";D"));
			return;
		}

		ThumbnailDTO dto = body.mapTo(ThumbnailDTO.class);
		try {
			boolean generated = FileUtils.generateThumbNail(dto);

			// Printed after generation so the type shown includes any type detected and stored on
			// the DTO.
			System.out.println(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ": " + dto.getSrc()
					+ "\ttype:" + dto.getContentType());

			e.reply(new JsonObject().put("generated", generated).put("request", body));
		} catch (IOException ex) {
			// String.valueOf turns a null exception message into the text "null".
			e.reply(new JsonObject().put("generated", false).put("error", String.valueOf(ex.getMessage()))
					.put("request", body));
		}
	}
}
