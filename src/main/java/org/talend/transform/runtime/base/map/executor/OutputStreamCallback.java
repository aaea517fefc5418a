package org.talend.transform.runtime.base.map.executor;

import java.io.OutputStream;

import org.talend.transform.runtime.common.MapExecutionException;
import org.xml.sax.ContentHandler;

/**
 * Callback of a map executed to a stream: the executor calls starting, writes the output through
 * the writer it gets for the stream, reports a failure with setException, and calls done at the
 * end, whether the run failed or not.
 *
 */
public interface OutputStreamCallback {

	/**
	 * Called when the run starts.
	 */
	public void starting();

	/**
	 * Get the writer producing the map output onto the stream.
	 *
	 * @param out stream receiving the output
	 * @return writer fed with the output events
	 */
	public ContentHandler getWriter(OutputStream out);

	/**
	 * Report the exception that ended the run.
	 *
	 * @param e exception
	 */
	public void setException(Exception e);

	/**
	 * Called when the run is over.
	 *
	 * @throws MapExecutionException if the status reaches the executor's exception threshold
	 */
	public void done() throws MapExecutionException;
}
