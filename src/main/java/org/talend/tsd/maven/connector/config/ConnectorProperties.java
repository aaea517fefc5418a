/*
 * Holds the connector settings: a base temporary folder (default /tmp/tsd), the "repo" folder path
 * derived from it, and a flag that chooses how downloaded jars are staged.
 */
package org.talend.tsd.maven.connector.config;

import java.io.File;

import javax.annotation.Nonnull;

public class ConnectorProperties {

    private String temporaryFolder = "/tmp/tsd";

    /**
     * ArtifactService.getAndExtract reads this on each call: true uses a fixed "m2" folder, false
     * uses a new random folder.
     */
    public boolean useFolderAsM2 = false;

    public ConnectorProperties() {}

    public ConnectorProperties(@Nonnull final String temporaryFolder) {
        this.temporaryFolder = temporaryFolder;
    }

    public String getTemporaryRepoFolder() {
        // Example: with the default folder on Unix this gives /tmp/tsd/repo.
        return temporaryFolder + File.separator + "repo";
    }

    public String getTemporaryFolder() {
        return temporaryFolder;
    }

    public void setTemporaryFolder(String temporaryFolder) {
        this.temporaryFolder = temporaryFolder;
    }

    @Override
    public String toString() {
        return "ConnectorProperties{" + "temporaryFolder='" + temporaryFolder + '\'' +
                '}';
    }
}
