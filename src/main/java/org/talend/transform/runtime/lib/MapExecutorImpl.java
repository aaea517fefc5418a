/*
 * Each run gets its config through getExecutorConfig for the command's map location, gets an
 * XQueryExecutor from the factory with the command's status, and builds a new runtime context for
 * that run. execute binds the context around a synchronous call, while executeToStream binds it
 * only on the producer thread, through a wrapping callback. On both paths, the context that was
 * bound before is put back afterwards.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.base.map.executor.MapExecutorBase;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.RuntimeSupport;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;
import org.xml.sax.ContentHandler;

/**
 * Executor of standard maps: the map folder's transform.xquery runs on the input read with the
 * in-config and its result is written with the out-config (an iso map only changes the
 * representation). For the run, a MapExecutionRuntimeContextImpl is bound to the running thread,
 * so RuntimeSupport.getExecProperty reads the command's execution properties.
 */
public class MapExecutorImpl extends MapExecutorBase<MapExecutorImpl, MapExecutorConfig> implements MapExecutor {

    @Override
    public MapExecutorConfig createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation,
            MapExecutionStatus status) {
        // The configuration is built from the class loader and the location's project name and
        // path; the status is not used here.
        return new MapExecutorConfig(cl, resourceLocation.getProjectName(), resourceLocation.getPath());
    }

    @Override
    public void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer) {
        MapExecutorConfig config = getExecutorConfig(command.getMapLocation());
        XQueryExecutor executor = MapXQueryExecutorFactory.get(config, command.getExecutionStatus());
        // The current binding is saved first, so the finally block can put it back even when the
        // query throws.
        MapExecutionRuntimeLibContext previous = RuntimeSupport.getRuntimeContext();
        RuntimeSupport.setRuntimeContext(createRuntimeContext(command, executor));
        try {
            executor.execute(reader, writer);
        } finally {
            // Restores what was bound before the run, which may be null.
            RuntimeSupport.setRuntimeContext(previous);
        }
    }

    @Override
    public InputStream executeToStream(MapExecutionCommand command, SourceXMLReader reader,
            final OutputStreamCallback callback) throws IOException {
        MapExecutorConfig config = getExecutorConfig(command.getMapLocation());
        XQueryExecutor executor = MapXQueryExecutorFactory.get(config, command.getExecutionStatus());
        // The context is built on the calling thread but bound only in starting, on the thread
        // that runs the query.
        final MapExecutionRuntimeLibContext context = createRuntimeContext(command, executor);
        // The map runs on the thread that produces the stream: the context is bound there, from
        // starting to done.
        return executor.executeToStream(reader, new OutputStreamCallback() {

            private MapExecutionRuntimeLibContext _previous;

            @Override
            public void starting() {
                // Each wrapper keeps its own saved context. If done is called without starting,
                // this field is still null, and done binds null.
                _previous = RuntimeSupport.getRuntimeContext();
                RuntimeSupport.setRuntimeContext(context);
                // The context is bound before the caller's starting runs, so that code already
                // sees it.
                callback.starting();
            }

            @Override
            public ContentHandler getWriter(OutputStream out) {
                return callback.getWriter(out);
            }

            @Override
            public void setException(Exception e) {
                callback.setException(e);
            }

            @Override
            public void done() throws MapExecutionException {
                try {
                    // The finally block restores the previous binding even when the caller's done
                    // throws.
                    callback.done();
                } finally {
                    RuntimeSupport.setRuntimeContext(_previous);
                }
            }
        });
    }

    private MapExecutionRuntimeLibContext createRuntimeContext(MapExecutionCommand command, XQueryExecutor executor) {
        MapExecutionRuntimeContextImpl context = new MapExecutionRuntimeContextImpl(command.getMapLocation(),
                command.getExecutionStatus(), executor);
        // Lets RuntimeSupport.getExecProperty read the command's properties during the run.
        context.setExecutionProperties(command.getExecutionProperties());
        return context;
    }

    /**
     * Nothing is held per command: each run's context is unbound when that run ends.
     */
    @Override
    public void freeExecutionResources(MapExecutionCommand executionCommand) {
    }

    @Override
    public MapExecutor createNew() {
        return new MapExecutorImpl();
    }

    @Override
    protected MapExecutorImpl self() {
        return this;
    }

    /**
     * Marks this executor as the standard (XQuery) runtime, not the DSQL one.
     */
    @Override
    public boolean isStandardRuntime() {
        return true;
    }

    @Override
    public boolean isDSQLRuntime() {
        return false;
    }

    @Override
    public void executionProlog(MapExecutionCommand executionCommand, MapExecutionStatus status) {
    }

    @Override
    public void executionEpilog(MapExecutionCommand executionCommand, MapExecutionStatus status) {
    }

}
