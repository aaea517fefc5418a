/*
 * Builds the map executor configuration from classpath resources in a map's folder. The inputs are
 * input and output IO settings, the next-map setting, the XQuery source text, an optional JSON run
 * configuration, and an iso-map flag. Constructors chain from a project and relative path, to a
 * folder resource path, to the loaders, to the constructor that stores the values. IOExceptions
 * from the XQuery and run-config loaders are rethrown as ExecutorConfigException, which needs no
 * throws clause.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.InputStream;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.config.XQueryRunConfig;
import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.MapLocation;

public class MapExecutorConfig extends MapExecutorConfigBase {

    private final String _xquery;

    private final XQueryRunConfig _xqueryRunConfig;

    private boolean _isoMap;

    /**
     * Resource names looked up inside the map folder through getConfigResourcePath.
     */
    public static final String XQUERY_SOURCE = "transform.xquery";

    public static final String XQUERY_RUN_CONFIG = "xqueryrunconfig.json";

    public static final String ISO_MAP_FILE = "isomap";

    public MapExecutorConfig(ClassLoader cl, String projectName, String relativeMapPath) {
        // The MapLocation's resource path serves as the folder that every resource is read from.
        this(cl, new MapLocation(projectName, relativeMapPath).getResourcePath());
    }

    public MapExecutorConfig(ClassLoader cl, String folderName) {
        // Each piece is loaded eagerly here, so any loader failure aborts construction.
        this(getIOProps(cl, folderName, true), getIOProps(cl, folderName, false), getXQuery(cl, folderName),
                getNextMapConfig(cl, folderName), getXQueryRunConfig(cl, folderName), isIsoMap(cl, folderName));
    }

    public MapExecutorConfig(IOConfig inProps, IOConfig outProps, String xquery, NextMapConfig nextMapConfig,
            XQueryRunConfig xqueryRunConfig, boolean isoMap) {
        super(inProps, outProps, nextMapConfig);
        _xquery = xquery;
        _xqueryRunConfig = xqueryRunConfig;
        _isoMap = isoMap;
    }


    private static String getXQuery(ClassLoader cl, String folderName) {
        try {
            String configFileName = getConfigResourcePath(folderName, XQUERY_SOURCE);
            // The XQuery text is read as UTF-8.
            return ClassPathUtils.getAsString(cl, configFileName, "UTF-8");
        } catch (IOException e) {
            throw new ExecutorConfigException(e);
        }
    }

    public String getXquery() {
        return _xquery;
    }
    
    public XQueryRunConfig getXqueryRunConfig() {
        return _xqueryRunConfig;
    }

    private static boolean isIsoMap(ClassLoader cl, String folderName) {
        String configFileName = getConfigResourcePath(folderName, ISO_MAP_FILE);
        // Only whether the marker resource exists matters; its content is never read.
        return ClassPathUtils.resourceExists(cl, configFileName);
    }

    public boolean isIsoMap() {
        return _isoMap;
    }

    private static XQueryRunConfig getXQueryRunConfig(ClassLoader cl, String folderName) {
        try {
            String configFileName = getConfigResourcePath(folderName, XQUERY_RUN_CONFIG);
            InputStream is = cl.getResourceAsStream(configFileName);
            // The run configuration is optional: a missing resource yields null rather than an
            // error.
            if (is == null) {
                return null;
            }
            return XQueryRunConfig.deserialize(is);
        } catch (IOException e) {
            throw new ExecutorConfigException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Map executor configuration\n");
        sb.append(super.toString());
        sb.append("\n");
        sb.append("XQuery source code\n");
        sb.append("--------------------------------\n");
        sb.append(_xquery);
        sb.append("--------------------------------\n");
        // The next-map section is printed only when a next map is configured.
        if (getNextMapConfig() != null) {
            sb.append("\n");
            sb.append("New map\n");
            sb.append("--------------------------------\n");
            sb.append(this.getNextMapConfig());
            sb.append("--------------------------------\n");
        }
        return sb.toString();
    }
}
