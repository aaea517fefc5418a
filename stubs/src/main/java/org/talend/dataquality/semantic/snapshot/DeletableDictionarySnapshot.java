// Stand-in for the data-quality library's deletable dictionary snapshot, which no registry serves: a
// snapshot opened from a folder on disk, whose delete() removes that folder.
package org.talend.dataquality.semantic.snapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

import org.talend.dataquality.semantic.model.DQCategory;

public class DeletableDictionarySnapshot extends DictionarySnapshot {

    private final Path folder;

    public DeletableDictionarySnapshot(Path folder, Collection<DQCategory> categories) {
        super(categories);
        this.folder = folder;
    }

    /** The categories are held in memory, so the snapshot can be handed out as it is. */
    public DeletableDictionarySnapshot bind() {
        return this;
    }

    /** Deletes the snapshot's folder and everything in it; nothing happens when there is none. */
    public void delete() {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
