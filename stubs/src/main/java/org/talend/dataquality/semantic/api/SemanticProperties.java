// Stand-in for the data-quality library's semantic settings, which no registry serves: only the folder
// under which dictionary snapshots are opened.
package org.talend.dataquality.semantic.api;

public class SemanticProperties {

    private final String indexFolder;

    public SemanticProperties(String indexFolder) {
        this.indexFolder = indexFolder;
    }

    public String getIndexFolder() {
        return indexFolder;
    }
}
