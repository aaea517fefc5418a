/*
 * Schema for a value that may take one of several alternative schemas, each wrapped with its
 * position in the list. Alternatives are added in order and indexed 0, 1, 2 and so on, and lookups
 * answer by type, by equivalent schema or by index. The printed form is compact when every
 * alternative is primitive and a nested block otherwise.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.mql.schema.MqlSchema;

public class ChoiceMqlSchema extends AbstractMqlSchema {

    private List<MqlSchemaAlternative> alternatives = new ArrayList<>();

    public ChoiceMqlSchema() {
        super(SchemaType.CHOICE);
    }

    public ChoiceMqlSchema(String name) {
        super(SchemaType.CHOICE);
        setName(name);
    }

    /**
     * Alternative i gets index i, so (a, b) yields indexes 0 and 1.
     */
    public ChoiceMqlSchema(MqlSchema... types) {
        super(SchemaType.CHOICE);
        initAlternatives(types);
    }

    public ChoiceMqlSchema(String name, MqlSchema... types) {
        super(SchemaType.CHOICE);
        setName(name);
        initAlternatives(types);
    }

    private void initAlternatives(MqlSchema... types) {
        for (int i = 0; i < types.length; i++) {
            alternatives.add(new MqlSchemaAlternative(i, types[i]));
        }
    }

    /**
     * The next index is the current count, so indexes stay dense as long as only this method adds.
     */
    public void addSchema(MqlSchema schema) {
        int index = alternatives.size();
        alternatives.add(new MqlSchemaAlternative(index, schema));
    }

    /**
     * Keeps the alternative's own index; copy uses it so copied alternatives keep their positions.
     */
    protected void addAlternative(MqlSchemaAlternative alternative) {
        alternatives.add(alternative);
    }

    /**
     * Matches an alternative of the given type directly, or a reference whose target type is that
     * type.
     */
    public boolean hasType(SchemaType type) {
        return alternatives.stream().anyMatch(a -> {
            return a.getSchema().getSchemaType() == type
                    || (a.getSchema().getSchemaType().isRef() && ((RefMqlSchema) a.getSchema()).getRefSchemaType() == type);
        });
    }

    public boolean hasSchema(MqlSchema altSchema) {
        return alternatives.stream().anyMatch(a -> MqlSchemaUtils.areSchemaEquivalent(a.getSchema(), altSchema));
    }

    @Override
    public List<MqlSchema> getChoiceTypes() {
        return alternatives.stream().map(a -> a.getSchema()).collect(Collectors.toList());
    }

    public List<MqlSchemaAlternative> getAlternatives() {
        return Collections.unmodifiableList(alternatives);
    }

    /**
     * Returns a new list without alternatives whose schema is null or of NULL type, so [NULL,
     * STRING, INT] gives the STRING and INT alternatives.
     */
    public List<MqlSchemaAlternative> getNotNullAlternatives() {
        List<MqlSchemaAlternative> alts = new ArrayList<>();
        for (MqlSchemaAlternative alt : alternatives) {
            if (alt.getSchema() != null && alt.getSchema().getSchemaType() != SchemaType.NULL) {
                alts.add(alt);
            }
        }
        return alts;
    }

    /**
     * Unlike hasType, this matches only the alternative's own type, so a reference to a record is
     * not found when asking for RECORD. The first match wins, and null means none.
     */
    public MqlSchemaAlternative getAlternativeWithType(SchemaType type) {
        return alternatives.stream().filter(a -> a.getSchema().getSchemaType() == type).findFirst().orElse(null);
    }

    public MqlSchema getAlternativeSchemaWithType(SchemaType type) {
        MqlSchemaAlternative mqlSchemaAlternative = getAlternativeWithType(type);
        return mqlSchemaAlternative != null ? mqlSchemaAlternative.getSchema() : null;
    }

    public int getNbrOfAlternatives() {
        return alternatives.size();
    }

    public boolean isValidAlternativeIndex(int index) {
        return index >= 0 && index < alternatives.size();
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public MqlSchemaAlternative getAlternative(int index) {
        return index >= 0 && index < alternatives.size() ? alternatives.get(index) : null;
    }

    @Override
    public MqlSchema copy() {
        ChoiceMqlSchema copy = new ChoiceMqlSchema();
        copy.setSchema(getInternalSchema());
        // Each alternative is copied through its own copy method, while the wrapped framework
        // schema is passed by the same reference.
        for (MqlSchemaAlternative alt : alternatives) {
            copy.addAlternative(alt.copy());
        }
        copyIdAndName(copy);
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((alternatives == null) ? 0 : alternatives.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChoiceMqlSchema other = (ChoiceMqlSchema) obj;
        if (alternatives == null) {
            if (other.alternatives != null)
                return false;
        } else if (!alternatives.equals(other.alternatives))
            return false;

        return true;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("CHOICE"); //$NON-NLS-1$
        printIdAndName(buf);
        buf.space();
        // Alternatives STRING and INT print on one line as CHOICE PRIMITIVES [STRING, INT]. Any
        // non-primitive alternative switches to one nested block per alternative, separated by
        // comma lines.
        if (onlyPrimitives()) {
            buf.append("PRIMITIVES"); //$NON-NLS-1$
            buf.space();
            buf.append("["); //$NON-NLS-1$

            boolean first = true;
            for (MqlSchema choiceType : getChoiceTypes()) {
                if (!first) {
                    buf.append(", "); //$NON-NLS-1$
                }
                buf.append(choiceType.getSchemaType());
                first = false;
            }

            buf.append("]"); //$NON-NLS-1$
        } else {
            buf.append("["); //$NON-NLS-1$
            buf.newLine();

            boolean first = true;
            for (MqlSchema choiceType : getChoiceTypes()) {
                if (!first) {
                    buf.indent(depth);
                    buf.append(","); //$NON-NLS-1$
                    buf.newLine();
                }
                ((AbstractMqlSchema) choiceType).print(buf, depth + 1);
                first = false;
            }

            buf.indent(depth);
            buf.append("]"); //$NON-NLS-1$
        }
        printFullPath(buf);
        buf.newLine();
    }

    /**
     * Also true for an empty choice, which then prints PRIMITIVES [].
     */
    private boolean onlyPrimitives() {
        for (MqlSchema choiceType : getChoiceTypes()) {
            if (!choiceType.getSchemaType().isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
