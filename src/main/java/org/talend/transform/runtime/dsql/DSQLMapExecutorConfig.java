/*
 * Map executor config that adds the DSQL script text to the base in/out configs. The script is
 * either read as UTF-8 from the "transform.dsql" resource under the map's config path through a
 * class loader, or passed in directly.
 */
package org.talend.transform.runtime.dsql;

import java.io.IOException;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.MapLocation;

/**
 * Container for the map config and its DSQL script
 * 
 *
 */
public class DSQLMapExecutorConfig extends MapExecutorConfigBase {
    /**
     * Resource name of the script, resolved against the map path by getConfigResourcePath.
     */
    public final static String DSQL_SOURCE = "transform.dsql" ;

    private final String _dsql ;

    public DSQLMapExecutorConfig(ClassLoader cl, String etlPath) {
        super(cl, etlPath);
        // The base is initialised first, then the script is read from the same etlPath; a read
        // failure becomes an ExecutorConfigException.
        _dsql = getDSQL(cl, etlPath) ;
    }

    public DSQLMapExecutorConfig(ClassLoader cl, String projectName, String mapPath) {
        // Turns the project and map path into the map's resource path before loading.
        this(cl, new MapLocation(projectName, mapPath).getResourcePath());
    }

    public DSQLMapExecutorConfig(IOConfig in, IOConfig out, NextMapConfig nextMapConfig, String dsql) {
        super(in, out, nextMapConfig);
        _dsql = dsql;
    }

    private static String getDSQL(ClassLoader cl, String etlPath) {
        try {
            return ClassPathUtils.getAsString(cl, getConfigResourcePath(etlPath, DSQL_SOURCE), "UTF-8");
        } catch (IOException e) {
            throw new ExecutorConfigException(e);
        }
    }

    public String getDSQL() {
        return _dsql;
    }

}
