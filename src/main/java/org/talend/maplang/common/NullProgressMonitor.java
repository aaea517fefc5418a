/*
 * Implements ProgressMonitor while reporting nothing: task names, work amounts and completion
 * calls are ignored. Only cancellation is kept, so code that polls isCanceled can still stop.
 */
package org.talend.maplang.common;

public class NullProgressMonitor implements ProgressMonitor {
    private boolean canceled = false;

    @Override
    public void beginTask(String taskName, int totalWork) {

    }

    @Override
    public void setTaskName(String taskName) {

    }

    @Override
    public void worked(int work) {

    }

    @Override
    public void setWorkRemaining(int workRemaining) {

    }

    @Override
    public void subTask(String subTaskName) {

    }

    @Override
    public ProgressMonitor newChild(int totalWork) {
        // Returns this same instance, so children share one canceled flag: cancelling a child also
        // cancels its parent, and the reverse.
        return this;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void done() {

    }
}
