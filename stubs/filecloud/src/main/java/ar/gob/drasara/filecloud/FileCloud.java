package ar.gob.drasara.filecloud;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;

import java.io.File;

/**
 * Stand-in for the file-cloud client, which no registry serves. Each secret's files live in the
 * folder {filecloud.dir}/{secret} of this machine (system property filecloud.dir, default
 * ~/.filecloud).
 */
public class FileCloud {

    private final Vertx vertx;
    private final File folder;

    public FileCloud(String secret, Vertx vertx) {
        this.vertx = vertx;
        this.folder = new File(System.getProperty("filecloud.dir", System.getProperty("user.home") + "/.filecloud"), secret);
    }

    public Future<Boolean> exist(String name) {
        return vertx.fileSystem().exists(path(name));
    }

    public Future<Void> write(byte[] data, String name) {
        return vertx.fileSystem().mkdirs(folder.getPath())
                .compose(v -> vertx.fileSystem().writeFile(path(name), Buffer.buffer(data)));
    }

    public Future<Buffer> readAsBuffer(String name) {
        return vertx.fileSystem().readFile(path(name));
    }

    /**
     * Calls handler each time the file is created or changes; it is checked once a second.
     */
    public void watch(String name, Handler<Void> handler) {
        File file = new File(path(name));
        long[] seen = {file.lastModified()};
        vertx.setPeriodic(1000, id -> {
            long modified = file.lastModified();
            if (modified != seen[0]) {
                seen[0] = modified;
                if (modified != 0) {
                    handler.handle(null);
                }
            }
        });
    }

    private String path(String name) {
        return new File(folder, name).getPath();
    }
}
