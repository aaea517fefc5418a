/*
 * Checks that a Dsql4jsonInstaller, used through its TCKComponentInstallerTask type, runs without
 * throwing and then reports its own class as the installer.
 */
package org.talend.studio.components.tck.dsql4json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

class Dsql4jsonInstallerTest {

  @Test
  void hostRunsTheTaskAndItReportsItsInstallerClass() {
    TCKComponentInstallerTask task = new Dsql4jsonInstaller();
    task.run();
    assertEquals(Dsql4jsonInstaller.class, task.getInstalledBy());
  }
}
