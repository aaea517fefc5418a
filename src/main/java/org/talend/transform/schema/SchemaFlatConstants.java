/*
 * Holds the metadata keys for flat representations, all under "talend.flat.". QuoteHandling lists
 * OPTIONAL, REQUIRED and NONE, and the private constructor blocks instances.
 */
package org.talend.transform.schema;

/**
 * Metadata keys associated with flat representations
 * 
 */
public final class SchemaFlatConstants {

    // Flat specific implementation
    public static final String FLAT_INITIATOR = "talend.flat.initiator";

    public static final String FLAT_TERMINATOR = "talend.flat.terminator";

    public static final String FLAT_INCLUDE_INITIATOR = "talend.flat.include.initiator";

    public static final String FLAT_INCLUDE_TERMINATOR = "talend.flat.include.terminator";

    public static final String FLAT_RELEASE = "talend.flat.release";

    public static final String FLAT_OFFSET = "talend.flat.offset";

    public static final String FLAT_COLUMN = "talend.flat.column";

    public static final String FLAT_QUOTE_HANDLING = "talend.flat.quote.handling";

    public static final String FLAT_NAMESPACE_URI = "talend.flat.namespace.uri";

    public static final String FLAT_QNAME = "talend.flat.qname";

    /**
     * Declaration order fixes the ordinals, with OPTIONAL first.
     */
    public enum QuoteHandling {
        OPTIONAL, REQUIRED, NONE
    };

    private SchemaFlatConstants() {
    };

}
