package org.talend.maplang.mql.parser.model.annotations;

/**
 * Where an annotation is written, which tells what it applies to.
 */
public enum AnnotationType {
    /** written before the query of the script: applies to the whole script */
    ROOT,
    /** written before a field of a record block: applies to that field */
    ASSIGN
}
