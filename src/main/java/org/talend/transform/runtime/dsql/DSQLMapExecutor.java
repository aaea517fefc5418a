/*
 * Runs a map whose transformation is a DSQL script. The map's config supplies the input and output
 * IO configs and the script, created either by createExecutorConfig from a resource location or
 * given directly through setUp. execute combines that config with the command into a
 * DSQLScriptRunnerParm and attaches a DSQLMapScriptHandler to the input reader. Parsing the input
 * then feeds the runner's SAX writer and runs the script at end of document. executeToStream runs
 * the same execute inside a pipe producer so the output can be read as an InputStream, and the
 * prolog, epilog and resource-freeing hooks do nothing here.
 */
package org.talend.transform.runtime.dsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.utils.PipeStreamUtils;
import org.talend.transform.runtime.base.map.executor.MapExecutorBase;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ResourceLocation;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Executor that uses DSQL
 */
public class DSQLMapExecutor extends MapExecutorBase<DSQLMapExecutor, DSQLMapExecutorConfig> implements MapExecutor {

	private final static Logger LOG = LoggerFactory.getLogger(DSQLMapExecutor.class) ;


	public DSQLMapExecutor() {
		LOG.debug(Messages.getMessage("DSQLMapExecutor.Greetings", getVersion()));		
	}
	
	@Override
	public DSQLMapExecutorConfig createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation, MapExecutionStatus status) {
		// The script is loaded through cl from the map resource path built from the project name
		// and path.
		return new DSQLMapExecutorConfig(cl, resourceLocation.getProjectName(), resourceLocation.getPath());
	}

	/**
	 * Supplies the IO configs and script directly rather than loading them from the class path,
	 * then returns this executor so calls can be chained.
	 */
	public MapExecutor setUp(String mapInstanceId, MapLocation mapLoc, IOConfig in, IOConfig out, NextMapConfig nextMapConfig, String dsql) {
		super.setUp(mapInstanceId, mapLoc, new DSQLMapExecutorConfig(in, out, nextMapConfig, dsql));
		return self();
	}


	@Override
	public void execute(MapExecutionCommand command, SourceXMLReader inputStreamProducer, ContentHandler xmlWrtier) {
		try {
			MapLocation mapLocation = command.getMapLocation();
			// Both the config and the cache provider are looked up by the command's map location.
			DSQLMapExecutorConfig config = getExecutorConfig(mapLocation);
			IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(mapLocation);
			IOConfig inConfig = config.getInConfig();
			IOConfig outConfig = config.getOutConfig();
			// The status handler copies DSQL status items into the command's execution status.
			DSQLMapStatusHandler statusHandler = new DSQLMapStatusHandler(mapLocation, command.getExecutionStatus());
			DSQLScriptRunnerParm parms = new DSQLScriptRunnerParm()
					.setOutputWriter(xmlWrtier)
					.setInputRootName(inConfig.getRootName())
					.setInputRecordSchema(inConfig.getSchema(cacheProvider))
					.setOutputRootName(outConfig.getRootName())
					.setOutputRecordSchema(outConfig.getSchema(cacheProvider))
					.setDsqlScript(config.getDSQL())
					.setAllowJavaCall(command.isAllowJavaCall())
					.setExecutionProperties(command.getExecutionProperties())
					.setMapStatusHandler(statusHandler)
					.setProgressMonitor(command.getProgressMonitor())
					.setOutputInvisibleElements(isOutputInvisibleElements(outConfig));
			DSQLScriptRunner dsqlScriptRunner = createDSQLScriptRunner(parms);
			DSQLMapScriptHandler dsqlHandler = new DSQLMapScriptHandler(dsqlScriptRunner);
			// The handler must be set before parse. It swaps in the runner's writer at
			// startDocument and runs the script at endDocument, so the script sees the whole
			// input.
			inputStreamProducer.setContentHandler(dsqlHandler);
			inputStreamProducer.parse();
		} catch (IOException | SAXException e) {
			throw new MapExecutionException(e.getMessage(), e);
		}
	}

	private boolean isOutputInvisibleElements(IOConfig outConfig) {
		return outConfig.getRepConfig().isOutputInvisibleElements();
	}

	private DSQLScriptRunner createDSQLScriptRunner(DSQLScriptRunnerParm parms) {
		// The runner implementation is fixed to DSQLScriptMavroRunner.
		return new DSQLScriptMavroRunner(parms);
	}

	@Override
	public InputStream executeToStream(final MapExecutionCommand command, final SourceXMLReader inputStreamProducer, final OutputStreamCallback callback)
			throws IOException {
		// The producer writes the map output to the OutputStream it is given, and
		// PipeStreamUtils.get turns the producer into the returned InputStream.
		PipeStreamUtils.PipeProducer producer = new PipeStreamUtils.PipeProducer() {
			@Override
			public void execute(OutputStream out) throws IOException  {
				callback.starting();
				try {
					DSQLMapExecutor.this.execute(command, inputStreamProducer, callback.getWriter(out));
				} catch (Exception e) {
					callback.setException(e);
				} finally {
					try {
						callback.done();
					} catch (MapExecutionException e) {
						throw new IOException(e);
					}
				}
			}
		};
		return PipeStreamUtils.get(producer);
}

	@Override
	public void freeExecutionResources(MapExecutionCommand executionCommand) {
	}

	@Override
	public MapExecutor createNew() {
		return  new DSQLMapExecutor();
	}

	@Override
	protected DSQLMapExecutor self() {
		return this;
	}


	@Override
	public boolean isStandardRuntime() {
		// Together with isDSQLRuntime, marks this executor as the DSQL runtime rather than the
		// standard one.
		return false;
	}

	@Override
	public boolean isDSQLRuntime() {
		return true;
	}

	@Override
	public void executionEpilog(MapExecutionCommand executionCommand, MapExecutionStatus status) {
	}

	@Override
	public void executionProlog(MapExecutionCommand executionCommand, MapExecutionStatus status) {
	}

}
