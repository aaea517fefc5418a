/*
 * Loads class path resources through a given class loader, either reading a whole resource into a
 * string or only testing whether it is present.
 */
package org.talend.transform.io.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads class path resources.
 */
public final class ClassPathUtils {

    private ClassPathUtils() {
    }

    /**
     * The whole resource decoded with the given charset. A missing resource throws
     * FileNotFoundException.
     */
    public static String getAsString(ClassLoader cl, String resourceName, String charsetName) throws IOException {
        // getResourceAsStream gives null for a missing resource, so the null check turns that into
        // an exception; try-with-resources closes the stream on both paths.
        try (InputStream is = cl.getResourceAsStream(resourceName)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourceName);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            is.transferTo(bytes);
            return bytes.toString(charsetName);
        }
    }

    public static boolean resourceExists(ClassLoader cl, String resourceName) {
        return cl.getResource(resourceName) != null;
    }
}
