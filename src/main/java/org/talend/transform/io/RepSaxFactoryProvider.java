package org.talend.transform.io;

/**
 * Registers the reader and writer factories of one representation. Providers are found with
 * {@link java.util.ServiceLoader} (file META-INF/services/org.talend.transform.io.RepSaxFactoryProvider)
 * and matched on {@link #getRepName()} against the "name" of an element's rep config, ignoring
 * case.
 */
public interface RepSaxFactoryProvider {

    String getRepName();

    /**
     * Class name of the {@link SaxReaderFactory}, or null when the representation cannot be read.
     */
    String getReaderFactoryClassName();

    /**
     * Class name of the {@link SaxWriterFactory}, or null when the representation cannot be written.
     */
    String getWriterFactoryClassName();
}
