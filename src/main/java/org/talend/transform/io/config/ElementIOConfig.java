package org.talend.transform.io.config;

import java.lang.reflect.InvocationTargetException;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed configuration of one element of an {@link IOConfig}. Keys:
 * <ul>
 * <li>"schema": the element's Avro schema as a string (a JSON object is read as its text);</li>
 * <li>"repConfig": the representation settings (see {@link RepConfigBase}), instantiated by the
 * class name stored in its "className";</li>
 * <li>"readURL" (optional): where an input is read from when no source is given;</li>
 * <li>"writeURL" (optional): where an output is also written to.</li>
 * </ul>
 * URLs may hold ${name} references to execution properties. The direction is not stored: it is
 * given by the enclosing IOConfig.
 */
public class ElementIOConfig extends IOConfigBase {

    private static final String SCHEMA = "schema";

    private static final String REP_CONFIG = "repConfig";

    private static final String READ_URL = "readURL";

    private static final String WRITE_URL = "writeURL";

    private final Direction _direction;

    public ElementIOConfig() {
        super();
        _direction = null;
    }

    public ElementIOConfig(JSONObject jo) {
        this(jo, null);
    }

    public ElementIOConfig(JSONObject jo, Direction direction) {
        super(jo);
        _direction = direction;
    }

    /**
     * The direction of the enclosing configuration, or null when unknown (then read as INPUT).
     */
    public Direction getDirection() {
        return _direction;
    }

    public String getSchemaAsString() {
        return optString(SCHEMA);
    }

    public ElementIOConfig setSchemaAsString(String schema) {
        put(SCHEMA, schema);
        return this;
    }

    /**
     * Builds a new rep config on every call, over the stored "repConfig" object.
     */
    public RepConfigBase<?> getRepConfig() {
        JSONObject jo = optJSONObject(REP_CONFIG);
        if (jo == null) {
            throw new IOConfigException("The element configuration has no \"" + REP_CONFIG + "\" object");
        }
        String className = jo.optString(RepConfigBase.CLASS_NAME);
        try {
            return Class.forName(className).asSubclass(RepConfigBase.class).getConstructor(JSONObject.class)
                    .newInstance(jo);
        } catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException e) {
            throw new IOConfigException("Cannot create the rep config of class \"" + className + "\"", e);
        }
    }

    public ElementIOConfig setRepConfig(RepConfigBase<?> repConfig) {
        put(REP_CONFIG, repConfig == null ? null : repConfig.getJSONObject());
        return this;
    }

    /**
     * "" when none is configured.
     */
    public String getReadURL() {
        return optString(READ_URL);
    }

    public ElementIOConfig setReadURL(String readURL) {
        put(READ_URL, readURL);
        return this;
    }

    /**
     * "" when none is configured.
     */
    public String getWriteURL() {
        return optString(WRITE_URL);
    }

    public ElementIOConfig setWriteURL(String writeURL) {
        put(WRITE_URL, writeURL);
        return this;
    }
}
