package org.talend.transform.runtime.common;

/**
 * Location of a map resource inside a project, with an optional version. For example
 * <code>new MapLocation("P", "a/M").getResourcePath()</code> is <code>P/Maps/a/M</code>.
 */
public class MapLocation extends ResourceLocationBase {

    public MapLocation(String projectName, String mapPath) {
        super(projectName, mapPath);
    }

    public MapLocation(String projectName, String mapPath, String version) {
        super(projectName, mapPath, version);
    }

    @Override
    protected String getResourceFolderName() {
        return CommonConstants.MAPS_FOLDER;
    }

}
