package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Schema of a value whose type could not be determined (e.g. the items of an empty array).
 */
public class UnknownMqlSchema extends AbstractMqlSchema {

    /** The shape the value is known to have (a record, an array or a map), if any */
    private MqlSchema encapsulatedSchema;

    public UnknownMqlSchema() {
        super(SchemaType.UNKNOWN);
    }

    /**
     * @param encapsulatedSchema the shape the value is known to have (a record, an array or a map)
     */
    public void setEncapsulatedSchema(MqlSchema encapsulatedSchema) {
        this.encapsulatedSchema = encapsulatedSchema;
    }

    @Override
    public MqlSchema copy() {
        UnknownMqlSchema copy = new UnknownMqlSchema();
        copy.setSchema(getInternalSchema());
        copyIdAndName(copy);
        return copy;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("UNKNOWN");
        printIdAndName(buf);
        printFullPath(buf);
        buf.newLine();
    }
}
