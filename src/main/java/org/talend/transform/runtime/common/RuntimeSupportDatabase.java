/*
 * Maps Hibernate dialect names to a fixed set of database kinds. It also derives database IDs from
 * column references and builds the database properties folder from a project path.
 */
package org.talend.transform.runtime.common;

import java.util.StringTokenizer;

public class RuntimeSupportDatabase {

    /**
     * Database ID component separator.
     */
    public static final String DATABASE_ID_SEPARATOR = "_";

    /**
     * Folder with database entries.
     */
    public static final String DATABASES_FOLDER = "Databases";

    /**
     * MetadataDialect represents the database dialects recognized from a hibernate.dialect name.
     *
     */
    public static enum MetadataDialect {
        DB2,
        H2,
        HSQLDB,
        MSSQL,
        MYSQL,
        MYSQL8,
        MARIADB,
        ORACLE,
        POSTGRESQL;

    }

    /**
     * Matching is by substring in the order written, so "MySQL8" is tested before the plain
     * "MySQL" it contains. The name must be non-null, and a name that matches none of the checks
     * throws IllegalArgumentException.
     */
    public static MetadataDialect fromHibernateDialect(String hDialect) {
        if ( hDialect.contains("DB2") ) {
            return MetadataDialect.DB2;
        }
        else if ( hDialect.contains("H2") ) {
            return MetadataDialect.H2;
        }
        else if ( hDialect.contains("HSQL") ) {
            return MetadataDialect.HSQLDB;
        }
        else if ( hDialect.contains("MariaDB") ) {
            return MetadataDialect.MARIADB;
        }
        else if ( hDialect.contains("SQLServer") ) {
            return MetadataDialect.MSSQL;
        }
        else if ( hDialect.contains("MySQL8") ) {
            return MetadataDialect.MYSQL8;
        }
        else if ( hDialect.contains("MySQL") ) {
            return MetadataDialect.MYSQL;
        }
        else if ( hDialect.contains("Oracle") ) {
            return MetadataDialect.ORACLE;
        }
        else if ( hDialect.contains("Postgre") ) {
            return MetadataDialect.POSTGRESQL;
        }
        else {
            throw new IllegalArgumentException(Messages.getMessage("RuntimeSupportDatabase_UnrecognizedHibernateDialect", hDialect));
        }
    }

    public static String getDatabaseId(String outputColumn, String projectName) {

        final StringBuilder sb = new StringBuilder();
        // The delimiters come back as tokens, so each '/' and '.' can be seen and acted on
        // individually.
        final StringTokenizer st = new StringTokenizer(outputColumn, "/.", true);
        while ( st.hasMoreTokens() ) {
            final String t = st.nextToken();
            // Everything after the first '.' is ignored. The '/' separators and the Databases
            // folder name are skipped, and the remaining tokens are joined with '_'.
            if ( ".".equals(t) ) break; // Id stops at the first . as in
            // ProconSal_Recs_Select.DEPENID
            else if ( "/".equals(t) ) {
                continue;
            }
            else if ( DATABASES_FOLDER.equals(t) ) {
                continue;
            }

            if ( sb.length() > 0 ) sb.append(DATABASE_ID_SEPARATOR);

            sb.append(t);
        }

        String s = sb.toString();
        // A result with no '_' gets the project name as a prefix, so "Orders.ID" in project "Proj"
        // gives "Proj_Orders". "Databases/MyDb/Recs.ID" already gives "MyDb_Recs" and is kept as
        // is. Spaces are then written as %20.
        s = s.contains(DATABASE_ID_SEPARATOR) ? s : (projectName + DATABASE_ID_SEPARATOR + s);
        return s.replace(" ", "%20");
    }

    public static String getDatabasesPropertiesFolder(String projectResourcePath) {

        return projectResourcePath + '/' + DATABASES_FOLDER;
    }

}
