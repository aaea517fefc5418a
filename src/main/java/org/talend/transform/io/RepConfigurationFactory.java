package org.talend.transform.io;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Builds the {@link RepConfiguration} of an element from its configuration and Avro schema.
 */
public interface RepConfigurationFactory {

    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);
}
