/*
 * Holds the input and output IO configurations of an executor, either passed in directly or
 * deserialized from JSON resources under a config folder. getConfigResourcePath resolves the
 * folder, and getIOProps picks inprops.json or outprops.json by its input flag and deserializes
 * that file through the given class loader. Both configurations are fixed at construction and are
 * only exposed through the getters and toString.
 */
package org.talend.transform.runtime.base.executor;

import java.io.IOException;

import org.talend.transform.io.config.IOConfig;

public abstract class ExecutorConfigBase {
    public static final String CONFIG_CHARSET = "UTF-8";
    public static final String CONFIG_FOLDER = "__tdm";
    public static final String IO_CONFIG_SCHEMA_FILE_NAME = "ioconfig.avsc";
    public static final String INPUT_PROPERTIES_CONFIG = "inprops.json";
    public static final String OUTPUT_PROPERTIES_CONFIG = "outprops.json";
    /**
     * Values for the input flag of getIOProps.
     */
    public static final boolean INPUT = true;
    public static final boolean OUTPUT = false;

    private final IOConfig _inConfig;
    private final IOConfig _outConfig;

    /**
     * Reads inprops.json and outprops.json from the resolved config folder through the given class
     * loader.
     */
    public ExecutorConfigBase(ClassLoader cl, String folderName) {
        // Input is read before output, and a failure on either one throws ExecutorConfigException
        // out of the constructor, so no object is built with only one configuration.
        this(getIOProps(cl, folderName, INPUT), getIOProps(cl, folderName, OUTPUT));
    }

    public ExecutorConfigBase(IOConfig inProps, IOConfig outProps) {
        _inConfig = inProps;
        _outConfig = outProps;
    }

    public IOConfig getInConfig() {
        return _inConfig;
    }

    public IOConfig getOutConfig() {
        return _outConfig;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Input Configuration Config:").append('\n');
        sb.append("--------------------------------").append('\n');
        // No newline is added after each configuration's text, so the dashed line follows it
        // directly unless that text ends with one.
        sb.append(_inConfig);
        sb.append("--------------------------------").append('\n');
        sb.append("");
        sb.append("Output Configuration Config:").append('\n');
        sb.append("--------------------------------").append('\n');
        sb.append(_outConfig);
        sb.append("--------------------------------").append('\n');
        return sb.toString();
    }

    /**
     * An IOException is wrapped in the unchecked ExecutorConfigException.
     */
    public static IOConfig getIOProps(ClassLoader cl, String folder, boolean input) {
        try {
            // The input flag picks the file name: with folder "x", false gives
            // "__tdm/x/outprops.json".
            String configFileName = getConfigResourcePath(folder
                    , (input) ? INPUT_PROPERTIES_CONFIG : OUTPUT_PROPERTIES_CONFIG);
            return IOConfig.deserialize(cl, configFileName);
        }catch(IOException ioEx) {
            throw new ExecutorConfigException(ioEx);
        }
    }

    public static String getConfigResourcePath(String folder, String name) {
        StringBuilder sb = new StringBuilder();
        // The folder is resolved first and then joined with '/', so folder "/a" and name "n" give
        // "/a/n" with no "__tdm" prefix.
        sb.append(getConfigResourcePath(folder));
        sb.append('/');
        sb.append(name);
        return sb.toString();
    }

    /**
     * A null or blank folder gives "__tdm", and a folder starting with '/' is used as is. Any
     * other folder is nested under it: "x" gives "__tdm/x", so inprops.json resolves to
     * "__tdm/x/inprops.json".
     */
    public static String getConfigResourcePath(String folder) {
        StringBuilder sb = new StringBuilder();
        if ( (folder == null) || (folder.trim().length() == 0) ) {
            sb.append(CONFIG_FOLDER);
        }
        else if ( folder.charAt(0) == '/' ) {
            sb.append(folder);
        }
        else {
            sb.append(CONFIG_FOLDER);
            sb.append('/');
            sb.append(folder);
        }
        return sb.toString();
    }

}
