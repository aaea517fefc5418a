/*
 * Holds the settings of one map execution (location, progress monitor, sources, result, callback
 * and status) and leaves running the map to subclasses. Each setter stores its argument and
 * returns self(), so setup calls can be chained before execute or executeToStream.
 * getResourceLocation hands out the same map location, so code written for the generic resource
 * command sees this map.
 */
package org.talend.transform.runtime.common;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.common.monitor.ProgressMonitor;

/**
 * Abstract base class for {@link MapExecutionCommand} holding the settings of one execution. The
 * execution itself is left to subclasses.
 *
 */
public abstract class MapExecutionCommandBase extends ResourceExecutionCommandBase<MapExecutionCommand, MapExecutionStatus>
    implements MapExecutionCommand {

    /**
     * The location is fixed at construction; everything else stays null until set.
     */
    private final MapLocation _mapLocation;
    private ProgressMonitor _progressMonitor;
    private Source _source;
    /**
     * Kept apart from _source: setting one never clears the other, so both can be set and the
     * subclass decides which to read.
     */
    private Map<String, Source> _sources;
    private Result _result;
    private MapExecutorCallback _resultCallback;
    /**
     * Filled only through setExecutionStatus; null until then.
     */
    private MapExecutionStatus _executionStatus;

    public MapExecutionCommandBase(MapLocation mapLocation) {

        _mapLocation = mapLocation;
    }

    @Override
    public MapLocation getMapLocation() {

        return _mapLocation;
    }

    @Override
    public ResourceLocation getResourceLocation() {

        // The same object as getMapLocation, viewed as a generic resource location.
        return _mapLocation;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {

        return _progressMonitor;
    }

    @Override
    public MapExecutionCommand setProgressMonitor(ProgressMonitor progressMonitor) {

        _progressMonitor = progressMonitor;
        // Returning self() rather than this lets the subclass choose the object that chained calls
        // continue on.
        return self();
    }

    @Override
    public Source getSource() {

        return _source;
    }

    @Override
    public MapExecutionCommand setSource(Source source) {

        _source = source;
        return self();
    }

    @Override
    public Map<String, Source> getSources() {

        return _sources;
    }

    @Override
    public MapExecutionCommand setSources(Map<String, Source> sources) {

        // The map reference is stored as given, not copied, so later changes by the caller are
        // seen by the execution.
        _sources = sources;
        return self();
    }

    @Override
    public Result getResult() {

        return _result;
    }

    @Override
    public MapExecutionCommand setResult(Result result) {

        _result = result;
        return self();
    }

    @Override
    public MapExecutorCallback getResultCallback() {

        return _resultCallback;
    }

    @Override
    public MapExecutionCommand setResultCallback(MapExecutorCallback callback) {

        _resultCallback = callback;
        // Stored separately from _result; setting a callback leaves any earlier result in place.
        return self();
    }

    @Override
    public MapExecutionStatus getExecutionStatus() {

        return _executionStatus;
    }

    @Override
    public MapExecutionCommand setExecutionStatus(MapExecutionStatus executionStatus) {

        _executionStatus = executionStatus;
        return self();
    }

    @Override
    public abstract MapExecutionStatus execute() throws MapConfigurationException, MapExecutionException;

    @Override
    public abstract InputStream executeToStream() throws MapConfigurationException;

    @Override
    public abstract boolean requiresJavaOutput();

    @Override
    public abstract MapExecutionCommand freeExecutionResources();

    @Override
    public abstract MapExecutionCommand self();

}
