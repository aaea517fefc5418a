/*
 * A progress monitor that ignores every progress report and keeps only a cancellation flag, so
 * cancel and isCanceled still work.
 */
package org.talend.maplang.mql.interpreter.monitor;

public class NullProgressMonitor implements ProgressMonitor {

    /**
     * Starts false and is set by cancel; no method here clears it.
     */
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
        // Returns itself rather than a new child, so cancelling a child also cancels the parent,
        // and the reverse.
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
