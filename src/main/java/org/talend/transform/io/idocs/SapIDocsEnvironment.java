package org.talend.transform.io.idocs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * What the segments take from the run: the creation date (CREDAT, "yyyyMMdd") and time (CRETIM,
 * "HHmmss") written in control records that leave them empty. They are the execution properties
 * "CREDAT" and "CRETIM" when given, else the time the environment was created.
 */
public class SapIDocsEnvironment {

	private final String _creationDate;
	private final String _creationTime;

	public SapIDocsEnvironment(Map<String, Object> props) {
		Date now = new Date();
		_creationDate = getProperty(props, "CREDAT", new SimpleDateFormat("yyyyMMdd").format(now));
		_creationTime = getProperty(props, "CRETIM", new SimpleDateFormat("HHmmss").format(now));
	}

	private static String getProperty(Map<String, Object> props, String name, String defaultValue) {
		Object value = props == null ? null : props.get(name);
		return value == null ? defaultValue : value.toString();
	}

	public String getCreationDate() {
		return _creationDate;
	}

	public String getCreationTime() {
		return _creationTime;
	}
}
