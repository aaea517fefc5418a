package org.talend.transform.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.Service;
import org.apache.camel.support.DefaultPollingEndpoint;
import org.apache.camel.support.DefaultProducer;

/**
 * Represents a TDM mapping, which can executes a mapping to convert a message.
 * It has methods to support the common attributes that a component might have,
 * like version, log level, and terminal.
 */
public class TdmEndpoint extends DefaultPollingEndpoint implements Service
{
    protected TdmProcessor _processor;

    private String _projectArchives;
    private String _projects;
    private String _devWorkspace;
    private String _devInstall;

    /**
     * All mapping settings live in the processor created here, so every property setter below
     * relies on it existing before URI options are applied.
     */
    TdmEndpoint(String uri, String path, TdmComponent tdmComponent)
        throws Exception
    {
        setEndpointUri(uri);
        setComponent(tdmComponent);
        setCamelContext(tdmComponent.getCamelContext());
        _processor = new TdmProcessor(path);
    }

    public boolean isTerminal()
    {
        return _processor.isTerminal();
    }

    public void setTerminal(boolean isTerminal)
    {
        _processor.setTerminal(isTerminal);
    }

    public boolean isRequiresEclipseRuntime()
    {
        return _processor.isRequiresEclipseRuntime();
    }

    public void setRequiresEclipseRuntime(boolean requiresEclipseRuntime)
    {
        _processor.setRequiresEclipseRuntime(requiresEclipseRuntime);
    }

    public boolean isRequiresDSQLRuntime()
    {
        return _processor.isRequiresDSQLRuntime();
    }

    public void setRequiresDSQLRuntime(boolean requiresDSQLRuntime)
    {
        _processor.setRequiresDSQLRuntime(requiresDSQLRuntime);
    }

    public boolean isAllowJavaCall()
    {
        return _processor.isAllowJavaCall();
    }

    public void setAllowJavaCall(boolean allowJavaCall)
    {
        _processor.setAllowJavaCall(allowJavaCall);
    }

    public String getCid()
    {
        return _processor.getCid();
    }

    public void setCid(String cId)
    {
        _processor.setCid(cId);
    }

    public String getVersion()
    {
        return _processor.getVersion();
    }

    public void setVersion(String version)
    {
        _processor.setVersion(version);
    }

    /**
     * The option is accepted on the URI but its value is discarded, and the getter always returns
     * null.
     */
    public String getDummy()
    {
        return null;
    }

    public void setDummy(String dummy)
    {
    }

    public String getExceptionThreshold()
    {
        return _processor.getExceptionThreshold();
    }

    /**
     * Accepts WARNING, ERROR or FATAL in any case. Any other value makes the processor throw
     * IllegalArgumentException.
     */
    public void setExceptionThreshold(String exceptionThreshold)
    {
        _processor.setExceptionThreshold(exceptionThreshold);
    }

    public void setOutputType(String outputType)
    {
        _processor.setOutputType(outputType);
    }

    public String getOutputType()
    {
        return _processor.getOutputType();
    }

    public String getLoggingLevel()
    {
        return _processor.getLoggingLevel();
    }

    public void setLoggingLevel(String loggingLevel)
    {
        _processor.setLoggingLevel(loggingLevel);
    }

    /**
     * Starting an already started processor does nothing. Processing also starts it lazily if this
     * was never called.
     */
    public void start()
    {
        _processor.start();
    }

    /**
     * After stop, the next start or message builds a new executor, which is when changed runtime,
     * logging and threshold settings take effect.
     */
    public void stop()
    {
        _processor.stop();
    }

    public Producer createProducer()
        throws Exception
    {
        // Each message sent to the producer runs the mapping on the shared processor through
        // onExchange.
        return new DefaultProducer(this)
        {
            public void process(Exchange exchange)
                throws Exception
            {
                onExchange(exchange);
            }
        };
    }

    /**
     * Returns the single processor built in the constructor rather than a new one, so everything
     * using this endpoint shares its settings and executor.
     */
    protected Processor createProcessor()
        throws Exception
    {
        return _processor;
    }

    protected void onExchange(Exchange exchange)
        throws Exception
    {
        if (_processor == null) {
            createProcessor();
        }
        _processor.process(exchange);
    }

    public boolean isSingleton()
    {
        return false;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @return The project archives.
     */
    public String getProjectArchives()
    {
        return _projectArchives;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @param projectArchives The project archives.
     */
    public void setProjectArchives(String projectArchives)
    {
        // Any legacy property, even one set to null, switches the processor to the Eclipse
        // runtime. The runtime is chosen only when the processor starts.
        setUpLegacy();
        _projectArchives = projectArchives;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @return The projects.
     */
    public String getProjects()
    {
        return _projects;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @param projects The projects.
     */
    public void setProjects(String projects)
    {
        setUpLegacy();
        _projects = projects;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @return The development workspace.
     */
    public String getDevWorkspace()
    {
        return _devWorkspace;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @param devWorkspace The development workspace.
     */
    public void setDevWorkspace(String devWorkspace)
    {
        setUpLegacy();
        _devWorkspace = devWorkspace;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @return The development installation.
     */
    public String getDevInstall()
    {
        return _devInstall;
    }

    /**
     * Legacy property; setting it enables <code>requiresEclipseRuntime</code>.
     * @param devInstall The development installation.
     */
    public void setDevInstall(String devInstall)
    {
        setUpLegacy();
        _devInstall = devInstall;
    }

    /**
     * Same as <code>loggingLevel</code>.
     * @return The log.
     */
    public String getLog()
    {
        return getLoggingLevel();
    }

    /**
     * Same as <code>loggingLevel</code>.
     * @param log The log.
     */
    public void setLog(String log)
    {
        // Alias of loggingLevel; both names change the same processor value.
        setLoggingLevel(log);
    }

    private void setUpLegacy()
    {
        // When the executor is chosen, the Eclipse runtime takes precedence over
        // requiresDSQLRuntime.
        _processor.setRequiresEclipseRuntime(true);
    }

    public void setExchangeSourceElemPath(String exchangeSourceElemPath)
    {
        _processor.setExchangeSourceElemPath(exchangeSourceElemPath);
    }
}
