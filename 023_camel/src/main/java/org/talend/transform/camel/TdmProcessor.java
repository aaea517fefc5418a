package org.talend.transform.camel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.UUID;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.camel.Exchange;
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

/**
 * Camel processor that executes a Talend Java map within a standard Camel route. The transformation occurs
 * in-place: the input can be any arbitrary body type ( as long as the map supports it as input ), and the output of
 * the transformation will be set as the input body.
 */
public class TdmProcessor implements Processor, Service {

    private static Logger logger = LoggerFactory.getLogger(TdmProcessor.class);

    /**
     * camel property
     */
    public static final String EXECUTION_STATUS = "com.valtano.transform.executionStatus";

    /**
     * Values to set ExceptionThreshold
     */
    public final static String THRESHOLD_WARNING = "WARNING";
    public final static String THRESHOLD_ERROR = "ERROR";
    public final static String THRESHOLD_FATAL = "FATAL";

    /**
     * Values to set OutputType
     */
    public final static String OUTPUT_DEFAULT = "default";
    public final static String OUTPUT_STRING = "string";
    public final static String OUTPUT_BYTE_ARRAY = "byteArray";
    public final static String OUTPUT_INPUT_STREAM = "inputStream";

    /*
     * Values OutputType
     */
    protected static final int OUTPUT_INT_DEFAULT = 0;
    protected static final int OUTPUT_INT_STRING = 1;
    protected static final int OUTPUT_INT_BYTE_ARRAY = 2;
    protected static final int OUTPUT_INT_INPUT_STREAM = 3;

    /**
     * Unique identifier for this processor
     */
    private String _cid;

    /**
     * Map defintion path
     */
    protected String _mapPath;

    /**
     * Map definition version
     */
    private String _version;

    /**
     * Indicates whether this map requires to use Eclipse runtime
     */
    private boolean _requiresEclipseRuntime;

    /**
     * Whether the map will be a terminal element or not
     */
    private boolean _isTerminal = false;

    /**
     * Configured output type of the map.
     */
    protected int _outputType = OUTPUT_INT_DEFAULT;

    /**
     * If the map raises execution (exception or warning) with a severity higher or equals to this threshold, the
     * corresponding exception is set on the exchange
     */
    protected SeverityLevel _exceptionThreshold = SeverityLevel.FATAL;

    /**
     * Logging level of the map
     */
    private String _loggingLevel = "none";

    /**
     * Map executor used to execute maps
     */
    private MapExecutor _mapExecutor;

    /**
     * Creates a processor for the given map path, with a random unique identifier
     *
     * @param mapPath
     */
    public TdmProcessor(String mapPath) {
        _mapPath = mapPath;
        // The random id identifies this processor to the executor at setUp. setCid replaces it and
        // must precede start.
        _cid = UUID.randomUUID().toString();
    }

    /*
     * ==================================================================== ================ Camel Service Methods
     * ====================================================================
     */

    public void start() throws TdmException {
        try {
            // The executor kind is fixed at start, so setRequiresEclipseRuntime must be called
            // before start.
            _mapExecutor = MapExecutorFactory.get(_requiresEclipseRuntime).createNew();
            _mapExecutor.setLoggingLevel(_loggingLevel);
            // Threshold and logging level reach the executor only here, at start. A later
            // setExceptionThreshold changes only the check in postProcess.
            _mapExecutor.setExceptionThreshold(_exceptionThreshold);
            _mapExecutor.setUp(_cid, getMapLocation());
        } catch (Exception ex) {
            throw new TdmException(MessageFormat.format(TdmMessages.getString("TdmProcessor.ExceptionWhenStarting"), this), ex);
        }
    }

    /**
     * @return the map location derived from the project name and the path below "Maps/"
     */
    private MapLocation getMapLocation() {
        // Map path must contain "/" and "Maps/". For "Proj/Maps/sub/m1" the project is "Proj" and
        // the map path is "sub/m1". Without "/", substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int idx = _mapPath.indexOf("/");
        String projectName = _mapPath.substring(0, idx);
        idx = _mapPath.indexOf("Maps/");
        String mapPath = _mapPath.substring(idx + "Maps/".length());
        return new MapLocation(projectName, mapPath, _version);
    }

    public void stop() throws TdmException {
        // Safe to call twice. The next process call restarts the executor.
        if (_mapExecutor != null) {
            _mapExecutor.cleanUp();
            _mapExecutor = null;
        }
    }

    /*
     * ==================================================================== ============ Processor Interface
     * ====================================================================
     */

    @Override
    public void process(final Exchange exchange) throws TdmException {
        // Starts lazily when the processor was not started or was stopped. Failures surface as
        // TdmException.
        if (_mapExecutor == null) {
            start();
        }
        // Input stays in the in message.
        final Message message = exchange.getIn();
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("executing: ").append(_mapPath).append(" on: ").append(message).toString());
        }
        MapExecutionCommand command = _mapExecutor.createMapExecutionCommand(getMapLocation());
        // Set the proper source parameter.
        Source source = getSource(message);
        // No Source could be derived, so the raw body object goes to the map. A null body with no
        // source passes a null Source.
        if (source == null && message.getBody() != null) {
            command.setObjectSource(message.getBody());
        } else {
            command.setSource(source);
        }
        // Terminal maps get no result. In stream mode the body is still replaced by the stream in
        // execute.
        if (!isTerminal()) {
            Result result = createResult(command.requiresJavaOutput());
            // Null means the map needs Java output or the output type is unknown. The callback
            // then writes the map's object into the in message.
            if (result == null) {
                command.setObjectResult(new MapExecutorCallback() {

                    @Override
                    public void setResult(Object objectResult) {
                        message.setBody(objectResult);
                    }
                });
            } else {
                command.setResult(result);
            }
        }
        // Add Execution properties
        command.setExecutionProperties(exchange.getIn().getHeaders());
        try {
            execute(exchange, command);
        } catch (MapConfigurationException | MapExecutionException e) {
            // With no status, the exception is set on the exchange and thrown. With a status, only
            // the status property is set before throwing.
            MapExecutionStatus status = (MapExecutionStatus) command.getExecutionStatus();
            if (status == null) {
                TdmException te = new TdmException(e);
                exchange.setException(te);
                throw te;
            }
            TdmException te = new TdmException(status, e);
            // Even in case of exception, we set status property
            exchange.setProperty(EXECUTION_STATUS, status);
            throw te;
        } finally {
            // Runs on every path, including stream output, where postProcess happens later at
            // completion.
            command.freeExecutionResources();
        }
    }

    /**
     * @param exchange
     * @param command
     */
    private void execute(final Exchange exchange, final MapExecutionCommand command) {
        // with a stream output, post-processing is deferred until the exchange completes or fails
        if (_outputType == OUTPUT_INT_INPUT_STREAM) {
            // With stream output the map result is not ready yet, so postProcess runs when the
            // exchange ends. It runs on failure too, so the status property is always set.
            exchange.addOnCompletion(new Synchronization() {

                @Override
                public void onComplete(Exchange exchange) {
                    postProcess(exchange, command);
                }

                @Override
                public void onFailure(Exchange exchange) {
                    postProcess(exchange, command);
                }
            });
            exchange.getIn().setBody(command.executeToStream());
        } else {
            command.execute();
            postProcess(exchange, command);
        }
    }

    /**
     * @param exchange
     * @param command
     * @throws MapConfigurationException
     * @throws MapExecutionException
     */
    private void postProcess(final Exchange exchange, final MapExecutionCommand command) throws MapConfigurationException,
            MapExecutionException {
        MapExecutionStatus status = (MapExecutionStatus) command.getExecutionStatus();
        exchange.setProperty(EXECUTION_STATUS, status);
        // WARN is logged as a warning and ERROR or above as an error. Lower levels are not logged.
        if (status.getHighestSeverityLevel() == SeverityLevel.WARN) {
            if (logger.isWarnEnabled()) {
                logger.warn(status.toString());
            }
        } else if (status.getHighestSeverityLevel().isGreaterOrEqualsTo(SeverityLevel.ERROR)) {
            if (logger.isErrorEnabled()) {
                logger.error(status.toString());
            }
        }
        // The exception is only set on the exchange, not thrown, so the result is still copied
        // into the body below.
        if (status.getHighestSeverityLevel().isGreaterOrEqualsTo(_exceptionThreshold)) {
            TdmException tdmExc = new TdmException(status);
            exchange.setException(tdmExc);
        }
        setResult(exchange, command.getResult());
    }

    private void setResult(final Exchange exchange, final Result result) {
        try {
            Object out = null;
            // Only StreamResult is unwrapped. A StringWriter gives a String body and a
            // ByteArrayOutputStream gives a byte[] body. Any other output stream makes the
            // StreamResult itself the body.
            if (result instanceof StreamResult) {
                StreamResult streamResult = (StreamResult) result;
                if (streamResult.getWriter() != null && streamResult.getWriter() instanceof StringWriter) {
                    StringWriter stringWriter = (StringWriter) streamResult.getWriter();
                    out = stringWriter.toString();
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("transform: ").append(out).toString());
                    }
                    // Closing a StringWriter does not affect the string already read.
                    stringWriter.close();
                } else if (streamResult.getOutputStream() != null) {
                    Object resultObject = streamResult.getOutputStream();
                    if (resultObject instanceof ByteArrayOutputStream) {
                        out = ((ByteArrayOutputStream) resultObject).toByteArray();
                    } else {
                        out = result;
                    }
                    OutputStream outputStream = (OutputStream) resultObject;
                    outputStream.close();
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("transform: ").append(out).toString());
                    }
                }
            }
            // A null out leaves the body untouched. This happens with the empty StreamResult of
            // the stream case, where the body already holds the stream, and with a non-stream
            // Result.
            if (out == null) {
                return;
            }

            Message message = exchange.getIn();
            message.setBody(out);
        } catch (IOException ex) {
            TdmException tdmExc = new TdmException("Unexpected IOException", ex);
            exchange.setException(tdmExc);
        }
    }

    /**
     * The reader and streams are handed to the map inside the Source, so they are not closed here.
     */
    @SuppressWarnings("resource")
    private Source getSource(Message message) {
        Object payload = message.getBody();
        Source source = null;
        if (payload instanceof String) {
            StringReader reader = new StringReader((String) payload);
            source = new StreamSource(reader);
            // DEFAULT is resolved only once and the field keeps the new value. If the first body
            // is a String, later exchanges with byte[] bodies still get String output.
            if (_outputType == OUTPUT_INT_DEFAULT) {
                _outputType = OUTPUT_INT_STRING;
            }
        } else if (payload instanceof byte[]) {
            byte[] bytes = (byte[]) payload;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            source = new StreamSource(inputStream);
            if (_outputType == OUTPUT_INT_DEFAULT) {
                _outputType = OUTPUT_INT_BYTE_ARRAY;
            }
        } else if (payload instanceof InputStream) {
            source = new StreamSource((InputStream) payload);
            if (_outputType == OUTPUT_INT_DEFAULT) {
                _outputType = OUTPUT_INT_INPUT_STREAM;
            }
        } else {
            // Other body types rely on Camel conversion, first to StreamSource, then to DOMSource.
            // Both may yield null.
            source = message.getBody(StreamSource.class);
            if (source == null) {
                source = message.getBody(DOMSource.class);
            }
        }
        return source;
    }

    /**
     * @param requiresJavaOutput whether or not the map use java output(for case of multi-outputs maps).
     * @return result to be set to exchange.
     */
    private Result createResult(boolean requiresJavaOutput) {
        if (requiresJavaOutput) {
            return null;
        }
        switch (_outputType) {
        case OUTPUT_INT_DEFAULT:
        case OUTPUT_INT_STRING:
            // DEFAULT still unresolved here means the body was none of String, byte[] or
            // InputStream, so String output is used.
            return new StreamResult(new StringWriter());
        case OUTPUT_INT_BYTE_ARRAY:
            return new StreamResult(new ByteArrayOutputStream());
        case OUTPUT_INT_INPUT_STREAM:
            // Carries neither writer nor stream, so setResult leaves the body set by
            // executeToStream.
            return new StreamResult();
        }
        return null;
    }

    /* Getters and Setters */

    /**
     * @return whether or not this map requires eclipse runtime to execute.
     */
    public boolean isRequiresEclipseRuntime() {
        return _requiresEclipseRuntime;
    }

    /**
     * @param requiresEclipseRuntime whether or not this map requires eclipse runtime to execute
     */
    public void setRequiresEclipseRuntime(boolean requiresEclipseRuntime) {
        this._requiresEclipseRuntime = requiresEclipseRuntime;
    }

    /**
     * @return Cid
     */
    public String getCid() {
        return this._cid;
    }

    /**
     * @param cId the cId to set
     */
    public void setCid(String cId) {
        this._cid = cId;
    }

    /**
     * @return the MapPath
     */
    public String getMapPath() {
        return this._mapPath;
    }

    /**
     * @param mapPath the MapPath to set
     */
    public void setMapPath(String mapPath) {
        this._mapPath = mapPath;
    }

    /**
     * @return map version
     */
    public String getVersion() {
        return _version;
    }

    /**
     * @param version map version
     */
    public void setVersion(String version) {
        this._version = version;
    }

    /**
     * @return the logging level
     */
    public String getLoggingLevel() {
        return this._loggingLevel;
    }

    /**
     * @param loggingLevel the logging level to set
     */
    public void setLoggingLevel(String loggingLevel) {

        this._loggingLevel = loggingLevel;
    }

    /**
     * @return the ExceptionThreshold
     */
    public String getExceptionThreshold() {

        switch (_exceptionThreshold) {
        // SeverityLevel.WARN maps to the string "WARNING". Other levels throw.
        case WARN:
            return THRESHOLD_WARNING;
        case ERROR:
            return THRESHOLD_ERROR;
        case FATAL:
            return THRESHOLD_FATAL;
        default:
            throw new RuntimeException(MessageFormat.format(TdmMessages.getString("TdmProcessor.ExceptionThreshold"),
                    _exceptionThreshold));
        }
    }

    /**
     * @param threshold the ExceptionThreshold to set
     */
    public void setExceptionThreshold(String threshold) {

        // set _exceptionThreshold, default value is FATAL
        if (threshold.equalsIgnoreCase(THRESHOLD_WARNING)) {
            _exceptionThreshold = SeverityLevel.WARN;
        } else if (threshold.equalsIgnoreCase(THRESHOLD_ERROR)) {
            _exceptionThreshold = SeverityLevel.ERROR;
        } else if (threshold.equalsIgnoreCase(THRESHOLD_FATAL)) {
            _exceptionThreshold = SeverityLevel.FATAL;
        } else {
            throw new IllegalArgumentException(MessageFormat.format(TdmMessages.getString("TdmProcessor.ExceptionThreshold"),
                    threshold));
        }
    }

    /**
     * @param outputType the OutputType to set
     */
    public void setOutputType(String outputType) {
        // set _outputType, default value is DEFAULT
        if (outputType.equalsIgnoreCase(OUTPUT_DEFAULT)) {
            _outputType = OUTPUT_INT_DEFAULT;
        } else if (outputType.equalsIgnoreCase(OUTPUT_STRING)) {
            _outputType = OUTPUT_INT_STRING;
        } else if (outputType.equalsIgnoreCase(OUTPUT_BYTE_ARRAY)) {
            _outputType = OUTPUT_INT_BYTE_ARRAY;
        } else if (outputType.equalsIgnoreCase(OUTPUT_INPUT_STREAM)) {
            _outputType = OUTPUT_INT_INPUT_STREAM;
        } else {
            throw new IllegalArgumentException(MessageFormat.format(TdmMessages.getString("TdmProcessor.OutputType"),
                    outputType));
        }
    }

    /**
     * @return the OutputType
     */
    public String getOutputType() {

        switch (_outputType) {
        case OUTPUT_INT_DEFAULT:
            return OUTPUT_DEFAULT;
        case OUTPUT_INT_STRING:
            return OUTPUT_STRING;
        case OUTPUT_INT_BYTE_ARRAY:
            return OUTPUT_BYTE_ARRAY;
        case OUTPUT_INT_INPUT_STREAM:
            return OUTPUT_INPUT_STREAM;
        default:
            throw new IllegalArgumentException(MessageFormat.format(TdmMessages.getString("TdmProcessor.OutputType"), Integer
                    .valueOf(_outputType)));
        }
    }

    /**
     * @return whether or not this map is terminal, ie, won't produce any output.
     */
    public boolean isTerminal() {
        return _isTerminal;
    }

    /**
     * @param isTerminal whether or not this map is terminal, ie, won't produce any output
     */
    public void setTerminal(boolean isTerminal) {
        this._isTerminal = isTerminal;
    }

}
