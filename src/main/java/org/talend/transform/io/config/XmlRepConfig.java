package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed XML representation settings (representation XML): the keys of
 * {@link CharRepConfigBase} only. The class is its own builder.
 */
public class XmlRepConfig extends CharRepConfigBase<XmlRepConfig> {

    public static final String REP_NAME = "Xml";

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config." + REP_NAME + "RepConfig";

    public XmlRepConfig() {
        super(REP_NAME);
    }

    public XmlRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public XmlRepConfig self() {
        return this;
    }

    public static XmlRepConfig newBuilder() {
        return new XmlRepConfig();
    }

    /**
     * Returns the same instance; the builder and the result are one object.
     */
    public XmlRepConfig build() {
        return this;
    }
}
