package org.talend.transform.runtime.common;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.common.monitor.ProgressMonitor;

/**
 * Describes an object that controls a single execution of a map. It holds the input (one source, or
 * sources keyed by element path), the output (a result, or an object handed to a callback), the
 * execution properties and, once executed, the status.
 * <p>
 * Implementations of this interface are created by a {@link MapExecutor} for a {@link MapLocation}.
 *
 */
public interface MapExecutionCommand extends ResourceExecutionCommand<MapExecutionCommand, MapExecutionStatus> {

    /**
     * Get the location of the map executed by this command.
     *
     * @return locator of the map
     */
    public MapLocation getMapLocation();

    /**
     * Get the monitor reporting progress and cancellation, or null.
     *
     * @return progress monitor
     */
    public ProgressMonitor getProgressMonitor();

    /**
     * Set the monitor reporting progress and cancellation.
     *
     * @param progressMonitor progress monitor, may be null
     * @return this object
     */
    public MapExecutionCommand setProgressMonitor(ProgressMonitor progressMonitor);

    /**
     * Get the source input of the map.
     *
     * @return source object streamed for processing
     */
    public Source getSource();

    /**
     * Set the source input of the map.
     *
     * @param source source object streamed for processing
     * @return this object
     */
    public MapExecutionCommand setSource(Source source);

    /**
     * Get the sources keyed by the path of the element they feed, or null.
     *
     * @return sources by element path
     */
    public Map<String, Source> getSources();

    /**
     * Set the sources keyed by the path of the element they feed.
     *
     * @param sources sources by element path
     * @return this object
     */
    public MapExecutionCommand setSources(Map<String, Source> sources);

    /**
     * Get the result receiving the output of the map.
     *
     * @return result object streamed for output
     */
    public Result getResult();

    /**
     * Set the result receiving the output of the map.
     *
     * @param result result object streamed for output
     * @return this object
     */
    public MapExecutionCommand setResult(Result result);

    /**
     * Use a Java object as the source input of the map.
     *
     * @param objectSource input object
     * @return this object
     */
    public MapExecutionCommand setObjectSource(Object objectSource);

    /**
     * Use a Java object as the result of the map.
     *
     * @param objectResult output object
     * @return this object
     */
    public MapExecutionCommand setObjectResult(Object objectResult);

    /**
     * Have the map produce a Java object, handed to the callback once the map has run.
     *
     * @param callback receiver of the output object
     * @return this object
     */
    public MapExecutionCommand setObjectResult(MapExecutorCallback callback);

    /**
     * Get the callback receiving the output object, or null.
     *
     * @return result callback
     */
    public MapExecutorCallback getResultCallback();

    /**
     * Set the callback receiving the output object.
     *
     * @param callback receiver of the output object
     * @return this object
     */
    public MapExecutionCommand setResultCallback(MapExecutorCallback callback);

    /**
     * Tells whether the map produces Java objects rather than a stream.
     *
     * @return <code>true</code> if the output must be taken as an object
     */
    public boolean requiresJavaOutput();

    /**
     * Execute the map, writing its output to the result.
     *
     * @return status of the execution
     * @throws MapConfigurationException if the map configuration is wrong
     * @throws MapExecutionException if the status reaches the executor's exception threshold
     */
    public MapExecutionStatus execute() throws MapConfigurationException, MapExecutionException;

    /**
     * Execute the map, its output being read from the returned stream while the map runs.
     *
     * @return stream of the map output
     * @throws MapConfigurationException if the map configuration is wrong
     */
    public InputStream executeToStream() throws MapConfigurationException;

    /**
     * Release the resources held for this execution, if any.
     *
     * @return this object
     */
    public MapExecutionCommand freeExecutionResources();

}
