package org.talend.transform.runtime.base.map.executor;

/**
 * Tells whether a streamed output is complete: once done, records are no longer cut from the
 * surrounding output.
 *
 */
public class StreamingStatus {

	private volatile boolean _done;

	public boolean isDone() {
		return _done;
	}

	public void setDone(boolean done) {
		_done = done;
	}
}
