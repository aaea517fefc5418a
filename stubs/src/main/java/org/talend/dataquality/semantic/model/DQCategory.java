// Stand-in for the data-quality library's semantic category, which no registry serves. A category is
// known by its name and label and recognises values either by a regular expression or by a list of
// values (compared ignoring case).
package org.talend.dataquality.semantic.model;

import java.util.ArrayList;
import java.util.List;

public class DQCategory {

    private String name;

    private String label;

    private String regex;

    private List<String> values = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Pattern a whole value must match, or null when the category is a list of values. */
    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /** Values of a list category; empty for a regular-expression category. */
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
