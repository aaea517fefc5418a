package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * Base of the JSON-backed configurations: reads and writes the members of one JSON object.
 * {@link #toString()} gives the JSON text.
 * <p>
 * Layout of a map's inprops.json / outprops.json ({@link IOConfig}):
 *
 * <pre>
 * {
 *   "direction": "INPUT",                     // or "OUTPUT"
 *   "isoMap": false,
 *   "elementIOConfigs": {                     // the first entry is the top element
 *     "in$/Order": {                          // "in$/" or "out$/" + element path
 *       "schema": "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[...]}",
 *                                             // Avro schema as a string (a JSON object also works)
 *       "readURL": "file:///data/order.xml",  // optional; ${name} is replaced by an execution property
 *       "writeURL": "...",                    // optional, outputs only
 *       "repConfig": {                        // see RepConfigBase and its subclasses
 *         "name": "Xml",                      // representation, matched with RepSaxFactoryProvider.getRepName()
 *         "className": "org.talend.transform.io.config.XmlRepConfig",
 *         "encoding": "UTF-8",                // CharRepConfigBase
 *         "trimInput": false,                 // CharRepConfigBase
 *         "outputInvisibleElements": false    // RepConfigBase
 *       }
 *     }
 *   }
 * }
 * </pre>
 */
public class IOConfigBase {

    private final JSONObject _jo;

    public IOConfigBase() {
        this(new JSONObject());
    }

    public IOConfigBase(JSONObject jo) {
        _jo = jo;
    }

    public JSONObject getJSONObject() {
        return _jo;
    }

    /**
     * The value as text, or "" when absent.
     */
    public String optString(String key) {
        return _jo.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return _jo.optString(key, defaultValue);
    }

    /**
     * False when absent.
     */
    public boolean optBoolean(String key) {
        return _jo.optBoolean(key);
    }

    /**
     * Null when absent or not an object.
     */
    public JSONObject optJSONObject(String key) {
        return _jo.optJSONObject(key);
    }

    /**
     * The stored name of a constant of the enum class enumClassName, or "" when absent. A stored
     * name that equals a constant ignoring case is returned as the constant's exact name; any
     * other text is returned as stored.
     */
    public String optEnum(String key, String enumClassName) {
        String value = optString(key);
        if (value.isEmpty()) {
            return value;
        }
        try {
            for (Object constant : Class.forName(enumClassName).getEnumConstants()) {
                String name = ((Enum<?>) constant).name();
                if (name.equalsIgnoreCase(value)) {
                    return name;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IOConfigException(e);
        }
        return value;
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        _jo.put(key, value);
    }

    public void put(String key, boolean value) {
        _jo.put(key, value);
    }

    @Override
    public String toString() {
        return _jo.toString();
    }
}
