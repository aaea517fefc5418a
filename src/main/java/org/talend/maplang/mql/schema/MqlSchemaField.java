package org.talend.maplang.mql.schema;

import java.util.Objects;

import org.talend.maplang.mql.schema.impl.WithMqlSchema;

/**
 * A named field of a record schema. The name is the one used in DSQL paths; the original name,
 * when set, is the name the field has in the data (e.g. a JSON key that is not a valid DSQL name).
 * The position is the index of the field in its record and is set when the field is added.
 */
public class MqlSchemaField implements WithMqlSchema {

    private String name;

    private String originalName;

    private MqlSchema schema;

    private boolean optional;

    private int position = -1;

    public MqlSchemaField(String name) {
        this(name, null, null);
    }

    public MqlSchemaField(String name, String originalName) {
        this(name, originalName, null);
    }

    public MqlSchemaField(String name, String originalName, MqlSchema schema) {
        this.name = name;
        this.originalName = originalName;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public boolean hasOriginalName() {
        return originalName != null;
    }

    public String getOriginalName() {
        return originalName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    @Override
    public MqlSchema getSchema() {
        return schema;
    }

    @Override
    public void setSchema(MqlSchema schema) {
        this.schema = schema;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * The schema is copied too; the position is kept until the copy is added to a record.
     */
    public MqlSchemaField copy() {
        MqlSchemaField copy = new MqlSchemaField(name, originalName, schema != null ? schema.copy() : null);
        copy.setOptional(optional);
        copy.setPosition(position);
        return copy;
    }

    /**
     * The position takes no part: two records holding the same fields in another order still
     * differ through their field lists.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, originalName, schema, optional);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlSchemaField other = (MqlSchemaField) obj;
        return Objects.equals(name, other.name) && Objects.equals(originalName, other.originalName)
                && Objects.equals(schema, other.schema) && optional == other.optional;
    }

    @Override
    public String toString() {
        return "MqlSchemaField [name=" + name + (originalName != null ? ", originalName=" + originalName : "")
                + ", optional=" + optional + "]";
    }
}
