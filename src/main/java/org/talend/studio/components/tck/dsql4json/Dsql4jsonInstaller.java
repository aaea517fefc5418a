/*
 * Defines a component installer task whose only addition to its base type is naming itself.
 */
package org.talend.studio.components.tck.dsql4json;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class Dsql4jsonInstaller extends TCKComponentInstallerTask {

  /**
   * Returns this same class rather than a subclass or another installer.
   */
  @Override
  protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
    return Dsql4jsonInstaller.class;
  }
}
