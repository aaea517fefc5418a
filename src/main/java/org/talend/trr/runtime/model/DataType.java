/*
 * Describes a data type by its name plus optional value formats and patterns, which are set
 * through chainable methods.
 */
package org.talend.trr.runtime.model;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.talend.trr.runtime.converter.ValueFormat;

public class DataType {

    private final String type;

    private List<ValueFormat> formats = Collections.emptyList();

    private List<String> patterns = Collections.emptyList();

    public DataType(String type) {
        this.type = type;
    }

    /**
     * Null or empty lists are ignored, so formats stays at its empty default and getFormats never
     * returns null; a non-empty list is stored as given, not copied.
     */
    public DataType formats(List<ValueFormat> formats) {
        if (!CollectionUtils.isEmpty(formats)) {
            this.formats = formats;
        }

        return this;
    }

    public DataType patterns(List<String> patterns) {
        if (!CollectionUtils.isEmpty(patterns)) {
            this.patterns = patterns;
        }

        return this;
    }

    public String getType() {
        return type;
    }

    public List<ValueFormat> getFormats() {
        return formats;
    }

    public List<String> getPatterns() {
        return patterns;
    }
}
