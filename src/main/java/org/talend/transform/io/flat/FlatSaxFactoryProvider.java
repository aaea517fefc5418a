/*
 * Registers the flat representation by name and names its SAX reader and writer factory classes as
 * strings.
 */
package org.talend.transform.io.flat;

import org.talend.transform.io.RepSaxFactoryProvider;

public class FlatSaxFactoryProvider
        implements RepSaxFactoryProvider {
    @Override
    public String getRepName() {
        return FlatConfiguration.FLAT_REPRESENTATION;
    }

    @Override
    public String getReaderFactoryClassName() {
        return FlatSaxReaderFactory.class.getName();
    }

    @Override
    public String getWriterFactoryClassName() {
        return FlatSaxWriterFactory.class.getName();
    }
}
