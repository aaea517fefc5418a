/*
 * Holds one property key for the dsql name and a list of keys for original names, both replaceable
 * through setters; getDefaultSchemaNamesConfig() returns a new instance filled with the default
 * keys on each call.
 */
package org.talend.maplang.mql.schema;

public class SchemaNamesConfig {
    public static final String DEFAULT_DSQL_NAME_PTY = "talend.dsql.name";
    public static final String DEFAULT_ORIGINAL_NAME_PTY = "talend.original.name";
    public static final String DEFAULT_EXTERNAL_NAME_PTY = "talend.external.name";
	/**
	 * Lists the external-name key before the original-name key; default instances receive this
	 * same array.
	 */
	public static final String[] DEFAULT_ORIGINAL_NAME_PTIES = new String[] { DEFAULT_EXTERNAL_NAME_PTY, DEFAULT_ORIGINAL_NAME_PTY };

    public static SchemaNamesConfig getDefaultSchemaNamesConfig() {
        return new SchemaNamesConfig(SchemaNamesConfig.DEFAULT_DSQL_NAME_PTY, SchemaNamesConfig.DEFAULT_ORIGINAL_NAME_PTIES);
    }

    private String dsqlNameProp;
	private String[] originalNameProps;

    public SchemaNamesConfig(String dsqlNameProp, String[] originalNameProps) {
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProps = originalNameProps;
    }

    public String getDsqlNameProp() {
        return dsqlNameProp;
    }

    public void setDsqlNameProp(String dsqlNameProp) {
        this.dsqlNameProp = dsqlNameProp;
    }

    public String[] getOriginalNameProps() {
        return originalNameProps;
    }

	/**
	 * Varargs lets callers pass keys one by one or as an array; an array argument is stored as
	 * given.
	 */
	public void setOriginalNameProps(String... originalNameProps) {
        this.originalNameProps = originalNameProps;
    }
}
