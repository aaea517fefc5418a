/*
 * Holds a resource's project name, relative path and optional version. It builds the file path,
 * resource path and ID from these plus a folder name that each subclass supplies through
 * getResourceFolderName. That folder name also takes part in hashCode and equals, so two locations
 * are equal only when all four parts match and their classes are identical.
 */
package org.talend.transform.runtime.common;

public abstract class ResourceLocationBase implements ResourceLocation {

    private final String _projectName;
    private final String _path;
    private String _version;

    /**
     * Leaves the version null, which drops it from toString and getId.
     */
    public ResourceLocationBase(String projectName, String relativePath) {

        this(projectName, relativePath, null);
    }

    public ResourceLocationBase(String projectName, String path, String version) {

        _projectName = projectName;
        _path = path;
        _version = version;
    }

    @Override
    public String getProjectName() {

        return _projectName;
    }

    @Override
    public String getPath() {

        return _path;
    }

    @Override
    public String getVersion() {

        return _version;
    }

    /**
     * A path starting with '/' is taken as already absolute and returned as is. Otherwise the
     * result is "/" + project + "/" + folder + "/" + path, e.g. project "Demo", folder "F" and
     * path "HL7/x.xml" give "/Demo/F/HL7/x.xml". The path must be non-empty, because charAt(0) is
     * read first.
     */
    @Override
    public String getFilePath() {

        if (_path.charAt(0) == '/') {
            return _path;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append('/');
        appendProjectAndPath(sb);
        return sb.toString();
    }

    /**
     * Same as getFilePath but without the leading '/', giving "Demo/F/HL7/x.xml" for the example
     * above. An absolute path still comes back unchanged, including its '/'.
     */
    @Override
    public String getResourcePath() {
        
        if (_path.charAt(0) == '/') {
            return _path;
        }

        final StringBuilder sb = new StringBuilder();
        appendProjectAndPath(sb);
        return sb.toString();
    }

    private void appendProjectAndPath(StringBuilder sb) {

        sb.append(_projectName);
        sb.append('/');
        sb.append(getResourceFolderName());
        sb.append('/');
        sb.append(_path);
    }

    protected abstract String getResourceFolderName();
    
    @Override
    public String toString() {

        // A version, when present, is appended in brackets, e.g. "/Demo/F/HL7/x.xml[2]".
        return getFilePath() + (_version == null ? "" : "[" + _version + "]");
    }

    /**
     * Unlike the path getters, this always joins project, folder and path, and it appends the
     * version after '_': "Demo/F/HL7/x.xml_2".
     */
    @Override
    public String getId() {

        final StringBuilder sb = new StringBuilder();
        sb.append(_projectName);
        sb.append("/");
        sb.append(getResourceFolderName());
        sb.append("/");
        sb.append(_path);

        if( _version != null ) {
            sb.append("_");
            sb.append(_version);
        }

        return sb.toString();
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((_path == null) ? 0 : _path.hashCode());
        result = prime * result + ((_projectName == null) ? 0 : _projectName.hashCode());
        result = prime * result + ((_version == null) ? 0 : _version.hashCode());
        result = prime * result + ((getResourceFolderName() == null) ? 0 : getResourceFolderName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }

        // Requires the same runtime class, so instances of two different subclasses never compare
        // equal, even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ResourceLocationBase other = (ResourceLocationBase) obj;
        if (_path == null) {

            if (other._path != null) {
                return false;
            }
        }
        else if (!_path.equals(other._path)) {
            return false;
        }
        
        if (_projectName == null) {

            if (other._projectName != null) {
                return false;
            }
        }
        else if (!_projectName.equals(other._projectName)) {
            return false;
        }
        
        if (_version == null) {

            if (other._version != null) {
                return false;
            }
        }
        else if (!_version.equals(other._version)) {
            return false;
        }
        
        if (getResourceFolderName() == null) {

            if (other.getResourceFolderName() != null) {
                return false;
            }
        }
        else if (!getResourceFolderName().equals(other.getResourceFolderName())) {
            return false;
        }

        return true;
    }
}
