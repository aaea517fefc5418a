package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * Reference to a schema registered under an id in the context's schema registry. References make
 * recursive schemas possible (a record holding a field of its own type).
 */
public class RefMqlSchema extends AbstractMqlSchema {

    private String refId;

    public RefMqlSchema(SchemaContext context, String refId) {
        super(context, SchemaType.REF);
        this.refId = refId;
    }

    @Override
    public String getRefId() {
        return refId;
    }

    /**
     * Type of the referenced schema, or null when the id is not registered yet.
     */
    public SchemaType getRefSchemaType() {
        MqlSchema refSchema = getRefSchema();
        return refSchema != null ? refSchema.getSchemaType() : null;
    }

    /**
     * The referenced schema, or null when there is no context or the id is not registered.
     */
    protected MqlSchema getRefSchema() {
        if (hasContext() && getContext().getMqlSchemaRegistry().isRegistered(refId)) {
            return getContext().getMqlSchemaRegistry().get(refId);
        }
        return null;
    }

    @Override
    public MqlSchema copy() {
        RefMqlSchema copy = new RefMqlSchema(getContext(), refId);
        copy.setSchema(getInternalSchema());
        copyIdAndName(copy);
        return copy;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (refId == null ? 0 : refId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        RefMqlSchema other = (RefMqlSchema) obj;
        return refId == null ? other.refId == null : refId.equals(other.refId);
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("REF");
        buf.space();
        buf.append(buf.adaptId(refId));
        printFullPath(buf);
        buf.newLine();
    }
}
