package org.talend.transform.runtime.base.map.executor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.runtime.base.executor.ExecutorBase;
import org.talend.transform.runtime.base.status.ExecutionStatus;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorCallback;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.Messages;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.ResourceExecutionCommand;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;

/**
 * Base of the map executors. It turns a command into a reader built from the map's input
 * configuration and a writer built from its output configuration, and leaves the run itself to
 * the subclass ({@link #execute(MapExecutionCommand, SourceXMLReader, ContentHandler)} and
 * {@link #executeToStream(MapExecutionCommand, SourceXMLReader, OutputStreamCallback)}).
 * <p>
 * Each execution gets a new {@link ExecutionStatus} (first item: code 351, the map's path). A
 * failure of the run becomes a FATAL item (code 202). At the end, the epilog hands an object
 * output to the command's callback, and throws MapExecutionException when the highest severity is
 * above the exception threshold.
 *
 * @param <T> concrete executor type, returned for chaining
 * @param <V> map configuration type
 */
public abstract class MapExecutorBase<T extends MapExecutor, V extends MapExecutorConfigBase> extends ExecutorBase<T, V>
		implements MapExecutor {

	private static final Logger LOG = LoggerFactory.getLogger(MapExecutorBase.class);

	/**
	 * Create the configuration of the map at the given location.
	 *
	 * @param cl class loader reading the map resources
	 * @param resourceLocation location of the map
	 * @param status status receiving configuration problems
	 * @return the map configuration
	 */
	public abstract V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation, MapExecutionStatus status);

	/**
	 * Configuration problems are collected in a status of their own.
	 */
	@Override
	public V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation) {
		return createExecutorConfig(cl, resourceLocation, new ExecutionStatus());
	}

	/**
	 * Run the map: the subclass sets its own content handler on the reader, parses, and sends the
	 * output to the writer.
	 */
	public abstract void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer);

	/**
	 * Run the map in a producer whose output is read from the returned stream, getting its writer
	 * from the callback.
	 */
	public abstract InputStream executeToStream(MapExecutionCommand command, SourceXMLReader reader,
			OutputStreamCallback callback) throws IOException;

	/**
	 * Called once the status of an execution is created, before the run.
	 */
	public abstract void executionProlog(MapExecutionCommand executionCommand, MapExecutionStatus status);

	/**
	 * Called once the run is over, before the threshold check.
	 */
	public abstract void executionEpilog(MapExecutionCommand executionCommand, MapExecutionStatus status);

	/**
	 * The instance id is not kept; the configuration is held by the map location.
	 */
	@Override
	public T setUp(String mapInstanceId, MapLocation mapLocation) throws MapConfigurationException {
		super.setUp(mapLocation);
		return self();
	}

	/**
	 * Uses the given configuration instead of loading one, replacing any held for the location.
	 */
	public T setUp(String mapInstanceId, MapLocation mapLocation, V config) {
		super.setUp(mapLocation, config);
		return self();
	}

	@Override
	public MapExecutionCommand createMapExecutionCommand(MapLocation mapLocation) {
		return new MapExecutionCommandImpl(this, mapLocation);
	}

	/**
	 * Failures of the run are recorded in the command's status. The epilog runs in finally and
	 * throws MapExecutionException when the status is above the exception threshold.
	 */
	public MapExecutionStatus execute(MapExecutionCommand command) {
		long startTime = System.currentTimeMillis();
		prolog(command);
		try {
			MapLocation mapLocation = command.getMapLocation();
			// Loads the configuration if this location was not set up yet.
			setUp(mapLocation);
			SourceXMLReader reader = getReader(command, getInConfig(mapLocation));
			execute(command, reader, getGenericWriter(command, getOutConfig(mapLocation), command.getResult()));
		} catch (Exception e) {
			reportException(command, e);
		} finally {
			epilog(command, startTime);
		}
		return command.getExecutionStatus();
	}

	/**
	 * The output is written over a StreamResult on the pipe. The epilog runs when the producer
	 * calls done, after the whole output is written. A failure before the run starts is recorded,
	 * the epilog runs, and an empty stream is returned.
	 */
	public InputStream executeToStream(final MapExecutionCommand command) {
		final long startTime = System.currentTimeMillis();
		prolog(command);
		try {
			MapLocation mapLocation = command.getMapLocation();
			setUp(mapLocation);
			SourceXMLReader reader = getReader(command, getInConfig(mapLocation));
			final IOConfig outConfig = getOutConfig(mapLocation);
			return executeToStream(command, reader, new OutputStreamCallback() {

				@Override
				public void starting() {
				}

				@Override
				public ContentHandler getWriter(OutputStream out) {
					return getGenericWriter(command, outConfig, new StreamResult(out));
				}

				@Override
				public void setException(Exception e) {
					reportException(command, e);
				}

				@Override
				public void done() throws MapExecutionException {
					epilog(command, startTime);
				}
			});
		} catch (Exception e) {
			reportException(command, e);
			epilog(command, startTime);
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	protected SourceXMLReader getReader(MapExecutionCommand command, IOConfig inConfig) {
		SourceXMLReader reader = getGenericReader(command, inConfig, getSource(command, inConfig));
		setReaderParams(command, reader);
		return addErrorHandler(reader, command);
	}

	/**
	 * The command's source, else for an input of one element the source given for that element's
	 * path, or the only source given.
	 */
	private Source getSource(MapExecutionCommand command, IOConfig inConfig) {
		if (command.getSource() != null) {
			return command.getSource();
		}
		Map<String, Source> sources = command.getSources();
		if (sources == null || sources.isEmpty() || inConfig.getElementIOConfigs().size() > 1) {
			return null;
		}
		Source source = sources.get(inConfig.getTopElementIOConfig().getKey());
		return (source == null && sources.size() == 1) ? sources.values().iterator().next() : source;
	}

	/**
	 * A new status replaces any status already on the command.
	 */
	private void prolog(MapExecutionCommand command) {
		ExecutionStatus status = new ExecutionStatus();
		StatusItem si = status.addItem(SeverityLevel.INFO, 351);
		si.addDescription(201, Messages.getMessage("MapExecutorBase_Map", command.getMapLocation().getResourcePath()));
		command.setExecutionStatus(status);
		executionProlog(command, status);
	}

	private void epilog(MapExecutionCommand command, long startTime) {
		MapExecutionStatus status = command.getExecutionStatus();
		if (status instanceof ExecutionStatus) {
			((ExecutionStatus) status).closeSections();
		}
		executionEpilog(command, status);
		setObjectResult(command);
		if (LOG.isDebugEnabled()) {
			long endTime = System.currentTimeMillis();
			LOG.debug("Execute map {}, ended at {}. Elapse time: {} ms", command.getMapLocation(), new Date(),
					(endTime - startTime));
			LOG.debug("Execution Status {}", status);
		}
		checkExceptionThreshold(status);
	}

	/**
	 * Hands the object written into the command's ObjectResult to its callback, if both are set
	 * and an object was produced.
	 */
	private void setObjectResult(MapExecutionCommand command) {
		MapExecutorCallback callback = command.getResultCallback();
		if (callback != null && command.getResult() instanceof ObjectResult) {
			Object object = ((ObjectResult) command.getResult()).getObject();
			if (object != null) {
				callback.setResult(object);
			}
		}
	}

	/**
	 * A parse error wrapped in the executor's exception (MapExecutionException) is reported with the
	 * location of the parse error.
	 */
	@Override
	protected void reportException(ResourceExecutionCommand<?, ?> command, Exception e) {
		if (!(e instanceof SAXParseException) && e.getCause() instanceof SAXParseException) {
			e = (Exception) e.getCause();
		}
		super.reportException(command, e);
	}

}
