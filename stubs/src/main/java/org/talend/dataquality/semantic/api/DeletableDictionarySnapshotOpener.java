// Stand-in for the data-quality library's snapshot opener, which no registry serves. A snapshot holds
// the shared categories, then those of the file categories.json in the given folder under the index
// folder (the content of a downloaded semantic bundle), which replace shared ones of the same name.
package org.talend.dataquality.semantic.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.dataquality.semantic.snapshot.SharedDictionary;

public class DeletableDictionarySnapshotOpener {

    static final String CATEGORIES_FILE = "categories.json";

    private final SemanticProperties properties;

    private final SharedDictionary sharedDictionary;

    public DeletableDictionarySnapshotOpener(SemanticProperties properties, SharedDictionary sharedDictionary) {
        this.properties = properties;
        this.sharedDictionary = sharedDictionary;
    }

    /**
     * @param folderName a folder relative to the index folder; it may not exist (default dictionary)
     */
    public DeletableDictionarySnapshot openDeletableDictionarySnapshot(String folderName) {
        final Path folder = Paths.get(properties.getIndexFolder(), folderName);
        final List<DQCategory> categories = new ArrayList<>(sharedDictionary.getCategories());
        final Path custom = folder.resolve(CATEGORIES_FILE);
        if (Files.exists(custom)) {
            try {
                categories.addAll(Arrays.asList(new ObjectMapper().readValue(custom.toFile(), DQCategory[].class)));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + custom, e);
            }
        }
        return new DeletableDictionarySnapshot(folder, categories);
    }
}
