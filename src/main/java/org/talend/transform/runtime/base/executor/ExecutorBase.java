/*
 * Base for executors that keep one configuration per resource id, created once by setUp and
 * dropped by cleanUp. It also holds schema and rep-configuration maps that every
 * ExecutorCacheProvider it hands out shares, with keys namespaced by resource id. For a command it
 * builds SAX readers and writers whose errors are turned into status items. It records failures as
 * FATAL items and throws once the status passes the exception threshold. setUp must run for a
 * resource before its configs are read.
 */
package org.talend.transform.runtime.base.executor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.CompositeSaxReader;
import org.talend.transform.io.CompositeSaxWriter;
import org.talend.transform.io.DispatcherSaxWriter;
import org.talend.transform.io.GenericSaxReader;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SingleSaxReader;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.utils.NullOutputStream;
import org.talend.transform.runtime.base.status.ExecutionStatus;
import org.talend.transform.runtime.common.CommonExecutionStatus;
import org.talend.transform.runtime.common.CommonExecutor;
import org.talend.transform.runtime.common.LoggingLevel;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.ResourceConfigurationException;
import org.talend.transform.runtime.common.ResourceExecutionCommand;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;

/**
 * T is the concrete executor type returned by self(), so the fluent setters keep the subclass
 * type; V is the per-resource configuration type.
 */
public abstract class ExecutorBase<T extends CommonExecutor,V extends ExecutorConfigBase> implements CommonExecutor {
    private static final String VERSION_FILE_NAME = "/version.properties";
    /**
     * Shared with every ExecutorCacheProvider from getIOConfigCacheProvider; keys are
     * "resourceId:path". The concurrent maps let several threads fill them.
     */
    Map<String,Schema> _schemas = new ConcurrentHashMap<>();
    Map<String,RepConfiguration> _repConfigs = new ConcurrentHashMap<>();
    /**
     * Executor configurations keyed by resource id only.
     */
    private Map<String,V> _configs = new ConcurrentHashMap<>();
    /**
     * Volatile so a threshold set on one thread is seen by executions on others; null disables
     * checkExceptionThreshold.
     */
    private volatile SeverityLevel _exceptionThreshold = SeverityLevel.FATAL;

    public ExecutorBase()
    {
    }

    public T setUp(ResourceLocation resourceLocation) {
        // The config is created only on the first setUp for an id; later calls keep it, unlike the
        // two-argument form. If creation throws, nothing is stored and the exception propagates.
        _configs.computeIfAbsent(resourceLocation.getId(), (s)-> setUpFunction(resourceLocation));
        return self();
    }

    public T setUp(ResourceLocation resourceLocation,V config) {
        // Replaces any config already stored for this id.
        _configs.put(resourceLocation.getId(), config);
        return self();
    }

    private V setUpFunction(ResourceLocation resourceLocation) throws ResourceConfigurationException{
        // Uses the calling thread's context class loader, unlike getFactoryClassLoader, which
        // returns this class's own loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return createExecutorConfig(cl,resourceLocation);
    }

    public abstract V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation);

    @Override
    public boolean isEclipseRuntime() {
        return false;
    }

    @Override
    public T setExceptionThreshold(SeverityLevel threshold) {
        _exceptionThreshold = threshold;
        return self();
    }

    public SeverityLevel getExceptionThreshold() {
        return _exceptionThreshold;
    }

    @Override
    public T setLoggingLevel(LoggingLevel loggingLevel) {
        // The level is ignored; only the fluent return happens.
        return self();
    }

    @Override
    public T setLoggingLevel(String level) {
        // Converts and delegates, so a subclass overriding the enum form handles both forms.
        return setLoggingLevel(LoggingLevel.toLoggingLevel(level));
    }

    /**
     * Reads the version resource from the classpath on every call and returns null when it has no
     * "version" key.
     */
    public String getVersion() {
        InputStream stream = null;
        try {
            try {
                Properties version = new Properties();
                stream = getClass().getResourceAsStream(VERSION_FILE_NAME);
                version.load(stream);
                return version.getProperty("version");
            } finally {
                if ( stream != null ) {
                    stream.close();
                }
            }
        }catch(IOException ioEx) {
            throw new RuntimeException(ioEx);
        }
    }

    public IOConfigCacheProvider getIOConfigCacheProvider(ResourceLocation resourceLocation) {
        // A new provider on each call, but it is backed by the shared maps, so cached entries
        // survive across providers for the same resource id.
        return new ExecutorCacheProvider(resourceLocation, _schemas, _repConfigs);
    }

    public SourceXMLReader addErrorHandler(SourceXMLReader reader,ResourceExecutionCommand<?,?> command) {
        // Reader warnings and errors become status items with id 217.
        reader.setErrorHandler(new ExecutorErrorHandler(command, 217));
        return reader;
    }

    public void setReaderParams(ResourceExecutionCommand<?, ?> command, SourceXMLReader reader) {
        // Only GenericSaxReader supports the skip-lines setting; other readers are returned
        // unchanged.
        if ( !(reader instanceof GenericSaxReader)) {
            return;
        }
        GenericSaxReader genSaxReader = (GenericSaxReader)reader;
        genSaxReader.ignoreSkipLines(command.ignoreSkipLines());
    }

    public ClassLoader getFactoryClassLoader() {
        return this.getClass().getClassLoader();
    }

    @Override
    public void cleanUp() {
        // After this, getExecutorConfig returns null until setUp runs again for the resource.
        _schemas.clear();
        _repConfigs.clear();
        _configs.clear();
    }

    public IOConfig getInConfig(ResourceLocation resourceLocation) {
        // Requires a prior setUp for this id; otherwise getExecutorConfig returns null and this
        // call throws NullPointerException.
        return getExecutorConfig(resourceLocation).getInConfig();
    }

    public IOConfig getOutConfig(ResourceLocation resourceLocation) {
        return getExecutorConfig(resourceLocation).getOutConfig();
    }

    public V getExecutorConfig(ResourceLocation resourceLocation) {
        return _configs.get(resourceLocation.getId());
    }

    protected abstract T self();

    public ContentHandler getSingleSaxWriter(IOConfig outConfig, IOConfigCacheProvider cacheProvider, ClassLoader cl
            , Result result, Map<String,Object> executionProperties)
    {
        return getSingleSaxWriter(outConfig, cacheProvider, cl, result, executionProperties, null);
    }

    /**
     * Same as the five-argument form, with writer errors and warnings going to the given handler
     * (none when null).
     */
    public ContentHandler getSingleSaxWriter(IOConfig outConfig, IOConfigCacheProvider cacheProvider, ClassLoader cl
            , Result result, Map<String,Object> executionProperties, SaxWriterErrorHandler errorHandler)
    {
        ElementIOConfig elemProps = IOConfigUtils.getElemIOConfig(outConfig);
        Result writeURLResult = IOConfigUtils.getWriteURLResult(elemProps, executionProperties);
        // Cases: with no result and no write URL, output goes to a null stream and is discarded.
        // With no result and a URL, it goes to the URL only. With a result and no URL, it goes to
        // the result only. With both, see below.
        if ( result == null ) {
            return new SingleSaxWriter(outConfig, executionProperties, cacheProvider, cl
                    , (writeURLResult==null) ? new StreamResult(new NullOutputStream())
                    : writeURLResult, errorHandler);
        }
        if ( writeURLResult == null ) {
            return new SingleSaxWriter(outConfig, executionProperties, cacheProvider, cl, result, errorHandler);
        }

        // With both targets, a dispatcher sends each event to two writers that share the same
        // configuration.
        return new DispatcherSaxWriter()
                .addHandler(new SingleSaxWriter(outConfig, executionProperties, cacheProvider, cl, result, errorHandler))
                .addHandler(new SingleSaxWriter(outConfig, executionProperties, cacheProvider, cl, writeURLResult, errorHandler));
    }

    /**
     * The reader of an execution: a single reader over the given source when there is one; a
     * composite reader for inputs of several elements, which read their configured URLs; otherwise a
     * single reader over the configured read URL. The status gets the reader's status sections.
     */
    protected SourceXMLReader getGenericReader(ResourceExecutionCommand<?, ?> command, IOConfig inConfig,
            Source source) {
        IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(command.getResourceLocation());
        ClassLoader cl = getFactoryClassLoader();
        GenericSaxReader reader;
        if (source != null) {
            reader = new SingleSaxReader(inConfig, command.getExecutionProperties(), cacheProvider, cl, source);
        } else if (inConfig.getElementIOConfigs().size() > 1) {
            reader = new CompositeSaxReader(inConfig, command.getExecutionProperties(), cacheProvider, cl);
        } else {
            reader = new SingleSaxReader(inConfig, command.getExecutionProperties(), cacheProvider, cl);
        }
        if (command.getExecutionStatus() instanceof ExecutionStatus) {
            ((ExecutionStatus) command.getExecutionStatus()).setStatusSectionProvider(reader::getStatusSectionProvider);
        }
        return reader;
    }

    /**
     * The writer of an execution: a composite writer for outputs of several elements (built without
     * a result when none is given), otherwise a single writer. Writer errors become status items.
     */
    protected ContentHandler getGenericWriter(ResourceExecutionCommand<?, ?> command, IOConfig outConfig,
            Result result) {
        ClassLoader cl = getFactoryClassLoader();
        IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(command.getResourceLocation());
        SaxWriterErrorHandler writerErrorHandler = new ExecutorWriterErrorHandler(command);
        if (IOConfigUtils.isMulti(outConfig)) {
            // Without a result, the composite writer writes only to the targets its configuration
            // names.
            if (result == null) {
                return new CompositeSaxWriter(outConfig, command.getExecutionProperties(), cacheProvider, cl,
                        writerErrorHandler);
            }
            return new CompositeSaxWriter(outConfig, command.getExecutionProperties(), cacheProvider, cl, result,
                    writerErrorHandler);
        }
        return getSingleSaxWriter(outConfig, cacheProvider, cl, result, command.getExecutionProperties(),
                writerErrorHandler);
    }

    /**
     * A failure of an execution as a FATAL item (202) of its status. Parse errors also record the
     * line, column and system id. Otherwise the cause is recorded when it has a message, else the
     * exception itself, so the item always carries some text.
     */
    protected void reportException(ResourceExecutionCommand<?, ?> command, Exception e) {
        CommonExecutionStatus status = command.getExecutionStatus();
        if (e instanceof SAXParseException) {
            SAXParseException se = (SAXParseException) e;
            // The cause is recorded when present, else the parse exception. Its own message is
            // still added as description 200, so the outer text is kept.
            StatusItem si = status.addItem(SeverityLevel.FATAL, 202, se.getCause() == null ? se : se.getCause());
            si.setLineNumber(se.getLineNumber());
            si.setColumnNumber(se.getColumnNumber());
            si.setSystemId(se.getSystemId());
            si.addDescription(200, se.getMessage());
        } else if (e.getCause() != null && e.getCause().getMessage() != null) {
            status.addItem(SeverityLevel.FATAL, 202, e.getCause());
        } else {
            status.addItem(SeverityLevel.FATAL, 202, e);
        }
    }

    /**
     * Throws MapExecutionException with the status text when its highest severity is above the
     * exception threshold; with no threshold set, never.
     */
    protected void checkExceptionThreshold(CommonExecutionStatus status) {
        // The whole status text becomes the exception message.
        if (getExceptionThreshold() != null && status.getHighestSeverityLevel().isGreaterThan(getExceptionThreshold())) {
            throw new MapExecutionException(status.toString());
        }
    }
}
