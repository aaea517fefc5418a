package org.talend.transform.runtime.common;

/**
 * Ranks severities from OK to HIGHEST and converts integer codes 0, 1, 2, 4, 64 and 255 to
 * constants; every comparison goes by declaration order, not by the numeric codes.
 */
public enum SeverityLevel {

	OK(0),
	INFO(1),
	WARN(2), 
	ERROR(4), 
	FATAL(64), // fatal level
	HIGHEST(255);

	private final int _value;
	
	SeverityLevel(int value) {
		_value = value;
	}

	public int getNumValue() { return _value; }

	/**
	 * Declaration order follows the numeric codes, so comparing ordinals gives the same answer as
	 * comparing codes.
	 */
	public boolean isLessThan(SeverityLevel other) {
		// compared in natural order
		if (ordinal()<other.ordinal()) {
			return true;
		}
		return false;
	}

	public boolean isLessOrEqualsTo(SeverityLevel other) {
		// compared in natural order
		if (ordinal()<=other.ordinal()) {
			return true;
		}
		return false;
	}
	
	public boolean isGreaterThan(SeverityLevel other) {
		// compared in natural order
		if (ordinal()>other.ordinal()) {
			return true;
		}
		return false;
	}
	
	public boolean isGreaterOrEqualsTo(SeverityLevel other) {
		// compared in natural order
		if (ordinal()>=other.ordinal()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The int overloads first map the code through toSeverityLevel, so a code such as 3 that
	 * matches no constant throws IllegalArgumentException instead of being compared.
	 */
	public boolean isLessThan(int oldStatus) {
		return isLessThan(SeverityLevel.toSeverityLevel(oldStatus));
	}

	public boolean isLessOrEqualsTo(int oldStatus) {
		return isLessOrEqualsTo(SeverityLevel.toSeverityLevel(oldStatus));
	}
	
	public boolean isGreaterThan(int oldStatus) {
		return isGreaterThan(SeverityLevel.toSeverityLevel(oldStatus));
	}
	
	public boolean isGreaterOrEqualsTo(int oldStatus) {
		return isGreaterOrEqualsTo(SeverityLevel.toSeverityLevel(oldStatus));
	}
	
	/**
	 * @return True if this severity level is OK or INFO (not WARN, ERROR, FATAL or HIGHEST).
	 */
	public boolean isOK() {
		if (this.equals(INFO) || this.equals(OK)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only exact codes are accepted; 8 or 128, for example, throw.
	 */
	public static SeverityLevel toSeverityLevel(int oldSeverity) {
		for(SeverityLevel severity : SeverityLevel.values()) {
			if (severity.getNumValue() == oldSeverity)
				return severity;
		}
		throw new IllegalArgumentException("Unknown severity "+oldSeverity);
	}

}
