/*
 * Holds a project name, a path and an optional version, and builds file, resource and id strings
 * from them, inserting the folder name each subclass supplies through getResourceFolderName. A
 * path starting with '/' counts as already complete and is returned unchanged by getFilePath and
 * getResourcePath. Equality and hashing cover all three fields plus the folder name, so locations
 * of different kinds with the same fields stay distinct.
 */
package org.talend.transform.runtime.common;

public abstract class ResourceLocationBase implements ResourceLocation {

	private final String _projectName;
	
	private final String _path;
	
	/**
	 * May be null, in which case toString and getId add no version suffix.
	 */
	private String _version;
	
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
	
	@Override
	public String getFilePath() {
		// The path must be non-empty; a leading slash means it is used as is.
		if (_path.charAt(0) == '/') {
			return _path;
		}
		
		// Example: project "P", folder "F", path "a/b" gives "/P/F/a/b"; getResourcePath gives the
		// same without the leading slash.
		StringBuilder sb = new StringBuilder();
		sb.append('/');
		appendProjectAndPath(sb);
		return sb.toString();
	}
	
	@Override
	public String getResourcePath() {
		if (_path.charAt(0) == '/') {
			return _path;
		}
		
		StringBuilder sb = new StringBuilder();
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
	
	/**
	 * Returns filePath, or, if version is not null, filePath[version].
	 */
	@Override
	public String toString() {
		return getFilePath() + (_version==null? "":"[" + _version + "]");
	}

	@Override
	public String getId() {
		// Unlike getFilePath, the id is always built from project and folder, even for a path
		// starting with '/', and the version follows an underscore, e.g. "P/F/a/b_2".
		StringBuilder sb = new StringBuilder();
		sb.append(_projectName);
		sb.append("/");
		sb.append(getResourceFolderName());
		sb.append("/");
		sb.append(_path);
		if (_version != null) {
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
		result = prime * result
				+ ((_projectName == null) ? 0 : _projectName.hashCode());
		result = prime * result + ((_version == null) ? 0 : _version.hashCode());
		// Must include type string to avoid collisions with objects of other resource location types
		result = prime * result + ((getResourceFolderName() == null) ? 0 : getResourceFolderName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof keeps two different subclasses
		// unequal even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		ResourceLocationBase other = (ResourceLocationBase) obj;
		if (_path == null) {
			if (other._path != null)
				return false;
		} else if (!_path.equals(other._path))
			return false;
		if (_projectName == null) {
			if (other._projectName != null)
				return false;
		} else if (!_projectName.equals(other._projectName))
			return false;
		if (_version == null) {
			if (other._version != null)
				return false;
		} else if (!_version.equals(other._version)) {
			return false;
		}
		if (getResourceFolderName() == null) {
			if (other.getResourceFolderName() != null)
				return false;
		} else if (!getResourceFolderName().equals(other.getResourceFolderName())) {
			return false;
		}	
		return true;
	}
}
