/*
 * Lazily caches parsed Avro schemas and rep configurations in maps owned by the executor. Keys are
 * the resource id, a colon and the element path, so id "r1" with path "a/b" gives "r1:a/b", and
 * resources never collide. A configuration is built from the schema, which is fetched through the
 * same cache, so each is parsed at most once per key.
 */
package org.talend.transform.runtime.base.executor;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepConfigurationFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.runtime.common.ResourceLocation;

public class ExecutorCacheProvider implements IOConfigCacheProvider {
    private final Map<String, Schema> _schemas;
    private final Map<String, RepConfiguration> _repConfigs;
    private final String _keyPrefix;

    public ExecutorCacheProvider(ResourceLocation resourceLocation, Map<String, Schema> schemas
            , Map<String, RepConfiguration> repConfigs) {
        _keyPrefix = new StringBuilder().append(resourceLocation.getId()).append(":").toString();
        _schemas = schemas;
        _repConfigs = repConfigs;
    }

    @Override
    public Schema getSchemaFromConfig(String path, ElementIOConfig elemIOConfig) {
        // Parsing happens only on the first request for a key; later calls return the stored
        // schema even if the config passed in differs.
        return _schemas.computeIfAbsent(getKey(path)
                , (k) -> new Schema.Parser().parse(elemIOConfig.getSchemaAsString()));
    }

    @Override
    public RepConfiguration getConfiguration(String elemPath, ElementIOConfig elemIOConfig) {
        return _repConfigs.computeIfAbsent(getKey(elemPath)
                , (s) -> getConfigurationFunction(elemPath, elemIOConfig));
    }

    /**
     * The factory is chosen from the element config and loaded with this class's loader.
     */
    private RepConfiguration getConfigurationFunction(String path, ElementIOConfig elemIOConfig) {
        Schema schema = getSchemaFromConfig(path, elemIOConfig);
        RepConfigurationFactory factory = IOConfigUtils.getRepConfigurationFactory(elemIOConfig
                , this.getClass().getClassLoader());
        return factory.getConfiguration(elemIOConfig, schema);
    }

    private String getKey(String path) {
        return new StringBuilder().append(_keyPrefix).append(path).toString();
    }
}
