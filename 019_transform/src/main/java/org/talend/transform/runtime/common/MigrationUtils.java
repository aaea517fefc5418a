package org.talend.transform.runtime.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites project-name references in map XML and DSQL map JSON after a project is renamed.
 */
public class MigrationUtils {

	private static final Pattern JAVA_CALL_PATTERN = 
			Pattern.compile("(Java\\(\\[className=\")(.*?)(\",methodName=\"(.*?)\"\\])");
	private static final Pattern DB_COLUMN_REF_PATTERN =
			Pattern.compile("(\\[column=\"/)(.*?)(/Databases/(.*?)\"\\])");
	private static final Pattern DSQL_MAP_STRUCT_REF_PATTERN =
			Pattern.compile("(\"(input|output)StructurePath\":\\s*\"/)(.*?)(/(.*?)\")");
	private static final Pattern DSQL_JAVA_CALL_PATTERN = 
			Pattern.compile("(\"java:(call|new)\\s*\\()(.*?),");


	/**
	 * Replaces old project name with new project name in all dataxform references to Java functions
	 * 
	 * @param xml (all map's XML)
	 * @param oldProjectName
	 * @param newProjectName
	 */
	public static String migrateMapJavaCalls(String xml, String oldProjectName, String newProjectName) {
		StringBuffer sb = new StringBuffer();
		Matcher m = JAVA_CALL_PATTERN.matcher(xml);
		while (m.find()) {
			String newPackageName = migrateProjectInPackage(m.group(2), oldProjectName, newProjectName);
			// appendReplacement reads '$' and '\' in the replacement as group references and
			// escapes, so the rebuilt text is quoted.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newPackageName + m.group(3)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @param xml
	 * @param oldProjectName
	 * @param newProjectName
	 * @return patches all references to database columns (input/output from/to database)
	 * with names changed according to a project rename
	 */
	public static String migrateMapDatabaseColRefs(String xml, String oldProjectName, String newProjectName) {
		StringBuffer sb = new StringBuffer();
		Matcher m = DB_COLUMN_REF_PATTERN.matcher(xml);
		while (m.find()) {
			// A non-matching reference is not appended here. The next appendReplacement or
			// appendTail copies it through unchanged.
			if (oldProjectName.contentEquals(m.group(2))) {
				m.appendReplacement(sb, m.group(1) + newProjectName + m.group(3));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces old project name with new project name in Java calls of a DSQL map.
	 * 
	 * @param xml (DSQL Map JSON)
	 * @param oldProjectName
	 * @param newProjectName
	 */
	public static String migrateDsqlMapJavaCalls(String xml, String oldProjectName, String newProjectName) {
		StringBuffer sb = new StringBuffer();
		Matcher m = DSQL_JAVA_CALL_PATTERN.matcher(xml);
		while (m.find()) {
			// Group 3 is everything up to the first comma after "java:call(" or "java:new("; the
			// comma is re-added after the new name.
			String newPackageName = migrateProjectInPackage(m.group(3), oldProjectName, newProjectName);
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newPackageName + ","));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @param json
	 * @param oldProjectName
	 * @param newProjectName
	 * @return  patches all references to input/output structures 
	 * with names changed according to a project rename
	 */
	public static String migrateDsqlMapStructureRefs(String json, String oldProjectName, String newProjectName) {
		StringBuffer sb = new StringBuffer();
		Matcher m = DSQL_MAP_STRUCT_REF_PATTERN.matcher(json);
		while (m.find()) {
			if (oldProjectName.contentEquals(m.group(3))) {
				m.appendReplacement(sb, m.group(1) + newProjectName + m.group(4));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Only the first segment equal to the lowercased old name and surrounded by dots changes:
	 * "a.oldproj.Fn" with OldProj to NewProj gives "a.newproj.Fn". A first or last segment never
	 * matches.
	 */
	private static String migrateProjectInPackage(String packageName, String oldProjectName, String newProjectName) {
		return packageName.replaceFirst(
				"\\." + oldProjectName.toLowerCase() + "\\.",
				"." + newProjectName.toLowerCase() + ".");
	}
}
