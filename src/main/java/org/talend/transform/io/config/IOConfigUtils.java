package org.talend.transform.io.config;

import java.net.URI;
import java.nio.file.FileSystems;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.RepConfigurationFactory;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.utils.ContextUtils;

/**
 * Helpers over IO configurations: the top element, read and write URLs, element paths, and the
 * reader and writer factories of an element's representation.
 * <p>
 * Factories are found through the {@link RepSaxFactoryProvider}s that {@link ServiceLoader} finds
 * with the given class loader: the provider whose rep name equals (ignoring case) the "name" of
 * the element's rep config gives the factory class name, which is loaded with the same class
 * loader and instantiated with its no-argument constructor.
 */
public final class IOConfigUtils {

    private static final String INPUT_PREFIX = "in$";

    private static final String OUTPUT_PREFIX = "out$";

    private IOConfigUtils() {
    }

    /**
     * The configuration of the top (first) element.
     */
    public static ElementIOConfig getElemIOConfig(IOConfig ioConfig) {
        return ioConfig.getTopElementIOConfig().getValue();
    }

    /**
     * True when the configuration has more than one element configuration.
     */
    public static boolean isMulti(IOConfig ioConfig) {
        return ioConfig.getElementIOConfigs().size() > 1;
    }

    /**
     * The element path of an xpath in the given direction: "/a/b" gives "in$/a/b" or "out$/a/b".
     */
    public static String getPrefixedPath(String xpath, Direction direction) {
        String prefix = direction == Direction.OUTPUT ? OUTPUT_PREFIX : INPUT_PREFIX;
        return xpath.startsWith("/") ? prefix + xpath : prefix + "/" + xpath;
    }

    /**
     * A stream result on the element's write URL, its ${name} references replaced by execution
     * properties, or null when there is none.
     */
    public static Result getWriteURLResult(ElementIOConfig elemIOConfig, Map<String, Object> executionProperties) {
        String url = getURL(elemIOConfig.getWriteURL(), executionProperties);
        return url == null ? null : new StreamResult(url);
    }

    /**
     * A stream source on the element's read URL, its ${name} references replaced by execution
     * properties, or null when there is none.
     */
    public static Source getReadURLSource(ElementIOConfig elemIOConfig, Map<String, Object> executionProperties) {
        String url = getURL(elemIOConfig.getReadURL(), executionProperties);
        return url == null ? null : new StreamSource(url);
    }

    /**
     * The reader factory for an element of an input, the writer factory for an element of an
     * output.
     */
    public static RepConfigurationFactory getRepConfigurationFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
        if (elemIOConfig.getDirection() == Direction.OUTPUT) {
            return getWriterFactory(elemIOConfig, cl);
        }
        return getReaderFactory(elemIOConfig, cl);
    }

    public static SaxReaderFactory getReaderFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
        RepSaxFactoryProvider provider = getProvider(elemIOConfig, cl);
        return newInstance(provider.getReaderFactoryClassName(), SaxReaderFactory.class, provider, cl);
    }

    public static SaxWriterFactory getWriterFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
        RepSaxFactoryProvider provider = getProvider(elemIOConfig, cl);
        return newInstance(provider.getWriterFactoryClassName(), SaxWriterFactory.class, provider, cl);
    }

    private static RepSaxFactoryProvider getProvider(ElementIOConfig elemIOConfig, ClassLoader cl) {
        String repName = elemIOConfig.getRepConfig().getRepName();
        for (RepSaxFactoryProvider provider : ServiceLoader.load(RepSaxFactoryProvider.class, cl)) {
            if (repName.equalsIgnoreCase(provider.getRepName())) {
                return provider;
            }
        }
        throw new IOConfigException("No reader or writer is registered for the representation \"" + repName + "\"");
    }

    private static <T> T newInstance(String className, Class<T> type, RepSaxFactoryProvider provider,
            ClassLoader cl) {
        if (className == null) {
            throw new IOConfigException("The representation \"" + provider.getRepName() + "\" has no "
                    + type.getSimpleName());
        }
        try {
            return Class.forName(className, true, cl).asSubclass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOConfigException("Cannot create the factory \"" + className + "\"", e);
        }
    }

    /**
     * Null for a blank URL. A value without a URI scheme (or with a one-letter scheme, a Windows
     * drive) is a file path and becomes a file URI.
     */
    private static String getURL(String url, Map<String, Object> executionProperties) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = ContextUtils.interpolate(url.trim(), executionProperties);
        try {
            URI uri = URI.create(url);
            if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                return url;
            }
        } catch (IllegalArgumentException e) {
            // not a URI: a file path
        }
        return FileSystems.getDefault().getPath(url).toUri().toString();
    }
}
