package org.talend.tsd.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A working folder that is deleted, with everything in it, when closed. The folder itself is made
 * by whoever first writes into it.
 */
public class TemporaryFolder implements AutoCloseable {

    private final Path path;

    public TemporaryFolder(Path path) {
        this.path = path;
    }

    public Path asPath() {
        return path;
    }

    public Path resolve(String other) {
        return path.resolve(other);
    }

    /**
     * Deletes the folder tree; a folder that was never made is left alone.
     */
    @Override
    public void close() {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete " + path, e);
        }
    }

    @Override
    public String toString() {
        return "TemporaryFolder{" + path + '}';
    }
}
