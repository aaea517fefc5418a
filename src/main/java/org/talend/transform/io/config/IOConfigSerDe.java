package org.talend.transform.io.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.org.json.JSONObject;

/**
 * Reads the JSON text of a configuration (UTF-8) from a class path resource or a file.
 */
public final class IOConfigSerDe {

    private IOConfigSerDe() {
    }

    /**
     * A missing resource throws FileNotFoundException.
     */
    public static JSONObject deserialize(ClassLoader cl, String resourceName) throws IOException {
        return new JSONObject(ClassPathUtils.getAsString(cl, resourceName, "UTF-8"));
    }

    public static JSONObject deserialize(File file) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
