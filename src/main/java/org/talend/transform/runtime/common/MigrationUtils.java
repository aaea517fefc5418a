package org.talend.transform.runtime.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationUtils {

    /**
     * Group 2 is the class name only. The lazy match stops at the first `",methodName="`, so group
     * 3 keeps the method part unchanged.
     */
    private static final Pattern JAVA_CALL_PATTERN = Pattern.compile("(Java\\(\\[className=\")(.*?)(\",methodName=\"(.*?)\"\\])");
    /**
     * Group 2 is the first path segment, the project name between the leading "/" and
     * "/Databases/".
     */
    private static final Pattern DB_COLUMN_REF_PATTERN = Pattern.compile("(\\[column=\"/)(.*?)(/Databases/(.*?)\"\\])");

    /**
     * The nested (input|output) group is group 2, so the project segment is group 3 and the rest
     * of the path up to the closing quote is group 4.
     */
    private static final Pattern DSQL_MAP_STRUCT_REF_PATTERN = Pattern.compile("(\"(input|output)StructurePath\":\\s*\"/)(.*?)(/(.*?)\")");
    /**
     * Group 3 runs from after "(" to the first comma. The comma is consumed but not captured, so
     * the replacement must add it back.
     */
    private static final Pattern DSQL_JAVA_CALL_PATTERN = Pattern.compile("(\"java:(call|new)\\s*\\()(.*?),");

    /**
     * Migrate project in fully qualified class names of static Java functions used in maplang models.
     * Example in a maplang model:
     *          Java([className="routines.old_project.Bubu",methodName="bubu2"])
     * will become
     *          Java([className="routines.new_project.Bubu",methodName="bubu2"])
     *
     * @param xml map component configuration
     * @param oldProjectName old project name
     * @param newProjectName new project name
     * @return new component configuration with updated class names
     */
    public static String migrateMapJavaCalls(String xml, String oldProjectName, String newProjectName) {
        // Text before each match is copied by appendReplacement. Text after the last match is
        // copied by appendTail. With no match the input comes back unchanged.
        StringBuffer sb = new StringBuffer();
        Matcher m = JAVA_CALL_PATTERN.matcher(xml);
        while (m.find()) {
            String newPackageName = migrateProjectInPackage(m.group(2), oldProjectName, newProjectName);
            // Only the class name between groups 1 and 3 is rewritten. The prefix and methodName
            // part are kept as matched.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)+newPackageName+m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Migrate project names in database column references.
     * Example in a maplang model:
     *      [column="/Project_name/Databases/DB_name/Schemas/DB_Schema_name/Tables/table_name/Columns/PERSON_ID"]
     *
     * @param xml map component configuration
     * @param oldProjectName old project name
     * @param newProjectName new project name
     * @return new component configuration with updated database column references
     */
    public static String migrateMapDatabaseColRefs(String xml, String oldProjectName, String newProjectName) {
        StringBuffer sb = new StringBuffer();
        Matcher m = DB_COLUMN_REF_PATTERN.matcher(xml);
        while (m.find()) {
            // The comparison is exact and case-sensitive. When it fails, no appendReplacement is
            // made and the matched text is carried over unchanged by the next append.
            if (oldProjectName.contentEquals(m.group(2))) {
                m.appendReplacement(sb, m.group(1)+newProjectName+m.group(3));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Migrate project in fully qualified class names of static Java functions in model configuration for dsql map components.
     * Example:
     *      "java:call(routines.old_project.my.package.myFuncCombine,
     * will become:
     *      "java:call(routines.new_project.my.package.myFuncCombine,
     *
     * @param json map component configuration
     * @param oldProjectName old project name
     * @param newProjectName new project name
     * @return new component configuration with updated class names
     */
    public static String migrateDsqlMapJavaCalls(String json, String oldProjectName, String newProjectName) {
        StringBuffer sb = new StringBuffer();
        Matcher m = DSQL_JAVA_CALL_PATTERN.matcher(json);
        while (m.find()) {
            String newPackageName = migrateProjectInPackage(m.group(3), oldProjectName, newProjectName);
            // The new name is quoted, so "$" or "\" in it is taken literally rather than as a
            // group reference.
            m.appendReplacement(sb, m.group(1)+ Matcher.quoteReplacement(newPackageName)+",");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Migrate project in structure references for dsql map components.
     * Those structure references are of the form "inputStructurePath": "/<project>/..." (or "outputStructurePath"),
     * and if project is <old_project_name>, that will become <new_project_name>.
     *
     * @param json map component configuration
     * @param oldProjectName old project name
     * @param newProjectName new project name
     * @return new component configuration with updated structure references
     */
    public static String migrateDsqlMapStructureRefs(String json, String oldProjectName, String newProjectName) {
        StringBuffer sb = new StringBuffer();
        Matcher m = DSQL_MAP_STRUCT_REF_PATTERN.matcher(json);
        while (m.find()) {
            // Only exact, case-sensitive project matches are rewritten. Other matches are copied
            // unchanged by the next append or by appendTail.
            if (oldProjectName.contentEquals(m.group(3))) {
                m.appendReplacement(sb, m.group(1)+newProjectName+m.group(4));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Replaces the first ".<old project>." package segment (lower-cased) with the new project name
    private static String migrateProjectInPackage(String packageName, String oldProjectName, String newProjectName) {
        // Both names are lower-cased and the old one must have a dot on each side. Only the first
        // such segment changes. For example, "routines.old_project.Bubu" with "OLD_PROJECT" and
        // "New_Project" gives "routines.new_project.Bubu". "old_project.Bubu" is left as is.
        return packageName.replaceFirst("\\."+oldProjectName.toLowerCase()+"\\.", "."+newProjectName.toLowerCase()+".");
    }
}
