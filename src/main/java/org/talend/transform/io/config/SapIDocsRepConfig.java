package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * JSON-backed SAP IDoc representation settings (representation SAP_IDOC, rep name "IDocs").
 * Besides the keys of {@link CharRepConfigBase} ("encoding"):
 * <ul>
 * <li>"idoctyp", "cimtyp", "mestyp": the basic type, extension and message type written in the
 * control records (EDI_DC40) whose fields are left empty;</li>
 * <li>"trimTrailingEmptyFields" (default true): a written segment ends after its last non-blank
 * value;</li>
 * <li>"trimTrailingZeroFields" (default true): numeric values of zero at the end of a written
 * segment are trimmed with the empty ones.</li>
 * </ul>
 * The class is its own builder.
 */
public class SapIDocsRepConfig extends CharRepConfigBase<SapIDocsRepConfig> {

    public static final String REP_NAME = "IDocs";

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config.SapIDocsRepConfig";

    private static final String IDOCTYP = "idoctyp";

    private static final String CIMTYP = "cimtyp";

    private static final String MESTYP = "mestyp";

    private static final String TRIM_TRAILING_EMPTY_FIELDS = "trimTrailingEmptyFields";

    private static final String TRIM_TRAILING_ZERO_FIELDS = "trimTrailingZeroFields";

    public SapIDocsRepConfig() {
        super(REP_NAME);
    }

    public SapIDocsRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public SapIDocsRepConfig self() {
        return this;
    }

    public static SapIDocsRepConfig newBuilder() {
        return new SapIDocsRepConfig();
    }

    /**
     * Returns the same instance; the builder and the result are one object.
     */
    public SapIDocsRepConfig build() {
        return this;
    }

    /**
     * The rep name "IDocs" is not a Representation constant: this is SAP_IDOC.
     */
    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.SAP_IDOC;
    }

    /**
     * Null when none is stored.
     */
    public String getIdoctyp() {
        return optString(IDOCTYP, null);
    }

    public SapIDocsRepConfig setIdoctyp(String idoctyp) {
        put(IDOCTYP, idoctyp);
        return this;
    }

    /**
     * Null when none is stored.
     */
    public String getCimtyp() {
        return optString(CIMTYP, null);
    }

    public SapIDocsRepConfig setCimtyp(String cimtyp) {
        put(CIMTYP, cimtyp);
        return this;
    }

    /**
     * Null when none is stored.
     */
    public String getMestyp() {
        return optString(MESTYP, null);
    }

    public SapIDocsRepConfig setMestyp(String mestyp) {
        put(MESTYP, mestyp);
        return this;
    }

    /**
     * True when nothing is stored.
     */
    public boolean getTrimTrailingEmptyFields() {
        return Boolean.parseBoolean(optString(TRIM_TRAILING_EMPTY_FIELDS, "true"));
    }

    public SapIDocsRepConfig setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) {
        put(TRIM_TRAILING_EMPTY_FIELDS, trimTrailingEmptyFields);
        return this;
    }

    /**
     * True when nothing is stored.
     */
    public boolean getTrimTrailingZeroFields() {
        return Boolean.parseBoolean(optString(TRIM_TRAILING_ZERO_FIELDS, "true"));
    }

    public SapIDocsRepConfig setTrimTrailingZeroFields(boolean trimTrailingZeroFields) {
        put(TRIM_TRAILING_ZERO_FIELDS, trimTrailingZeroFields);
        return this;
    }
}
