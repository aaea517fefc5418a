package org.talend.maplang.mql.parser.model.internal;

/**
 * An iteration that may give the position of its items: "... index $i".
 */
public interface WithIndexVariable {

    boolean hasIndexVariable();

    String getIndexVariable();

    void setIndexVariable(String indexVariable);
}
