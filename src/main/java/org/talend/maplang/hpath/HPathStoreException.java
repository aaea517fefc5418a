package org.talend.maplang.hpath;

/**
 * Failure to read or write a value of a path store. Unchecked, and not a DSL exception: callers
 * catch both kinds in one clause.
 */
public class HPathStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HPathStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
