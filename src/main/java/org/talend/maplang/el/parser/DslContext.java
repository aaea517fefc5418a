package org.talend.maplang.el.parser;

/**
 * A context that works on a DSL text and knows its content.
 */
public interface DslContext {

    DslContent getDslContent();
}
