package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class PrimitiveMqlSchema extends AbstractMqlSchema {

    // only relevant for decimals
    private int scale;

    public PrimitiveMqlSchema(SchemaType type) {
        super(type);
    }

    public int getScale() {
        // Reading the scale is allowed only on DECIMAL schemas, and any other type throws.
        if (getSchemaType() == SchemaType.DECIMAL) {
            return scale;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotGetScaleNotDecimal"));
        }
    }

    /**
     * Returns this so a call can be chained, as buildDecimalMqlSchema does.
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

    @Override
    public MqlSchema copy() {
        PrimitiveMqlSchema copy = new PrimitiveMqlSchema(getSchemaType());
        // The scale is copied only for decimals, since setScale throws for other types.
        if (isDecimal()) {
            copy.setScale(scale);
        }
        copy.setSchema(getInternalSchema());
        return copy;
    }

    @Override
    protected void print(StringBuilder buf, int depth, boolean printFullPath) {
        indent(buf, depth);
        buf.append("PRIMITIVE");
        space(buf);
        buf.append(getSchemaType());
        // additional information
        if (isDecimal() && scale != 0) {
            space(buf);
            buf.append("(");
            buf.append(scale);
            buf.append(")");
        }
        printFullPath(buf, printFullPath);
        newLine(buf);
    }

}
