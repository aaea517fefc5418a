package org.talend.transform.runtime.common;

/**
 * Interface for an engine executing maps. Implementations are found through the service loader or
 * registered by an OSGi bundle with {@link MapExecutorFactory}; the factory hands out a prototype,
 * and callers run maps on the instance returned by {@link #createNew()}.
 */
public interface MapExecutor extends CommonExecutor {

    /**
     * Initialize this executor for a map, loading its configuration.
     *
     * @param mapInstanceId identifier of the caller's instance of the map
     * @param mapLocation locator of the map
     * @return this executor, for call chaining
     * @throws MapConfigurationException if the map configuration cannot be loaded
     */
    public MapExecutor setUp(String mapInstanceId, MapLocation mapLocation) throws MapConfigurationException;

    /**
     * Create a command executing the map at the given location, which must have been set up.
     *
     * @param mapLocation locator of the map
     * @return a new command
     */
    public MapExecutionCommand createMapExecutionCommand(MapLocation mapLocation);

    /**
     * Release the resources held for one command.
     *
     * @param executionCommand command whose resources are released
     */
    public void freeExecutionResources(MapExecutionCommand executionCommand);

    /**
     * Create a new executor of the same kind, with its own configurations and caches.
     *
     * @return a new executor
     */
    public MapExecutor createNew();
}
