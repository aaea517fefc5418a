package org.talend.transform.io;

/**
 * Implemented by readers and writers that behave differently when they feed, or are fed by, the
 * DSQL runtime (which keeps empty arrays and null array items that XML cannot show).
 */
public interface DsqlSaxIO {

    void setUsedWithDsqlRuntime(boolean used);

    boolean isUsedWithDsqlRuntime();
}
