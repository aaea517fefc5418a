package org.talend.transform.runtime.common;

import java.util.StringTokenizer;

public class RuntimeSupportDatabase {
	
	public enum MetadataDialect {
		DB2, H2, HSQLDB, MSSQL, MYSQL, MYSQL8, MARIADB, ORACLE, POSTGRESQL
	}
	
	public static final String DATABASE_ID_SEPARATOR = "_";

	public static final String DATABASES_FOLDER = "Databases";

	/**
	 * Substring checks run in order and the first hit wins. "MySQL8" must come before "MySQL",
	 * which it contains. An unmatched name throws IllegalArgumentException.
	 */
	public static MetadataDialect fromHibernateDialect(String hDialect) {
		if (hDialect.contains("DB2")) {
			return MetadataDialect.DB2;
		} else if (hDialect.contains("H2")) {
			return MetadataDialect.H2;
		} else if (hDialect.contains("HSQL")) {
			return MetadataDialect.HSQLDB;
		} else if (hDialect.contains("MariaDB")) { // check for MariaDB before MySQL
			return MetadataDialect.MARIADB;
		} else if (hDialect.contains("SQLServer")) {
			return MetadataDialect.MSSQL;
		} else if (hDialect.contains("MySQL8")) {
			return MetadataDialect.MYSQL8;
		} else if (hDialect.contains("MySQL")) {
			return MetadataDialect.MYSQL;
		} else if (hDialect.contains("Oracle")) {
			return MetadataDialect.ORACLE;
		} else if (hDialect.contains("Postgre")) {
			return MetadataDialect.POSTGRESQL;
		}

		throw new IllegalArgumentException(Messages.getMessage("RuntimeSupportDatabase_UnrecognizedHibernateDialect", hDialect));
	}

	/**
	 * Extract database ID for table or view from a DataXform path.
	 * 
	 * The database id is built from the portion of the path before the
	 * first period: its slash-separated segments (except 'Databases') are
	 * joined with underscores. If the result contains no underscore, it is
	 * prefixed by the project name and an underscore.
	 * 
	 * @param outputColumn Path indicated as "column" in map output.
	 * @param projectName Name of project containing map.
	 * @return  Database ID.
	 */
	public static String getDatabaseId(String outputColumn, String projectName) {
		StringBuilder sb = new StringBuilder();
		// Delimiters are returned as tokens so the loop can stop at the first '.'.
		StringTokenizer st = new StringTokenizer(outputColumn, "/.", true);
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			if (".".equals(t)) {
				// only the segments before the first period are part of the database ID 
				break;
			}
			if ("/".equals(t) || "Databases".equals(t)) {
				// ignore slashes and string 'Databases' 
				continue;
			}
			if (sb.length()>0) {
				// put underscores between segments(if there are more than 1)
				sb.append(DATABASE_ID_SEPARATOR);
			}
			sb.append(t);
		}
		String s = sb.toString();
		// "/Databases/sales/orders.c" gives "sales_orders"; "/Databases/orders.c" in project P
		// gives "P_orders". A single segment that already contains '_' gets no prefix.
		s = ((s.contains(DATABASE_ID_SEPARATOR)) 
				? s 
				: projectName + DATABASE_ID_SEPARATOR + s);
		// Runs after prefixing, so spaces in the project name are encoded too.
		return s.replace(" ", "%20");
	}
	
	/**
	 * @param projectResourcePath (<projectPath>/projectName.project) 
	 */
	public static String getDatabasesPropertiesFolder(String projectResourcePath) {
		return projectResourcePath + "/" + DATABASES_FOLDER;
	}
}
