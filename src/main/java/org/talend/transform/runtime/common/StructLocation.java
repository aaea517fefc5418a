/*
 * Resource location for a structure, identified by project, path and an optional version, whose
 * resources sit under the "Structures" folder name given to the base class.
 */
package org.talend.transform.runtime.common;

public class StructLocation extends ResourceLocationBase {

    public StructLocation(String projectName, String structPath) {
        super(projectName, structPath);
    }

    public StructLocation(String projectName, String structPath, String version) {
        super(projectName, structPath, version);
    }

    @Override
    protected String getResourceFolderName() {
        return "Structures" ;
    }

}
