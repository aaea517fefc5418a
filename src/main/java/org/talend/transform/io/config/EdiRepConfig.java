/*
 * Holds EDI settings as named entries in the JSON-backed state inherited from CharRepConfigBase,
 * with a getter and a fluent setter per key. Setters store values with put and return this so
 * calls chain, and newBuilder and build hand back the same mutable instance. Three character
 * settings fall back to defaults when unset, the EDIFACT envelope exclusions are plain booleans,
 * and the representation reported to the schema layer is derived from the configured EDI type.
 */
package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class EdiRepConfig extends CharRepConfigBase<EdiRepConfig> {

    /**
     * Passed to the base constructor by the no-argument constructor and used to build CLASSNAME,
     * which matches this class's fully qualified name.
     */
    public static final String REP_NAME = "Edi";

    public static final String CLASSNAME = "org.talend.transform.io.config." + REP_NAME + "RepConfig";

    /**
     * Keys under which each setting is stored; renaming one changes the stored format, and JSON
     * written under the old key would no longer be read.
     */
    private static final String TRACK_SECTIONS = "trackSections";

    private static final String DECIMAL_CHAR = "decimalChar";

    private static final String RELEASE_CHAR = "releaseChar";

    private static final String REPETITION_DELIMITER = "repetitionDelimiter";

    private static final String SUB_ELEMENT_DELIMITER = "subElementDelimiter";

    private static final String ELEMENT_DELIMITER = "elementDelimiter";

    private static final String SEGMENT_DELIMITER = "segmentDelimiter";

    private static final String EDIFACT_INCLUDE_UNA = "edifactIncludeUna";

    private static final String EXCLUDE_EDIFACT_UNB = "excludeEdifactUnb";

    private static final String EXCLUDE_EDIFACT_UNZ = "excludeEdifactUnz";

    private static final String EXCLUDE_EDIFACT_UNG = "excludeEdifactUng";

    private static final String EXCLUDE_EDIFACT_UNE = "excludeEdifactUne";

    private static final String EXCLUDE_EDIFACT_UNH = "excludeEdifactUnh";

    private static final String EXCLUDE_EDIFACT_UNT = "excludeEdifactUnt";

    private static final String EDI_TYPE = "ediType";

    /**
     * Fallbacks that the repetition, release and decimal getters return when their key has no
     * value.
     */
    private static final String DEFAULT_REPETITION_DELIMITER = "^";

    private static final String DEFAULT_RELEASE_CHAR = "?";

    private static final String DEFAULT_DECIMAL_CHAR = ".";

    public EdiRepConfig() {
        super(REP_NAME);
    }

    /**
     * Builds the config from existing JSON; defaults are not written into it but supplied by the
     * getters on read.
     */
    public EdiRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public EdiType getEdiType() {
        // An empty string from optEnum means no type is set and yields null; any other string must
        // be an EdiType constant name, or valueOf throws IllegalArgumentException.
        String s = optEnum(EDI_TYPE, "org.talend.transform.io.config.EdiType");
        return s.isEmpty() ? null : EdiType.valueOf(s);
    }

    public EdiRepConfig setEdiType(EdiType ediType) {
        // Stores toString(), so reading back through valueOf works only while EdiType's toString
        // returns the constant name.
        put(EDI_TYPE, ediType == null ? null : ediType.toString());
        return this;
    }

    public boolean getEdifactIncludeUna() {
        return optBoolean(EDIFACT_INCLUDE_UNA);
    }

    public EdiRepConfig setEdifactIncludeUna(boolean edifactIncludeUna) {
        put(EDIFACT_INCLUDE_UNA, edifactIncludeUna);
        return this;
    }

    public String getSegmentDelimiter() {
        // The segment, element and sub-element delimiters have no fallback here, unlike the
        // repetition, release and decimal settings.
        return optString(SEGMENT_DELIMITER);
    }

    public EdiRepConfig setSegmentDelimiter(String segmentDelimiter) {
        put(SEGMENT_DELIMITER, segmentDelimiter);
        return this;
    }

    public String getElementDelimiter() {
        return optString(ELEMENT_DELIMITER);
    }

    public EdiRepConfig setElementDelimiter(String elementDelimiter) {
        put(ELEMENT_DELIMITER, elementDelimiter);
        return this;
    }

    public String getSubElementDelimiter() {
        return optString(SUB_ELEMENT_DELIMITER);
    }

    public EdiRepConfig setSubElementDelimiter(String subElementDelimiter) {
        put(SUB_ELEMENT_DELIMITER, subElementDelimiter);
        return this;
    }

    public String getRepetitionDelimiter() {
        return optString(REPETITION_DELIMITER, DEFAULT_REPETITION_DELIMITER);
    }

    public EdiRepConfig setRepetitionDelimiter(String repetitionDelimiter) {
        put(REPETITION_DELIMITER, repetitionDelimiter);
        return this;
    }

    public String getReleaseChar() {
        return optString(RELEASE_CHAR, DEFAULT_RELEASE_CHAR);
    }

    public EdiRepConfig setReleaseChar(String releaseChar) {
        put(RELEASE_CHAR, releaseChar);
        return this;
    }

    public String getDecimalChar() {
        return optString(DECIMAL_CHAR, DEFAULT_DECIMAL_CHAR);
    }

    public EdiRepConfig setDecimalChar(String decimalChar) {
        put(DECIMAL_CHAR, decimalChar);
        return this;
    }

    public boolean getTrackSections() {
        return optBoolean(TRACK_SECTIONS);
    }

    public EdiRepConfig setTrackSections(boolean trackSections) {
        put(TRACK_SECTIONS, trackSections);
        return this;
    }

    public boolean isExcludeEdifactUnb() {
        return optBoolean(EXCLUDE_EDIFACT_UNB);
    }

    public EdiRepConfig setExcludeEdifactUnb(boolean excludeEdifactUnb) {
        put(EXCLUDE_EDIFACT_UNB, excludeEdifactUnb);
        return this;
    }

    public boolean isExcludeEdifactUnz() {
        return optBoolean(EXCLUDE_EDIFACT_UNZ);
    }

    public EdiRepConfig setExcludeEdifactUnz(boolean excludeEdifactUnz) {
        put(EXCLUDE_EDIFACT_UNZ, excludeEdifactUnz);
        return this;
    }

    public boolean isExcludeEdifactUng() {
        return optBoolean(EXCLUDE_EDIFACT_UNG);
    }

    public EdiRepConfig setExcludeEdifactUng(boolean excludeEdifactUng) {
        put(EXCLUDE_EDIFACT_UNG, excludeEdifactUng);
        return this;
    }

    public boolean isExcludeEdifactUne() {
        return optBoolean(EXCLUDE_EDIFACT_UNE);
    }

    public EdiRepConfig setExcludeEdifactUne(boolean excludeEdifactUne) {
        put(EXCLUDE_EDIFACT_UNE, excludeEdifactUne);
        return this;
    }

    public boolean isExcludeEdifactUnh() {
        return optBoolean(EXCLUDE_EDIFACT_UNH);
    }

    public EdiRepConfig setExcludeEdifactUnh(boolean excludeEdifactUnh) {
        put(EXCLUDE_EDIFACT_UNH, excludeEdifactUnh);
        return this;
    }

    public boolean isExcludeEdifactUnt() {
        return optBoolean(EXCLUDE_EDIFACT_UNT);
    }

    public EdiRepConfig setExcludeEdifactUnt(boolean excludeEdifactUnt) {
        put(EXCLUDE_EDIFACT_UNT, excludeEdifactUnt);
        return this;
    }

    /**
     * Builder and product are one object: build returns this without copying or validating, so
     * later setter calls still change the built config.
     */
    public static EdiRepConfig newBuilder() {
        return new EdiRepConfig();
    }

    public EdiRepConfig build() {
        return this;
    }

    @Override
    public EdiRepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        // Requires an EDI type; with none set, getEdiType returns null and name() throws
        // NullPointerException. The name is upper-cased and looked up in Representation, so a name
        // such as Foo maps to FOO, and a name with no matching constant makes valueOf throw.
        String name = getEdiType().name();
        return SchemaExternalConstants.Representation.valueOf(name.toUpperCase());
    }

}
