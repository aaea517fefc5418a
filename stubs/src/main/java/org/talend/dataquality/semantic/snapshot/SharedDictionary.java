// Stand-in for the data-quality library's shared dictionary, which no registry serves: the built-in
// categories every snapshot starts from.
package org.talend.dataquality.semantic.snapshot;

import java.util.ArrayList;
import java.util.List;

import org.talend.dataquality.semantic.model.DQCategory;

public class SharedDictionary {

    private final List<DQCategory> categories;

    public SharedDictionary(List<DQCategory> categories) {
        this.categories = new ArrayList<>(categories);
    }

    public List<DQCategory> getCategories() {
        return categories;
    }
}
