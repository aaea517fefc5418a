// Stand-in for the data-quality library's category registry, which no registry serves: it reads the
// built-in categories from the classpath file shared-categories.json beside this class.
package org.talend.dataquality.semantic.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.SharedDictionary;

public class CategoryRegistryManager {

    static final String SHARED_CATEGORIES = "shared-categories.json";

    private SharedDictionary sharedDictionary;

    /** The built-in categories do not depend on the settings. */
    public CategoryRegistryManager(SemanticProperties properties) {
    }

    /** Read once, on first use. */
    public synchronized SharedDictionary getSharedDictionary() {
        if (sharedDictionary == null) {
            try (InputStream in = CategoryRegistryManager.class.getResourceAsStream(SHARED_CATEGORIES)) {
                DQCategory[] categories = new ObjectMapper().readValue(in, DQCategory[].class);
                sharedDictionary = new SharedDictionary(Arrays.asList(categories));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the built-in categories", e);
            }
        }
        return sharedDictionary;
    }
}
