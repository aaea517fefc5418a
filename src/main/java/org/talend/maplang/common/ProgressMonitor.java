/*
 * Contract for reporting task progress in work units, with nested child monitors and a
 * cancellation flag that callers can set and poll.
 */
package org.talend.maplang.common;

public interface ProgressMonitor {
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
