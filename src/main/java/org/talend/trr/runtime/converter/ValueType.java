/*
 * Target kinds that a DataType's type name resolves to, ignoring case.
 */
package org.talend.trr.runtime.converter;

public enum ValueType {
    STRING, DOUBLE, FLOAT, INTEGER, LONG, BOOLEAN, DATE, DATETIME, TIMESTAMP, TIME
}
