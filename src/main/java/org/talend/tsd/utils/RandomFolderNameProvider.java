package org.talend.tsd.utils;

import java.nio.file.Paths;
import java.util.UUID;

/**
 * Gives unique folder names, so that concurrent downloads never share a folder.
 */
public class RandomFolderNameProvider {

    public String newName() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param parent the folder in which the new one is placed
     * @return a temporary folder with a new name under parent
     */
    public TemporaryFolder newOne(String parent) {
        return new TemporaryFolder(Paths.get(parent, newName()));
    }
}
