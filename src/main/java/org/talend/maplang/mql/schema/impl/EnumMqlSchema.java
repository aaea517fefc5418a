/*
 * Models an enumeration schema as an ordered list of distinct symbol strings plus an optional
 * schema for the symbols, filled in through addSymbol and setSymbolSchema. copy gives the new
 * schema its own symbol list and a copy of the symbol schema. hashCode and equals extend the
 * inherited ones with the symbol schema and the symbol list, where the order of the symbols
 * counts.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * An enumeration: a list of symbols, all of the type given by the symbol schema (a primitive).
 */
public class EnumMqlSchema extends AbstractMqlSchema {

    private MqlSchema symbolSchema;

    private List<String> symbols = new ArrayList<>();

    public EnumMqlSchema(String name) {
        super(SchemaType.ENUM);
        setName(name);
    }

    public boolean hasSymbolSchema() {
        return symbolSchema != null;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        return symbolSchema;
    }

    public void setSymbolSchema(MqlSchema symbolSchema) {
        this.symbolSchema = symbolSchema;
    }

    /**
     * A symbol already present is not added twice.
     */
    public void addSymbol(String symbol) {
        // The contains check keeps the list free of duplicates in first-insertion order, so adding
        // "A", "B", "A" leaves [A, B]; the check scans the list, so each add takes time linear in
        // the symbol count.
        if (!symbols.contains(symbol)) {
            symbols.add(symbol);
        }
    }

    @Override
    public List<String> getSymbols() {
        // Callers get a read-only view, so the only way to add symbols is addSymbol and its
        // no-duplicate rule.
        return Collections.unmodifiableList(symbols);
    }

    @Override
    public MqlSchema copy() {
        EnumMqlSchema copy = new EnumMqlSchema(getName());
        copy.setSchema(getInternalSchema());
        // A null symbol schema stays null in the copy instead of calling copy on it.
        copy.setSymbolSchema(symbolSchema != null ? symbolSchema.copy() : null);
        // Symbols go through addSymbol in their original order, so the copy keeps the same order.
        symbols.forEach(copy::addSymbol);
        copyIdAndName(copy);
        return copy;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (symbolSchema == null ? 0 : symbolSchema.hashCode());
        // A list's hash depends on its order, so [A, B] and [B, A] hash differently, as they also
        // differ under equals.
        return 31 * result + symbols.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        EnumMqlSchema other = (EnumMqlSchema) obj;
        return (symbolSchema == null ? other.symbolSchema == null : symbolSchema.equals(other.symbolSchema))
                && symbols.equals(other.symbols);
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("ENUM");
        printIdAndName(buf);
        if (symbolSchema != null) {
            buf.space();
            // Only the symbol schema's type is printed, not its contents.
            buf.append(symbolSchema.getSchemaType());
        }
        buf.space();
        buf.append(symbols);
        printFullPath(buf);
        buf.newLine();
    }
}
