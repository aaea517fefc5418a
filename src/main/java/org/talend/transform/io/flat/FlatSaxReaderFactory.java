/*
 * Builds a FlatConfiguration from an element's FlatRepConfig and the Avro schema, then uses that
 * configuration to create a FlatSaxReader. getConfiguration copies each setting across, converts
 * the byte order string, and creates a parse tree cache for the schema. It then runs
 * FlatElemBuilder over the configuration and schema. If the builder reports any errors, their
 * texts are thrown together as one MapConfigurationException. getReader expects a configuration
 * produced by getConfiguration, because it casts to FlatConfiguration.
 */
package org.talend.transform.io.flat;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.cache.ParseTreeCacheFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.runtime.common.MapConfigurationException;

/**
 * Create the {@link FlatSaxReader}.
 */
public class FlatSaxReaderFactory implements SaxReaderFactory {
    // -----------------------------------------------------------------------
    // Configuration used here.
    // -----------------------------------------------------------------------

    protected FlatRepConfig getFlatRepConfig(final ElementIOConfig elemIOConfig) {
        return (FlatRepConfig) elemIOConfig.getRepConfig();
    }

    @Override
    public RepConfiguration getConfiguration(final ElementIOConfig elemIOConfig, final Schema schema) {
        // The cast throws ClassCastException if the element's rep config is not a FlatRepConfig.
        final FlatRepConfig repConfig = (FlatRepConfig) elemIOConfig.getRepConfig();

        // getByteOrder throws IllegalArgumentException for an unrecognised byte order, before any
        // building takes place.
        final FlatConfiguration config = new FlatConfiguration()
                .setEncoding(repConfig.getEncoding())
                .setBinaryEncodeDecimals(repConfig.getBinaryEncodeDecimals())
                .setBinaryPhysicalEncoding(repConfig.getBinaryPhysicalEncoding())
                .setIgnoreAmbiguousInitTerms(repConfig.getIgnoreAmbiguousInitTerms())
                .setNumRowsSkip(repConfig.getNumRowsSkip())
                .setTruncatable(repConfig.getTruncatable())
                .setNewLineType(repConfig.getNewLineType())
                .setUserSpecifiedNewLine(repConfig.getUserSpecifiedNewLine())
                .setPositional(repConfig.getPositional())
                .setPadOccurs(repConfig.getPadOccurs())
                .setTrimInput(repConfig.isTrimInput())
                .setOutputDelimitedHeaderUsePathNames(repConfig.getOutputDelimitedHeaderUsePathNames())
                .setOutputDelimitedHeader(repConfig.getOutputDelimitedHeader())
                .setPadOutputAsDelimited(repConfig.getPadOutputAsDelimited())
                .setOutputDelimiter(repConfig.getOutputDelimiter())
                .setOutputAsDelimited(repConfig.getOutputAsDelimited())
                .setByteOrder(getByteOrder(repConfig.getByteOrder()))
                .setParseTreeCache(createParseTreeCache(schema));

        // The builder appends any problems to this list instead of throwing, so all errors can be
        // reported at once.
        final List<FlatElemBuilderError> buildErrors = new ArrayList<FlatElemBuilderError>();
        FlatElemBuilder newBbuilder = new FlatElemBuilder(config, buildErrors, schema);
        newBbuilder.build();

        String errorMessage = null;
        for (final FlatElemBuilderError ebError : buildErrors) {
            // Error texts are joined with single spaces, so errors "A" and "B" give "A B". The
            // first error starts from an empty string.
            errorMessage = (errorMessage == null ? "" : errorMessage + " ") + ebError.getErrorText();
        }
        // Null means the builder reported nothing, so the configuration is returned.
        if (errorMessage != null) {
            throw new MapConfigurationException(errorMessage);
        }

        return config;
    }

    /**
     * Protected so a subclass can supply a different cache for the schema.
     */
    protected ParseTreeCache createParseTreeCache(final Schema schema) {
        final ParseTreeCacheFactory factory = new ParseTreeCacheFactory();
        return factory.createCache(schema);
    }

    /**
     * Returns the {@link ByteOrder} that corresponds to the specified value.
     *
     * @param value
     *            A String that should match one of the {@link ByteOrder} enum constants.
     * @return a byte order
     * @throws IllegalArgumentException
     *             if the value is not a valid byte order setting.
     */
    public ByteOrder getByteOrder(String value) {
        // Matching uses ByteOrder.toString, so only the exact strings "BIG_ENDIAN" and
        // "LITTLE_ENDIAN" are accepted. A null value matches neither and falls through to the
        // exception.
        if (ByteOrder.BIG_ENDIAN.toString().equals(value)) {
            return ByteOrder.BIG_ENDIAN;
        }
        else if (ByteOrder.LITTLE_ENDIAN.toString().equals(value)) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        else {
            throw new IllegalArgumentException(String.format("'%s' is not a valid byte order", value));
        }
    }

    // -----------------------------------------------------------------------
    // SAX reader
    // -----------------------------------------------------------------------

    @Override
    public SaxReader getReader(final RepConfiguration config, final Schema schema, final Map<String, Object> executionProperties) {
        // The configuration must be a FlatConfiguration. The reader is also given its XML
        // namespace and prefix.
        return new FlatSaxReader(schema, (FlatConfiguration) config).setXmlNamespace("urn:valtano:rep:flat")
                .setXmlNamespacePrefix("FLAT");
    }
}
