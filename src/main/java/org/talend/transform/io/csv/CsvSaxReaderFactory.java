/*
 * Turns an element's CSV rep config into a CsvConfiguration and wraps it, with the schema, in a
 * CsvSaxReader. getConfiguration runs first: getReader casts the configuration it is given back to
 * CsvConfiguration. The writer factory calls the same static builder, so reading and writing share
 * one mapping of settings.
 */
package org.talend.transform.io.csv;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Creates the readers of the CSV representation.
 */
public class CsvSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // The rep config is cast to CsvRepConfig, so a config of another representation fails here
        // with a ClassCastException.
        return createConfiguration((CsvRepConfig) elemIOConfig.getRepConfig());
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        // The execution properties are ignored; the reader gets only the schema and the
        // configuration.
        return new CsvSaxReader(schema, (CsvConfiguration) config);
    }

    /**
     * The CSV configuration of a CSV rep config; shared with {@link CsvSaxWriterFactory}.
     */
    static CsvConfiguration createConfiguration(CsvRepConfig repConfig) {
        // Each rep config value is copied as is. Header fields are never set here, so they stay
        // null and the columns come from the schema. The quote mode text must exactly match a
        // CsvQuoteMode constant name, or valueOf throws IllegalArgumentException, or
        // NullPointerException if it is null.
        return new CsvConfiguration().setCharsetName(repConfig.getEncoding()).setDelimiter(repConfig.getDelimiter())
                .setQuoteChar(repConfig.getQuoteChar()).setEscape(repConfig.getEscapeChar())
                .setQuoteMode(CsvQuoteMode.valueOf(repConfig.getQuoteMode()))
                .setRecordSeparator(repConfig.getRecordSeparator()).setNullString(repConfig.getNullString())
                .setSkipComment(repConfig.isSkipComment()).setCommentStart(repConfig.getCommentStart())
                .setIgnoreEmptyLines(repConfig.isIgnoreEmptyLines())
                .setIgnoreSurroundingSpaces(repConfig.isIgnoreSurroundingSpaces()).setTrim(repConfig.isTrim())
                .setTrailingDelimiter(repConfig.isTrailingDelimiter())
                .setAllowMissingColumnNames(repConfig.isAllowMissingColumnNames())
                .setIgnoreHeaderCase(repConfig.isIgnoreHeaderCase())
                .setSkipHeaderReading(repConfig.isSkipHeaderReading())
                .setSkipHeaderWriting(repConfig.isSkipHeaderWriting())
                .setGenerateDefaultHeader(repConfig.isGenerateDefaultHeader())
                .setDefaultHeader(repConfig.getDefaultHeader());
    }
}
