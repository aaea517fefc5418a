package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * JSON-backed settings of a representation, stored as the "repConfig" object of an element
 * configuration. Keys:
 * <ul>
 * <li>"name": the representation name (the REP_NAME of the subclass, for example "Xml", "Json",
 * "Edi"), matched with {@link org.talend.transform.io.RepSaxFactoryProvider#getRepName()};</li>
 * <li>"className": the fully qualified name of the subclass, instantiated by
 * {@link ElementIOConfig#getRepConfig()} with its (JSONObject) constructor;</li>
 * <li>"outputInvisibleElements": whether elements of invisible schemas are output (default
 * false).</li>
 * </ul>
 * Subclasses add their own keys.
 *
 * @param <T> the subclass, returned by the setters
 */
public abstract class RepConfigBase<T extends RepConfigBase<T>> extends IOConfigBase {

    public static final String NAME = "name";

    public static final String CLASS_NAME = "className";

    private static final String OUTPUT_INVISIBLE_ELEMENTS = "outputInvisibleElements";

    /**
     * A new configuration of the named representation; stores the name and {@link #getClassName()}.
     */
    public RepConfigBase(String repName) {
        super();
        put(NAME, repName);
        put(CLASS_NAME, getClassName());
    }

    public RepConfigBase(JSONObject jo) {
        super(jo);
    }

    /**
     * The fully qualified name of the class, stored under "className".
     */
    public abstract String getClassName();

    public abstract T self();

    public String getRepName() {
        return optString(NAME);
    }

    /**
     * The representation whose name is the upper-cased rep name ("Xml" gives XML).
     */
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.valueOf(getRepName().toUpperCase());
    }

    public boolean isOutputInvisibleElements() {
        return optBoolean(OUTPUT_INVISIBLE_ELEMENTS);
    }

    public T setOutputInvisibleElements(boolean outputInvisibleElements) {
        put(OUTPUT_INVISIBLE_ELEMENTS, outputInvisibleElements);
        return self();
    }
}
