// Stand-in for the IDE host's TCKComponentInstallerTask, which no registry serves: the IDE runs such a
// start-up task to install a TCK component. This plain version only lets the project's installer run.
package org.talend.sdk.component.studio.util;

public abstract class TCKComponentInstallerTask implements Runnable {

  private Class<? extends TCKComponentInstallerTask> installedBy;

  protected abstract Class<? extends TCKComponentInstallerTask> getInstallerClass();

  /** What the host calls to run the task. */
  @Override
  public void run() {
    installedBy = getInstallerClass();
  }

  /** The installer class the last run reported, or null before a run. */
  public Class<? extends TCKComponentInstallerTask> getInstalledBy() {
    return installedBy;
  }
}
