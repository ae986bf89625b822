/*
 * Serves PostgreSQL dump requests sent to the event-bus address "backup.postgres" by running
 * pg_dump and rotating older dump files in the target directory. start registers the verticle as
 * the consumer of that address, so every message reaches handle. handle answers a ping, turns mode
 * "all" into two requests to its own address (structure first, then data), and for a single mode
 * runs pg_dump, renumbers and prunes older files of that kind, and replies with the database name.
 * Failures come back as a normal reply carrying "generated": false and an "error" text, not as a
 * failed message.
 */
package com.alsalor.backup;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

public class Backup extends AbstractVerticle implements Handler<Message<JsonObject>> {

    protected static final Logger logger = LoggerFactory.getLogger(Backup.class);

    protected EventBus eb;

    @Override
    public void start() {
        eb = vertx.eventBus();

        String address = "backup.postgres";
        logger.info("Starting backup.postgres - address : " + address);

        // When deployed from Main on a clustered Vert.x, this address can be reached from other
        // cluster nodes.
        vertx.eventBus().consumer(address, this);
    }

    @Override
    public void handle(Message<JsonObject> e) {
        JsonObject json = e.body();

        // A message with a "ping" key is only a liveness check and starts no dump.
        if (json.containsKey("ping")) {
            e.reply(new JsonObject().put("pong", ";D"));
        } else {

            try {

                String mode = json.getString("mode", "all");

                // Copies are sent so that json keeps its own mode and its "db" value for the final
                // reply. The data step is requested only after the structure step has come back
                // without an error.
                if (mode.equals("all")) {

                    JsonObject copy = json.copy();
                    copy = copy.put("mode", "structure");

                    vertx.eventBus().<JsonObject>request("backup.postgres", copy, (result) -> {
                        JsonObject errorStructure = error(result);

                        if (errorStructure == null) {
                            JsonObject c = json.copy();
                            c = c.put("mode", "data");

                            vertx.eventBus().<JsonObject>request("backup.postgres", c, (reply) -> {
                                JsonObject errorData = error(reply);
                                // A data failure is passed on as is; on success the caller gets
                                // the same shape a single-mode reply has.
                                e.reply(errorData == null ? new JsonObject().put("generated", json.getString("db")) : errorData);
                            });
                        } else {
                            e.reply(errorStructure);
                        }
                    });
                } else if (mode.equals("structure") || mode.equals("data")) {
                    String path = json.getString("path");

                    // path is concatenated as given, so it must end with a separator. For example,
                    // "/bk/" with mode "data" gives "/bk/daily_x_data.sql".
                    String file = path.concat("daily_x").concat("_" + mode).concat(".sql");

                    List<String> commands = new LinkedList<>();

                    commands.add("pg_dump");
                    commands.add("-Fp");

                    commands.add("-p");
                    commands.add(json.getString("port", "5432"));

                    commands.add("-h");
                    commands.add(json.getString("host", "localhost"));

                    commands.add("-f");
                    commands.add(file);

                    commands.add("-U");
                    commands.add(json.getString("user", "postgres"));

                    commands.add("-d");
                    commands.add(json.getString("db"));

                    // -s dumps only the schema and -a dumps only the rows. Each entry in
                    // excludeSchemas adds its own -N pair, so several schemas can be skipped.
                    if (mode.equals("data") == false) {
                        commands.add("-s");
                    } else {
                        commands.add("-a");

                        if (json.containsKey("excludeSchemas")) {

                            json.getJsonArray("excludeSchemas").forEach((es) -> {

                                commands.add("-N");
                                commands.add((String) es);

                            });

                        }
                    }

                    ProcessBuilder pb = new ProcessBuilder(commands);

                    // pg_dump reads the password from this variable, so no password prompt blocks
                    // the process.
                    pb.environment().put("PGPASSWORD", json.getString("pass"));
                    pb.redirectErrorStream(true);

                    System.out.print(pb.toString());

                    Process p = pb.start();

                    // stderr is merged into stdout, so this text also holds pg_dump's error
                    // messages. The output is read fully before waitFor, so a full pipe cannot
                    // stall the child.
                    String salida = new String(p.getInputStream().readAllBytes());
                    if (p.waitFor() != 0) {
                        throw new Exception(salida);
                    }

                    // This is how many dumps of each kind survive the pruning below.
                    Integer fileCantMax = json.getInteger("fileCantMax", 2);

                    if (mode.equals("data")) {

                        //Solo el ultimo es "x"
                        Files.find(Paths.get(path), Integer.MAX_VALUE, (filePath, fileAttr) -> filePath.getFileName().toString().contains("data")).sorted((f1, f2) -> Long.compare(f1.toFile().lastModified(), f2.toFile().lastModified()))
                                .forEach((f) -> {
                                    // Characters 6 up to the last "_" hold the slot:
                                    // "daily_x_data.sql" gives "x" and becomes daily_0, and
                                    // "daily_0_data.sql" becomes daily_1. Files are handled oldest
                                    // first, so when older dumps carry higher numbers, each one
                                    // moves up before a newer file is renamed onto its old name.
                                    String name = f.getFileName().toString();
                                    Integer number = 0;
                                    String n = name.substring(6, name.lastIndexOf("_"));
                                    if (n.equals("x") == false) {
                                        number = Integer.valueOf(n);
                                        number += 1;
                                    }

                                    f.toFile().renameTo(new File(f.toFile().getParentFile().getPath() + "/daily_" + number + "_data.sql"));
                                });

                        // keep only the newest fileCantMax dumps
                        Files.find(Paths.get(path), Integer.MAX_VALUE, (filePath, fileAttr) -> filePath.getFileName().toString().contains("data")).sorted((f1, f2) -> Long.compare(f2.toFile().lastModified(), f1.toFile().lastModified()))
                                .skip(fileCantMax)
                                .forEach((f) -> {
                                    // The walk covers every depth under path and matches any file
                                    // name containing "data". With the default of 2, the two
                                    // newest files stay and all older ones are deleted.
                                    f.toFile().delete();
                                });

                    } else {

                        // This branch repeats the renumbering and pruning of the data branch, but
                        // for file names containing "structure".
                        Files.find(Paths.get(path), Integer.MAX_VALUE, (filePath, fileAttr) -> filePath.getFileName().toString().contains("structure")).sorted((f1, f2) -> Long.compare(f1.toFile().lastModified(), f2.toFile().lastModified()))
                                .forEach((f) -> {
                                    String name = f.getFileName().toString();
                                    Integer number = 0;
                                    String n = name.substring(6, name.lastIndexOf("_"));
                                    if (n.equals("x") == false) {
                                        number = Integer.valueOf(n);
                                        number += 1;
                                    }

                                    f.toFile().renameTo(new File(f.toFile().getParentFile().getPath() + "/daily_" + number + "_structure.sql"));
                                });

                        Files.find(Paths.get(path), Integer.MAX_VALUE, (filePath, fileAttr) -> filePath.getFileName().toString().contains("structure")).sorted((f1, f2) -> Long.compare(f2.toFile().lastModified(), f1.toFile().lastModified()))
                                .skip(fileCantMax)
                                .forEach((f) -> {
                                    f.toFile().delete();
                                });
                    }

                    e.reply(new JsonObject().put("generated", json.getString("db")));

                } else {
                    throw new Exception("mode incorrecto");
                }

            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null", so the error
                // field is always present.
                e.reply(new JsonObject().put("generated", false).put("error", String.valueOf(ex.getMessage())));
            }

        }
    }

    /**
     * @return la respuesta de error de un paso de mode all, o null cuando el paso generó su dump
     */
    private JsonObject error(AsyncResult<Message<JsonObject>> res) {
        // A transport failure, such as a timeout, is wrapped in the same error shape handle sends.
        // A reply whose body has an "error" key is returned unchanged.
        if (res.failed()) {
            return new JsonObject().put("generated", false).put("error", String.valueOf(res.cause().getMessage()));
        }
        return res.result().body().containsKey("error") ? res.result().body() : null;
    }
}
