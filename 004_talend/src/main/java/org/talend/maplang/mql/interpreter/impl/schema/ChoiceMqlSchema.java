/*
 * Models a choice schema as an ordered list of alternatives, each pairing a position with a member
 * schema. The varargs constructor and addSchema take each alternative's index from the list size,
 * while addAlternative and copy keep the index already stored in the alternative. Queries find
 * members by schema type, by equality or by index, and can leave out null-typed members. Printing
 * renders a choice of primitives only on one line and otherwise nests each member one level
 * deeper, separated by comma lines.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ChoiceMqlSchema extends AbstractMqlSchema {

    /**
     * The list order gives each alternative its index and also counts in equals and hashCode.
     */
    private List<MqlSchemaAlternative> alternatives = new ArrayList<>();

    public ChoiceMqlSchema() {
        super(MqlSchema.SchemaType.CHOICE);
    }

    public ChoiceMqlSchema(MqlSchema... types) {
        super(MqlSchema.SchemaType.CHOICE);
        // Indexes follow argument order; for example (a, b) puts a at 0 and b at 1.
        for (int i = 0; i < types.length; i++) {
            alternatives.add(new MqlSchemaAlternative(i, types[i]));
        }
    }

    public void addSchema(MqlSchema schema) {
        // The new index is the count before adding, so indexes stay 0..n-1 as long as members are
        // added only here and through the varargs constructor.
        int index = alternatives.size();
        alternatives.add(new MqlSchemaAlternative(index, schema));
    }

    /**
     * Keeps whatever index the alternative already holds, which lets copy preserve the original
     * positions.
     */
    protected void addAlternative(MqlSchemaAlternative alternative) {
        alternatives.add(alternative);
    }

    public boolean hasType(MqlSchema.SchemaType type) {
        return alternatives.stream()
                .anyMatch(a -> a.getSchema().getSchemaType() == type);
    }

    public boolean hasSchema(MqlSchema altSchema) {
        // Compares members with equals, not identity, so a structurally equal schema counts as
        // present.
        return alternatives.stream()
                .anyMatch(a -> a.getSchema().equals(altSchema));
    }

    @Override
    public List<MqlSchema> getChoiceTypes() {
        return alternatives.stream()
                .map(a -> a.getSchema())
                .collect(Collectors.toList());
    }

    public List<MqlSchemaAlternative> getAlternatives() {
        // Read-only view; changes go through addSchema or addAlternative.
        return Collections.unmodifiableList(alternatives);
    }

    public List<MqlSchemaAlternative> getNotNullAlternatives() {
        List<MqlSchemaAlternative> alts = new ArrayList<>();
        for (MqlSchemaAlternative alt : alternatives) {
            // Skips both missing member schemas and NULL-typed ones; for example, a choice of
            // [NULL, STRING] yields only the STRING alternative, which keeps its index 1.
            if (alt.getSchema() != null && alt.getSchema().getSchemaType() != SchemaType.NULL) {
                alts.add(alt);
            }
        }
        return alts;
    }

    public int getNbrOfAlternatives() {
        return alternatives.size();
    }

    public boolean isValidAlternativeIndex(int index) {
        return index >= 0 && index < alternatives.size();
    }

    public MqlSchemaAlternative getAlternative(int index) {
        // Out-of-range indexes give null instead of an exception.
        return index >= 0 && index < alternatives.size() ? alternatives.get(index) : null;
    }

    @Override
    public MqlSchema copy() {
        ChoiceMqlSchema copy = new ChoiceMqlSchema();
        copy.setSchema(getInternalSchema());
        // Each alternative is copied on its own and added with addAlternative, so the stored
        // indexes carry over to the copy.
        for (MqlSchemaAlternative alt : alternatives) {
            copy.addAlternative(alt.copy());
        }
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
    protected void print(StringBuilder buf, int depth, boolean printFullPath) {
        indent(buf, depth);
        buf.append("CHOICE");
        space(buf);
        // A choice of primitives only prints inline, for example CHOICE PRIMITIVES [NULL, STRING];
        // member paths are not printed in this form.
        if (onlyPrimitives()) {
            buf.append("PRIMITIVES");
            space(buf);
            buf.append("[");
            boolean first = true;
            for (MqlSchema choiceType : getChoiceTypes()) {
                if (!first) {
                    buf.append(", ");
                }
                buf.append(choiceType.getSchemaType());
                first = false;
            }
            buf.append("]");
        } else {
            buf.append("[");
            newLine(buf);
            boolean first = true;
            for (MqlSchema choiceType : getChoiceTypes()) {
                if (!first) {
                    // The separator line sits at the choice's own depth, between members printed
                    // one level deeper.
                    indent(buf, depth);
                    buf.append(",");
                    newLine(buf);
                }
                ((AbstractMqlSchema) choiceType).print(buf, depth + 1, printFullPath);
                first = false;
            }
            indent(buf, depth);
            buf.append("]");
        }
        // The choice's own path follows the closing bracket in both forms.
        printFullPath(buf, printFullPath);
        newLine(buf);
    }

    /**
     * Also true for an empty choice, which then prints as CHOICE PRIMITIVES [].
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
