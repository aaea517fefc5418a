/*
 * Holds input/output settings in a JSON object with fluent setters: a direction, an isoMap flag
 * and a map of element configs keyed by element path. The builder methods return the same
 * instance. Several accessors work on the "top" element, which is the first key in the element
 * map's iteration order. That element gives the root name, the schema (resolved through a cache)
 * and the representation config.
 */
package org.talend.transform.io.config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.org.json.JSONObject;

/**
 * Input/output configuration
 */
public class IOConfig extends IOConfigBase {

    private static final String ELEMENT_IO_CONFIGS = "elementIOConfigs";
    private static final String DIRECTION = "direction";
    private static final String ISO_MAP = "isoMap";

    public IOConfig() {
        super();
    }

    public IOConfig(JSONObject jo) {
        super(jo);
    }

    public Direction getDirection() {
        // Direction.valueOf fails with IllegalArgumentException when no direction is stored,
        // because the empty default string names no constant; getElementDirection checks for this
        // first.
        return Direction.valueOf(optString(DIRECTION));
    }

    public IOConfig setDirection(Direction direction) {
        put(DIRECTION, direction == null ? null : direction.toString());
        return this;
    }

    public boolean isIsoMap() {
        return optBoolean(ISO_MAP);
    }

    public IOConfig setIsoMap(boolean isoMap) {
        put(ISO_MAP, isoMap);
        return this;
    }

    public Map<String, ElementIOConfig> getElementIOConfigs() {
        Map<String, ElementIOConfig> res = new LinkedHashMap<>();
        JSONObject o = optJSONObject(ELEMENT_IO_CONFIGS);
        // Each element config receives a direction from getElementDirection, and the LinkedHashMap
        // keeps the JSON key order, which getTopElementIOConfig depends on.
        o.keySet().forEach(k -> res.put(k, new ElementIOConfig(o.getJSONObject(k), getElementDirection(k))));
        return res;
    }

    /**
     * The stored direction, or without one, OUTPUT for an "out$" element path and INPUT otherwise.
     */
    private Direction getElementDirection(String elemPath) {
        if (!optString(DIRECTION).isEmpty()) {
            return getDirection();
        }
        // With no stored direction, "out$/Order" gives OUTPUT, and "in$/Order" or a path without a
        // prefix gives INPUT.
        return elemPath.startsWith("out$") ? Direction.OUTPUT : Direction.INPUT;
    }

    public IOConfig setElementIOConfigs(Map<String, ElementIOConfig> elementIOConfigs) {
        JSONObject o = new JSONObject();
        // Replaces the whole element map instead of merging it with existing entries.
        elementIOConfigs.forEach((k, v) -> o.put(k, v.getJSONObject()));
        put(ELEMENT_IO_CONFIGS, o);
        return this;
    }

    public static IOConfig newBuilder() {
        return new IOConfig();
    }

    /**
     * newBuilder and build both hand back the same mutable object, so "building" does no copy or
     * validation.
     */
    public IOConfig build() {
        return this;
    }

    public static IOConfig deserialize(ClassLoader cl, String configFileName) throws IOException {
        return new IOConfig(IOConfigSerDe.deserialize(cl, configFileName));
    }

    public static IOConfig deserialize(File file) throws IOException {
        return new IOConfig(IOConfigSerDe.deserialize(file));
    }

    public Map.Entry<String, ElementIOConfig> getTopElementIOConfig() {
        // Throws NoSuchElementException when there are no element configs.
        return getElementIOConfigs().entrySet().stream().findFirst().get();
    }

    public String getRootName() {
        String rootName = getTopElementIOConfig().getKey();
        // Drops the prefix up to the first slash: "in$/Orders" becomes "Orders". "in$" with no
        // slash, or other names, are left unchanged.
        if(rootName.startsWith("in$/") || rootName.startsWith("out$/")){
            rootName = rootName.substring(rootName.indexOf("/") + 1);
        }
        return rootName;
    }

    public Schema getSchema(IOConfigCacheProvider cache) {
        Map.Entry<String, ElementIOConfig> entry = getTopElementIOConfig();
        // The schema is resolved by the cache from the top element's path and config.
        return cache.getSchemaFromConfig(entry.getKey(), entry.getValue());
    }

    public RepConfigBase<?> getRepConfig() {
        return getTopElementIOConfig().getValue().getRepConfig();
    }

}
