package org.talend.transform.camel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.camel.Exchange;
import org.apache.camel.InvalidPayloadException;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.Service;
import org.apache.camel.spi.Synchronization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorCallback;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.w3c.dom.NodeList;

/**
 * Represents a TDM mapping, which can executes a mapping to convert a message.
 * It has methods to support the common attributes that a component might have,
 * like version, log level, and terminal.
 *
 */
public class TdmProcessor implements Processor, Service
{
    private static Logger logger =
        LoggerFactory.getLogger(TdmProcessor.class);

    /**
     * Camel property set with the map execution status after the map has been
     * executed.
     */
    public static final String EXECUTION_STATUS =
        "com.valtano.transform.executionStatus";

    /**
     * Accepted values of the exceptionThreshold property, matched ignoring case. WARNING maps to
     * SeverityLevel.WARN.
     */
    public static final String THRESHOLD_WARNING = "WARNING";
    public static final String THRESHOLD_ERROR = "ERROR";
    public static final String THRESHOLD_FATAL = "FATAL";

    public static final String OUTPUT_DEFAULT = "default";
    public static final String OUTPUT_STRING = "string";
    public static final String OUTPUT_BYTE_ARRAY = "byteArray";
    public static final String OUTPUT_INPUT_STREAM = "inputStream";
    public static final String OUTPUT_OBJECT = "object";

    /**
     * Integer forms stored in _outputType, each paired with the OUTPUT_* string of the same name.
     */
    protected static final int OUTPUT_INT_DEFAULT = 0;
    protected static final int OUTPUT_INT_STRING = 1;
    protected static final int OUTPUT_INT_BYTE_ARRAY = 2;
    protected static final int OUTPUT_INT_INPUT_STREAM = 3;
    protected static final int OUTPUT_INT_OBJECT = 4;

    /**
     * Id of the component, mapped into the "cId" property.
     */
    private String _cid;

    /**
     * Path to the map, in the form PROJECT/Maps/.../RootMap
     */
    protected String _mapPath;

    /**
     * Version of the map, mapped into the "version" property.
     */
    private String _version;

    /**
     * If the Eclipse runtime is required, mapped into the
     * "requiresEclipseRuntime" property.
     */
    private boolean _requiresEclipseRuntime;

    /**
     * If the DSQL runtime is required, mapped into the "requiresDSQLRuntime" property.
     */
    private boolean _requiresDSQLRuntime;

    /**
     * If Java calls are allowed, mapped into the "allowJavaCall" property.
     */
    private boolean _allowJavaCall;

    /**
     * Determines if this is a terminal component, which ends a route.
     */
    private boolean _isTerminal = false;

    /**
     * Determines the type of input and output (source/result) used to perform
     * the transformation. It must be an OUTPUT_INT_* constant. Output type is
     * determined when the input is received, if it is not set, according to the
     * following mapping when the route is executed:
     *
     * If input type is String, OUTPUT_STRING is used. If input type is byte[],
     * OUTPUT_BYTE_ARRAY is used. If input type is InputStream,
     * OUTPUT_INPUT_STREAM is used. It is mapped into the "outputType" property.
     */
    protected int _outputType = OUTPUT_INT_DEFAULT;

    /**
     * Minimum severity at which an exception is set on the exchange, mapped
     * into the "exceptionThreshold" property.
     */
    protected SeverityLevel _exceptionThreshold = SeverityLevel.FATAL;

    /**
     * Controls logging of map execution.
     */
    private String _loggingLevel = "none";

    /**
     * Executes the map, whose properties are stored in the other fields.
     */
    private MapExecutor _mapExecutor;

    /**
     * Path of the element receiving the exchange source. If set, the source
     * is passed to the command keyed by this path.
     */
    private String _exchangeSourceElemPath;

    /**
     * Creates an instance of the processor.
     */
    public TdmProcessor(String mapPath)
    {
        // The path must contain "/" and "Maps/", because getMapLocation splits on them at start
        // and on every message.
        _mapPath = mapPath;
        // Default value of the cId is a random uuid.
        _cid = UUID.randomUUID().toString();
    }

    /**
     * Starts the processor, allocating all resources that can be statically
     * used.
     */
    public synchronized void start()
        throws TdmException
    {
        // Synchronized with stop, so concurrent lazy starts from process create only one executor.
        if (_mapExecutor != null) {
            // do not start twice
            return;
        }

        try {
            // Eclipse wins when both runtime flags are set. The runtime, cid, logging level and
            // threshold are read only here, so later changes need stop and start.
            MapExecutor exec = _requiresEclipseRuntime
                ? MapExecutorFactory.forEclipse()
                : _requiresDSQLRuntime
                ? MapExecutorFactory.forDSQL()
                : MapExecutorFactory.forStandard();

            // Create a new executor instance.
            _mapExecutor = exec.createNew();

            _mapExecutor.setLoggingLevel(_loggingLevel);
            _mapExecutor.setExceptionThreshold(_exceptionThreshold);

            _mapExecutor.setUp(_cid, getMapLocation());
        } catch (Exception ex) {
            throw new TdmException(
                MessageFormat.format(
                    TdmMessages.getString(
                        "TdmProcessor.ExceptionWhenStarting"),
                    this),
                ex);
        }
    }

    /**
     * Builds the map location from the map path and version.
     */
    private MapLocation getMapLocation()
    {
        // The project is the text before the first "/", and the map path is what follows the first
        // "Maps/". For "Proj/Maps/a/Root", idx 4 gives "Proj", and 5 + 5 = 10 gives "a/Root". A
        // path without "/" fails with StringIndexOutOfBoundsException.
        int idx = _mapPath.indexOf("/");
        String projectName = _mapPath.substring(0, idx);
        idx = _mapPath.indexOf("Maps/");
        String mapPath = _mapPath.substring(idx + "Maps/".length());
        return new MapLocation(projectName, mapPath, _version);
    }

    /**
     * Stops the processor, releasing any resources held.
     */
    public synchronized void stop()
        throws TdmException
    {
        // Clearing the executor lets the next start or process build a fresh one with the current
        // settings.
        if (_mapExecutor != null) {
            _mapExecutor.cleanUp();
            _mapExecutor = null;
        }
    }

    @Override
    public void process(Exchange exchange)
        throws TdmException
    {
        // This check is not synchronized; start checks again under the lock.
        if (_mapExecutor == null) {
            // Start lazily if not started yet
            start();
        }

        final Message message = exchange.getIn();
        if (logger.isDebugEnabled()) {
            logger.debug("executing: " + _mapPath + " on: " + message);
        }

        // A new command is created for each exchange and freed after it.
        MapExecutionCommand command =
            _mapExecutor.createMapExecutionCommand(getMapLocation());

        // This must run before createResult. While the output type is still default, the first
        // payload type seen (String, byte[] or InputStream) fixes it for this exchange and every
        // later one.
        Source source = getSource(message);
        // With an element path, the source is keyed by that path. When no Source could be built,
        // the body is passed as an object source instead, and a null body passes a null source.
        if (_exchangeSourceElemPath != null && source != null) {
            Map<String, Source> sources = new HashMap<String, Source>();
            sources.put(_exchangeSourceElemPath, source);
            command.setSources(sources);
        } else {
            if (source == null && message.getBody() != null) {
                command.setObjectSource(message.getBody());
            } else {
                command.setSource(source);
            }
        }

        // A null result means the executor hands back an object that replaces the body directly.
        // This happens when the command needs Java output or the output type is object.
        // Terminal maps get no result.
        if (!isTerminal()) {
            Result result = createResult(command.requiresJavaOutput());
            if (result == null) {
                // Object result, set the message to the result Object
                command.setObjectResult(new MapExecutorCallback() {
                    @Override
                    public void setResult(Object objectResult)
                    {
                        message.setBody(objectResult);
                    }
                });
            } else {
                command.setResult(result);
            }
        }

        // Message headers become the map's execution properties.
        command.setExecutionProperties(exchange.getIn().getHeaders());
        command.setAllowJavaCall(_allowJavaCall);

        try {
            execute(exchange, command);
        } catch (MapConfigurationException | MapExecutionException e) {
            MapExecutionStatus status = command.getExecutionStatus();
            if (status == null) {
                TdmException te = new TdmException(e);
                exchange.setException(te);
                throw te;
            }
            TdmException te = new TdmException(status, e);
            exchange.setProperty(EXECUTION_STATUS, status);
            throw te;
        } finally {
            // Runs after every execution. In the inputStream case, resources are freed once the
            // exchange completes, after post-processing.
            if (_outputType != OUTPUT_INT_INPUT_STREAM) {
                command.freeExecutionResources();
            }
        }
    }

    private void execute(final Exchange exchange,
        final MapExecutionCommand command)
    {
        // For inputStream output, the body becomes the stream returned by executeToStream. Status,
        // logging and the result are handled once the exchange completes or fails.
        if (_outputType == OUTPUT_INT_INPUT_STREAM) {
            // With inputStream output, post-processing is done once the exchange completes
            exchange.getExchangeExtension().addOnCompletion(new Synchronization() {
                @Override
                public void onComplete(Exchange exchange)
                {
                    try {
                        TdmProcessor.this.postProcess(exchange, command);
                    } finally {
                        command.freeExecutionResources();
                    }
                }

                @Override
                public void onFailure(Exchange exchange)
                {
                    try {
                        TdmProcessor.this.postProcess(exchange, command);
                    } finally {
                        command.freeExecutionResources();
                    }
                }
            });
            exchange.getIn().setBody(command.executeToStream());
        } else {
            command.execute();
            postProcess(exchange, command);
        }
    }

    private void postProcess(Exchange exchange, MapExecutionCommand command)
        throws MapConfigurationException, MapExecutionException
    {
        // Set the execution status to the exchange
        MapExecutionStatus status = command.getExecutionStatus();
        // The status property is set on every post-processed exchange, whatever its severity.
        exchange.setProperty(EXECUTION_STATUS, status);

        // WARN goes to the warn log and ERROR or higher to the error log; lower severities are not
        // logged.
        if (status.getHighestSeverityLevel() == SeverityLevel.WARN) {
            // Log any warnings
            if (logger.isWarnEnabled()) {
                logger.warn(status.toString());
            }
        } else if (status.getHighestSeverityLevel().isGreaterOrEqualsTo(
            SeverityLevel.ERROR)) {
            if (logger.isErrorEnabled()) {
                logger.error(status.toString());
            }
        }

        // Reaching the threshold sets the exception on the exchange without throwing, and the
        // result below still replaces the body. The threshold defaults to FATAL.
        if (status.getHighestSeverityLevel().isGreaterOrEqualsTo(
            _exceptionThreshold)) {
            exchange.setException(new TdmException(status));
        }

        setResult(exchange, command.getResult());
    }

    /**
     * Sets the result to the in message body.
     *
     * @param exchange
     * @param result
     */
    private void setResult(Exchange exchange, Result result)
    {
        try {
            Object out = null;
            // If the result is a stream result, we get the value of the output stream
            // Either from the underlying writer or output stream
            if (result instanceof StreamResult) {
                StreamResult sr = ((StreamResult) result);
                // A StringWriter result becomes a String body, and the writer is closed after
                // reading.
                if (sr.getWriter() != null && sr.getWriter() instanceof StringWriter) {
                    StringWriter sw = (StringWriter) sr.getWriter();
                    out = sw.toString();

                    if (logger.isDebugEnabled()) {
                        logger.debug("transform: " + out);
                    }

                    sw.close();
                } else if (sr.getOutputStream() != null) {
                    Object resultObject = sr.getOutputStream();
                    // A ByteArrayOutputStream becomes a byte[] body, while any other output stream
                    // leaves the StreamResult itself as the body. Either stream is closed.
                    if (resultObject instanceof ByteArrayOutputStream) {
                        out = ((ByteArrayOutputStream) resultObject).toByteArray();
                    } else {
                        // Other output stream, keep the result itself without copying anything
                        out = result;
                    }

                    OutputStream os = (OutputStream) resultObject;
                    os.close();

                    if (logger.isDebugEnabled()) {
                        logger.debug("transform: " + out);
                    }
                }
            }

            // With no writer or stream, or with an object result already delivered through the
            // callback, the body is left as it is.
            if (out == null) {
                return;
            }

            // Sets the body of the message
            Message message = exchange.getIn();

            message.setBody(out);
        } catch (IOException ex) {
            exchange.setException(new TdmException("Unexpected IOException", ex));
        }
    }

    /**
     * Retrieves the source from the message.
     *
     * @param message
     * @return
     */
    private Source getSource(Message message)
    {
        try {
            Object payload = message.getBody();
            if (payload instanceof String) {
                return getSource((String) payload);
            }
            if (payload instanceof byte[]) {
                return getSource((byte[]) payload);
            }
            if (payload instanceof InputStream) {
                return getSource(((InputStream) payload));
            }
            if (payload instanceof NodeList) {
                // Node list payload: use the mandatory body to get it as a string
                return getSource(message.getMandatoryBody(String.class));
            }
            //  Otherwise try to get it as a StreamSource or DOMSource,
            //  null is returned if neither conversion is possible
            Source source = message.getBody(StreamSource.class);
            if (source == null) {
                source = message.getBody(DOMSource.class);
            }
            return source;
        } catch (InvalidPayloadException e) {
            throw new TdmException(e);
        }
    }

    private Source getSource(String s)
    {
        StringReader sr = new StringReader(s);
        Source source = new StreamSource(sr);
        // Only fills in a default; an explicitly set outputType is never overridden.
        if (_outputType == OUTPUT_INT_DEFAULT) {
            _outputType = OUTPUT_INT_STRING;
        }
        return source;
    }

    private Source getSource(byte[] bytes)
    {
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        Source source = new StreamSource(is);
        if (_outputType == OUTPUT_INT_DEFAULT) {
            _outputType = OUTPUT_INT_BYTE_ARRAY;
        }
        return source;
    }

    private Source getSource(InputStream is)
    {
        Source source = new StreamSource(is);
        if (_outputType == OUTPUT_INT_DEFAULT) {
            _outputType = OUTPUT_INT_INPUT_STREAM;
        }
        return source;
    }

    private Result createResult(boolean requiresJavaOutput)
    {
        if (requiresJavaOutput) {
            return null;
        }
        switch (_outputType) {
        // Default reaches here when the body was not a String, byte[], InputStream or NodeList.
        case OUTPUT_INT_DEFAULT:
        case OUTPUT_INT_STRING: {
            return new StreamResult(new StringWriter());
        }
        case OUTPUT_INT_BYTE_ARRAY: {
            return new StreamResult(new ByteArrayOutputStream());
        }
        case OUTPUT_INT_INPUT_STREAM: {
            // No writer or stream is attached here, so setResult leaves the body that execute set
            // from executeToStream.
            return new StreamResult();
        }
        }
        // Reached for OUTPUT_INT_OBJECT, which takes the object callback path.
        return null;
    }

    /**
     * Returns whether the Eclipse runtime is required to perform the
     * transformation.
     *
     * @return
     */
    public boolean isRequiresEclipseRuntime()
    {
        return _requiresEclipseRuntime;
    }

    /**
     * Sets whether the Eclipse runtime is required to perform the
     * transformation.
     *
     * @param requiresEclipseRuntime
     */
    public void setRequiresEclipseRuntime(boolean requiresEclipseRuntime)
    {
        _requiresEclipseRuntime = requiresEclipseRuntime;
    }

    /**
     * Returns whether the DSQL runtime is required to perform the
     * transformation.
     *
     * @return
     */
    public boolean isRequiresDSQLRuntime()
    {
        return _requiresDSQLRuntime;
    }

    /**
     * Sets whether the DSQL runtime is required to perform the
     * transformation.
     *
     * @param requiresDSQLRuntime
     */
    public void setRequiresDSQLRuntime(boolean requiresDSQLRuntime)
    {
        _requiresDSQLRuntime = requiresDSQLRuntime;
    }

    public boolean isAllowJavaCall()
    {
        return _allowJavaCall;
    }

    public void setAllowJavaCall(boolean allowJavaCall)
    {
        _allowJavaCall = allowJavaCall;
    }

    /**
     * Get Id of the component.
     *
     * @return
     */
    public String getCid()
    {
        return _cid;
    }

    /**
     * Set Id of the component.
     *
     * @param cId
     */
    public void setCid(String cId)
    {
        _cid = cId;
    }

    /**
     * Get Path to the map, in the form PROJECT/Maps/.../RootMap
     *
     * @return
     */
    public String getMapPath()
    {
        return _mapPath;
    }

    /**
     * Set Path to the map, in the form PROJECT/Maps/.../RootMap
     *
     * @param mapPath
     */
    public void setMapPath(String mapPath)
    {
        _mapPath = mapPath;
    }

    /**
     * Get Version of the map
     *
     * @return
     */
    public String getVersion()
    {
        return _version;
    }

    /**
     * Set Version of the map
     *
     * @param version
     */
    public void setVersion(String version)
    {
        _version = version;
    }

    /**
     * Get the logging level of map execution.
     *
     * @return
     */
    public String getLoggingLevel()
    {
        return _loggingLevel;
    }

    /**
     * Set the logging level of map execution.
     *
     * @param loggingLevel
     */
    public void setLoggingLevel(String loggingLevel)
    {
        _loggingLevel = loggingLevel;
    }

    public String getExceptionThreshold()
    {
        switch (_exceptionThreshold) {
        // WARN is reported as "WARNING", the same spelling setExceptionThreshold accepts.
        case WARN:
            return THRESHOLD_WARNING;
        case ERROR:
            return THRESHOLD_ERROR;
        case FATAL:
            return THRESHOLD_FATAL;
        default:
            // No other severity level can be set through setExceptionThreshold.
            throw new RuntimeException(MessageFormat.format(
                TdmMessages.getString(
                    "TdmProcessor.ExceptionThreshold"), //$NON-NLS-1$
                _exceptionThreshold));
        }
    }

    public void setExceptionThreshold(String threshold)
    {
        // Matched ignoring case; a null argument throws NullPointerException.
        if (threshold.equalsIgnoreCase(THRESHOLD_WARNING)) {
            _exceptionThreshold = SeverityLevel.WARN;
        } else if (threshold.equalsIgnoreCase(THRESHOLD_ERROR)) {
            _exceptionThreshold = SeverityLevel.ERROR;
        } else if (threshold.equalsIgnoreCase(THRESHOLD_FATAL)) {
            _exceptionThreshold = SeverityLevel.FATAL;
        } else {
            throw new IllegalArgumentException(MessageFormat.format(
                TdmMessages.getString("TdmProcessor.ExceptionThreshold"), //$NON-NLS-1$
                threshold));
        }
    }

    public void setOutputType(String outputType)
    {
        // Matched ignoring case. Unknown names throw IllegalArgumentException, and null throws
        // NullPointerException.
        if (outputType.equalsIgnoreCase(OUTPUT_DEFAULT)) {
            _outputType = OUTPUT_INT_DEFAULT;
        } else if (outputType.equalsIgnoreCase(OUTPUT_STRING)) {
            _outputType = OUTPUT_INT_STRING;
        } else if (outputType.equalsIgnoreCase(OUTPUT_BYTE_ARRAY)) {
            _outputType = OUTPUT_INT_BYTE_ARRAY;
        } else if (outputType.equalsIgnoreCase(OUTPUT_INPUT_STREAM)) {
            _outputType = OUTPUT_INT_INPUT_STREAM;
        } else if (outputType.equalsIgnoreCase(OUTPUT_OBJECT)) {
            _outputType = OUTPUT_INT_OBJECT;
        } else {
            throw new IllegalArgumentException(MessageFormat.format(
                TdmMessages.getString("TdmProcessor.OutputType"), outputType));
        }
    }

    public String getOutputType()
    {
        switch (_outputType) {
        case OUTPUT_INT_DEFAULT:
            return OUTPUT_DEFAULT;
        case OUTPUT_INT_STRING:
            return OUTPUT_STRING;
        case OUTPUT_INT_BYTE_ARRAY:
            return OUTPUT_BYTE_ARRAY;
        case OUTPUT_INT_INPUT_STREAM:
            return OUTPUT_INPUT_STREAM;
        case OUTPUT_INT_OBJECT:
            return OUTPUT_OBJECT;
        default:
            throw new IllegalArgumentException(MessageFormat.format(
                TdmMessages.getString("TdmProcessor.OutputType"), _outputType));
        }
    }

    /**
     * Returns whether this route is terminal.
     */
    public boolean isTerminal()
    {
        return _isTerminal;
    }

    /**
     * Sets whether this route is terminal.
     */
    public void setTerminal(boolean isTerminal)
    {
        _isTerminal = isTerminal;
    }

    public void setExchangeSourceElemPath(String exchangeSourceElemPath)
    {
        _exchangeSourceElemPath = exchangeSourceElemPath;
    }
}
