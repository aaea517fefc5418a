/*
 * Names the CSV representation "Csv" and gives the class names of its reader and writer factories,
 * so those factories are found through this provider.
 */
package org.talend.transform.io.csv;

import org.talend.transform.io.RepSaxFactoryProvider;

/**
 * Registers the reader and writer factories of the CSV representation.
 */
public class CsvSaxFactoryProvider implements RepSaxFactoryProvider {

    @Override
    public String getRepName() {
        return "Csv";
    }

    @Override
    public String getReaderFactoryClassName() {
        return CsvSaxReaderFactory.class.getName();
    }

    @Override
    public String getWriterFactoryClassName() {
        return CsvSaxWriterFactory.class.getName();
    }
}
