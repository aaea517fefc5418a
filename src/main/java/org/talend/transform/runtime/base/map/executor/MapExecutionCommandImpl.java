/*
 * Acts as a map execution command that holds the map location (through its base class) and hands
 * every run-related call to the executor it was built with, passing itself so the executor can
 * read the source, result and callback set on it. The object-based setters wrap plain Java objects
 * in ObjectSource or ObjectResult. The callback variant installs an empty ObjectResult and then
 * registers the callback.
 */
package org.talend.transform.runtime.base.map.executor;

import java.io.InputStream;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionCommandBase;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutorCallback;
import org.talend.transform.runtime.common.MapLocation;

/**
 * Map Execution Command(see {@link MapExecutionCommand})
 *
 */
public class MapExecutionCommandImpl extends MapExecutionCommandBase {

	/**
	 * Executor shared by execute, executeToStream and freeExecutionResources, each of which passes
	 * this command to it.
	 */
	private final MapExecutorBase<?, ?> _mapExecutor;

	/**
	 * Constructs a {@code MapExecutionCommandImpl}
	 * @param mapExecutor The executor of map
	 * @param mapLocation The map location
	 */
	public MapExecutionCommandImpl(MapExecutorBase<?, ?> mapExecutor, MapLocation mapLocation) {
		super(mapLocation);
		this._mapExecutor = mapExecutor;
	}

	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#execute()
	 */
	@Override
	public MapExecutionStatus execute() throws MapConfigurationException, MapExecutionException {
		// The executor gets this command, so any source or result must be set before this call.
		return _mapExecutor.execute(this);
	}
	
	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#executeToStream()
	 */
	@Override
	public InputStream executeToStream() throws MapConfigurationException {
		return _mapExecutor.executeToStream(this);
	}

	@Override
	public MapExecutionCommand setObjectSource(Object objectSource) {
		// Wraps the raw object and returns whatever setSource returns, which keeps the chain
		// going.
		return setSource(new ObjectSource(objectSource));
	}

	@Override
	public MapExecutionCommand setObjectResult(Object objectResult) {
		return setResult(new ObjectResult(objectResult));
	}

	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#setObjectResult(org.talend.transform.runtime.common.MapExecutorCallback)
	 */
	@Override
	public MapExecutionCommand setObjectResult(MapExecutorCallback callback) {
		// An empty ObjectResult is set first, so the result is not left unset when only a callback
		// is given.
		setResult(new ObjectResult());
		return setResultCallback(callback);
	}

	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#freeExecutionResources()
	 */
	@Override
	public MapExecutionCommand freeExecutionResources() {
		// Returns this command so callers can keep chaining after the release.
		_mapExecutor.freeExecutionResources(this);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#self()
	 */
	@Override
	public MapExecutionCommand self() {
		// Lets base-class setters return this concrete command.
		return this;
	}

	/* (non-Javadoc)
	 * @see org.talend.transform.runtime.common.MapExecutionCommandBase#requiresJavaOutput()
	 */
	@Override
	public boolean requiresJavaOutput() {
		// Always reports that no Java output is required.
		return false;
	}

}
