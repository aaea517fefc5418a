package org.talend.transform.io.config;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;

/**
 * Gives the parsed schema and the representation configuration of an element configuration,
 * keyed by the element path ("in$/..." or "out$/..."), so implementations can cache them.
 */
public interface IOConfigCacheProvider {

    Schema getSchemaFromConfig(String path, ElementIOConfig elemIOConfig);

    RepConfiguration getConfiguration(String path, ElementIOConfig elemIOConfig);
}
