package org.talend.trr.runtime.model;

/**
 * Binds a variable of a rule to its value: the name of a column of the data (COLUMN), or a
 * constant (VAL).
 */
public class Parameter {

    private String name;

    private String value;

    private ParameterType type;

    public Parameter() {
    }

    public Parameter(String name, String value, ParameterType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the column name for a column parameter, the constant otherwise
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public boolean isColumn() {
        return type == ParameterType.COLUMN;
    }

    public boolean isVal() {
        return type == ParameterType.VAL;
    }

    @Override
    public String toString() {
        return "Parameter{" + name + '=' + value + " (" + type + ")}";
    }
}
