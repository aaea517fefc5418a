// Stand-in for the data-quality library's dictionary snapshot, which no registry serves: a fixed set
// of semantic categories, looked up by name.
package org.talend.dataquality.semantic.snapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.dataquality.semantic.model.DQCategory;

public class DictionarySnapshot {

    private final Map<String, DQCategory> metadata = new LinkedHashMap<>();

    /** A later category replaces an earlier one of the same name. */
    public DictionarySnapshot(Collection<DQCategory> categories) {
        categories.forEach(category -> metadata.put(category.getName(), category));
    }

    /** The categories of this snapshot by name. */
    public Map<String, DQCategory> getMetadata() {
        return Collections.unmodifiableMap(metadata);
    }

    /** The category of that name, or null. */
    public DQCategory getCategoryMetadataByName(String name) {
        return metadata.get(name);
    }

    /** The category of that name, or null. */
    public DQCategory getDQCategoryByName(String name) {
        return metadata.get(name);
    }
}
