/*
 * A primitive schema of the type given at construction; for DECIMAL only, it also holds an
 * optional scale. getScale reads an unset scale as 0, while isScaleDefined tells unset apart from
 * zero, and copy and print keep that difference. The scale accessors throw for every other type.
 */
package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchema;

public class PrimitiveMqlSchema extends AbstractMqlSchema {

    // only relevant for decimals; null while no scale is defined
    private Integer scale;

    public PrimitiveMqlSchema(SchemaType type) {
        super(type);
    }

    /**
     * Unset reads as 0, so callers that must tell 0 from unset check isScaleDefined first.
     */
    public int getScale() {
        if (getSchemaType() == SchemaType.DECIMAL) {
            return scale != null ? scale : 0;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotGetScaleNotDecimal"));
        }
    }

    /**
     * Returns this so it can be chained after construction, e.g. new
     * PrimitiveMqlSchema(SchemaType.DECIMAL).setScale(2).
     */
    public PrimitiveMqlSchema setScale(int scale) {
        if (getSchemaType() == SchemaType.DECIMAL) {
            this.scale = scale;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotSetScaleNotDecimal"));
        }
        return this;
    }

    public boolean isDecimal() {
        return getSchemaType() == SchemaType.DECIMAL;
    }

    public boolean isScaleDefined() {
        return scale != null;
    }

    @Override
    public MqlSchema copy() {
        PrimitiveMqlSchema copy = new PrimitiveMqlSchema(getSchemaType());
        // Copied only when set, so a copy of an unscaled decimal stays unscaled rather than
        // getting scale 0.
        if (isScaleDefined()) {
            copy.setScale(scale);
        }
        copy.setSchema(getInternalSchema());
        copyIdAndName(copy);
        return copy;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("PRIMITIVE");
        buf.space();
        buf.append(getSchemaType());
        // additional information
        if (isDecimal() && isScaleDefined()) {
            buf.space();
            buf.append("(");
            buf.append(scale);
            buf.append(")");
        }
        printFullPath(buf);
        buf.newLine();
    }

}
