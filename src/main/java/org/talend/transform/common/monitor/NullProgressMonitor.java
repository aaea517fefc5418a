/*
 * A progress monitor that ignores every progress report and keeps only cancellation, as a flag
 * that cancel sets and isCanceled reads.
 */
package org.talend.transform.common.monitor;

/**
 * Class implements empty monitoring operations
 * 
 */
public class NullProgressMonitor implements ProgressMonitor {

	private boolean canceled = false;

	@Override
	public void beginTask(String taskName, int totalWork) {
		// do nothing
	}

	@Override
	public void setTaskName(String taskName) {
		// do nothing
	}

	@Override
	public void worked(int work) {
		// do nothing
	}

	@Override
	public void setWorkRemaining(int workRemaining) {
		// do nothing
	}

	@Override
	public void subTask(String subTaskName) {
		// do nothing
	}

	@Override
	public ProgressMonitor newChild(final int totalWork) {
		// Returns this same instance, so child monitors share the parent's cancel flag.
		return this;
	}

	@Override
	public void cancel() {
		this.canceled = true;
	}
	
    @Override
    public boolean isCanceled() {
        return this.canceled;
    }

	@Override
	public void done() {
		// do nothing
	}

	@Override
	public <T> T adapt(Class<? extends T> adapter) {
		// Offers no adapter for any requested type.
		return null;
	}

}
