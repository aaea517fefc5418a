/*
 * Lets long work report progress in units, hand parts of it to child monitors and be cancelled.
 */
package org.talend.maplang.mql.interpreter.monitor;

public interface ProgressMonitor {

    /**
     * A shared constant that implementations and callers can pass as a work amount.
     */
    int UNKNOWN = -1;

    void beginTask(String taskName, int totalWork);

    void setTaskName(String taskName);

    void worked(int work);

    void setWorkRemaining(int workRemaining);

    void subTask(String subTaskName);

    ProgressMonitor newChild(int totalWork);

    void cancel();

    boolean isCanceled();

    void done();

}
