/*
 * Adapts the transform ProgressMonitor to the maplang ProgressMonitor interface passed to the DSQL
 * interpreter. Each call is forwarded unchanged to the wrapped monitor.
 */
package org.talend.transform.runtime.dsql;

import org.talend.maplang.common.ProgressMonitor;

/**
 * Progress monitoring is passed to DSQL interpreter
 *
 */
public class DSQLMapProgressMonitor implements ProgressMonitor {
	/**
	 * The wrapped monitor receives every call; it is not null-checked, so a null value fails on
	 * the first call.
	 */
	private final org.talend.transform.common.monitor.ProgressMonitor _progressMonitor;
	
	public DSQLMapProgressMonitor(org.talend.transform.common.monitor.ProgressMonitor progressMonitor) {
		_progressMonitor = progressMonitor;
	}
	
	@Override
	public void beginTask(String taskName, int totalWork) {
		_progressMonitor.beginTask(taskName, totalWork);
	}

	@Override
	public void cancel() {
		_progressMonitor.cancel();
	}

	@Override
	public void done() {
		_progressMonitor.done();
	}

	@Override
	public boolean isCanceled() {
		return _progressMonitor.isCanceled();
	}

	@Override
	public ProgressMonitor newChild(int totalWork) {
		// The child is wrapped as well, so nested monitors the interpreter creates stay of the
		// maplang type while reporting into the wrapped monitor's child.
		return new DSQLMapProgressMonitor(_progressMonitor.newChild(totalWork));
	}

	@Override
	public void setTaskName(String name) {
		_progressMonitor.setTaskName(name);
	}

	@Override
	public void setWorkRemaining(int totalWork) {
		_progressMonitor.setWorkRemaining(totalWork);
	}

	@Override
	public void subTask(String name) {
		_progressMonitor.subTask(name);
	}

	@Override
	public void worked(int work) {
		_progressMonitor.worked(work);
	}
}
