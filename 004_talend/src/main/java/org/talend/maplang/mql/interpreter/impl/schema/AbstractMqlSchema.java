/*
 * Provides the shared base for MQL schema nodes: each node carries its schema type, an optional
 * interpreter context, an optional attached native schema object and an optional full path.
 * Accessors that only suit one kind of schema (array items, map values, record fields, choice
 * types, enum symbols) throw MqlSchemaException by default, so a subclass overrides only the
 * accessors its kind supports. Equality and hash code here depend only on the runtime class and
 * the schema type, and subclasses add their own state on top. Text rendering goes through
 * toString(boolean), which starts the abstract print at depth zero, with indent, space, newLine
 * and printFullPath as shared helpers.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public abstract class AbstractMqlSchema implements MqlSchema {

    /**
     * Null when the type-only constructor is used; subclasses check hasContext before relying on
     * it.
     */
    private MqlInterpreterContext context;

    private SchemaType schemaType;

    /**
     * Native schema object attached after building, as CustomSchemaBuilder.update does through
     * setSchema; getSchema returns it only when its class matches the request.
     */
    private Object schema;

    /**
     * Stays null until a subclass calls setFullPath; printFullPath appends it as is, so a missing
     * path prints as the text null.
     */
    private SchemaPath fullPath;

    protected static final String SPACE = " ";

    /**
     * One indentation level, appended depth times by indent; for example depth 2 gives six spaces.
     */
    protected static final String TAB = "   ";

    protected AbstractMqlSchema(MqlSchema.SchemaType type) {
        this(null, type);
    }

    protected AbstractMqlSchema(MqlInterpreterContext context, MqlSchema.SchemaType type) {
        this.context = context;
        this.schemaType = type;
    }

    protected boolean hasContext() {
        return context != null;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getSchema(Class<T> schemaClass) {
        // The attached object is returned only if it is an instance of the requested class or one
        // of its subtypes; asking for Object.class returns any attached schema, while an unrelated
        // class gives null instead of a ClassCastException.
        return schema != null && schemaClass.isAssignableFrom(schema.getClass()) ? (T) schema : null;
    }

    protected boolean hasInternalSchema() {
        return schema != null;
    }

    protected Object getInternalSchema() {
        return schema;
    }

    public void setSchema(Object schema) {
        this.schema = schema;
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public MqlSchema getItemSchema() {
        // Default for every kind except arrays; ArrayMqlSchema overrides it to return its item
        // schema.
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public MqlSchema getValueSchema() {
        // Default when there are no map values; ArrayMqlSchema overrides it to answer when it
        // holds map entries.
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "MAP"));
    }

    @Override
    public List<MqlSchemaField> getFields() {
        // Record accessors fail here unless a subclass overrides them.
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
    }

    @Override
    public MqlSchemaField getField(String name) {
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));

    }

    @Override
    public List<MqlSchema> getChoiceTypes() {
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.CHOICE));
    }

    protected void setFullPath(SchemaPath fullPath) {
        this.fullPath = fullPath;
    }

    protected boolean hasFullPath() {
        return fullPath != null;
    }

    @Override
    public SchemaPath getFullPath() {
        return fullPath;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ENUM));
    }

    @Override
    public List<String> getSymbols() {
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ENUM));
    }

    @Override
    public int hashCode() {
        // Hashes only the schema type, which matches the state that equals compares below.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((schemaType == null) ? 0 : schemaType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison rather than instanceof, so two different subclasses with the same
        // schema type are never equal.
        if (getClass() != obj.getClass())
            return false;
        AbstractMqlSchema other = (AbstractMqlSchema) obj;
        // Attached schema, context and full path take no part in equality.
        if (schemaType != other.schemaType)
            return false;
        return true;
    }

    protected void indent(StringBuilder buf, int depth) {
        for (int i = 0; i < depth; i++) {
            buf.append(TAB);
        }
    }

    protected void space(StringBuilder buf) {
        buf.append(SPACE);
    }

    protected void newLine(StringBuilder buf) {
        buf.append("\n");
    }

    @Override
    public String toString() {
        // Defaults to rendering without full paths.
        return toString(false);
    }

    @Override
    public String toString(boolean printFullPath) {
        StringBuilder buf = new StringBuilder();
        // Rendering starts at depth zero; subclasses print nested schemas at depth + 1.
        print(buf, 0, printFullPath);
        return buf.toString();
    }

    protected abstract void print(StringBuilder buf, int depth, boolean printFullPath);

    protected void printFullPath(StringBuilder buf, boolean print) {
        printFullPath(buf, this, print);
    }

    /**
     * Takes the schema as an argument so a container can print a child's path on the child's
     * header line, as ArrayMqlSchema does for map entries; nothing is written when print is false.
     */
    protected void printFullPath(StringBuilder buf, MqlSchema schema, boolean print) {
        if (print) {
            buf.append(" [");
            buf.append(schema.getFullPath());
            buf.append("]");
        }
    }

}
