/*
 * Contract for reporting task progress in units of work, with nested child monitors, cooperative
 * cancellation and adaptation to other types.
 */
package org.talend.transform.common.monitor;

public interface ProgressMonitor {

	public static final int UNKNOWN                 = -1;
	
	public void beginTask(String name, int totalWork);

	public void setTaskName(String name);

	public void worked(int work);

	public void setWorkRemaining(int remaining);

	public void subTask(String name);

	public ProgressMonitor newChild(int totalWork);

	public void cancel();

	public boolean isCanceled();

	public void done();

	public <T> T adapt(Class<? extends T> adapter);

}
