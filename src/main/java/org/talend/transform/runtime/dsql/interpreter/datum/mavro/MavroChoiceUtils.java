/*
 * Wraps a value in a MavroChoice whose alternative is the one matching the value's MQL schema. If
 * any direct alternative is itself a choice, a depth-first search pushes one entry per choice on
 * the path to the matching alternative and then wraps the value from the innermost choice outward.
 * For example, with outer choice A = [string, B] and B = [int, long], if no alternative of A
 * matches an int schema directly but alternative 0 of B does, the stack holds A (index 1) under B
 * (index 0). The result is then MavroChoice(A, 1, MavroChoice(B, 0, value)). Either path returns
 * null when nothing matches.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public class MavroChoiceUtils {

    public static MavroChoice wrapAsChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
            MavroMqlInterpreterContext context) {
        // Only direct alternatives are checked here; deeper nesting is reached by the recursion in
        // populateMavroMqlChoiceStack.
        if (hasNestedChoices(choiceMqlSchema)) {
            return createNestedMavroChoice(choiceMqlSchema, valueMqlSchema, value, context);
        }
        return createMavroChoice(choiceMqlSchema, valueMqlSchema, value, context);
    }

    private static boolean hasNestedChoices(ChoiceMqlSchema choiceMqlSchema) {
        return choiceMqlSchema.getAlternatives().stream()
                .anyMatch(alternative -> alternative.getSchema().getSchemaType() == MqlSchema.SchemaType.CHOICE);
    }

    private static class MavroMqlChoice {
        private ChoiceMqlSchema choiceMqlSchema;
        private MavroMqlInterpreterContext context;
        /**
         * Stays -1 until set; after a successful search every entry left on the stack has been
         * given an index.
         */
        private int alternativeIndex = -1;

        public MavroMqlChoice(ChoiceMqlSchema choiceMqlSchema, MavroMqlInterpreterContext context) {
            this.choiceMqlSchema = choiceMqlSchema;
            this.context = context;
        }

        public Schema getSchema() {
            return MavroSchemaUtils.getSchema(choiceMqlSchema, context);
        }

        public void setAlternativeIndex(int alternativeIndex) {
            this.alternativeIndex = alternativeIndex;
        }

        public int getAlternativeIndex() {
            return this.alternativeIndex;
        }
    }

    private static MavroChoice createNestedMavroChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
            MavroMqlInterpreterContext context) {
        Stack<MavroMqlChoice> mavroMqlChoiceStack = new Stack<>();

        boolean found = populateMavroMqlChoiceStack(mavroMqlChoiceStack, choiceMqlSchema, valueMqlSchema, context);
        // On failure the stack has been emptied and null is returned, the same as when the
        // single-level lookup finds nothing.
        return found ? createNestedMavroChoice(mavroMqlChoiceStack, choiceMqlSchema, valueMqlSchema, value) : null;
    }

    // Pushes the path of nested choices leading to the alternative matching the value schema
    private static boolean populateMavroMqlChoiceStack(
            Stack<MavroMqlChoice> mavroMqlChoiceStack, ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema,
            MavroMqlInterpreterContext context) {

        MavroMqlChoice mavroMqlChoice = new MavroMqlChoice(choiceMqlSchema, context);
        // Pushing before searching lets the recursive calls stack their entries above this one,
        // keeping the order from outer to inner.
        mavroMqlChoiceStack.push(mavroMqlChoice);

        final int alternativeIndex = MavroSchemaUtils.getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
        // A direct match in this choice wins over any match inside nested choices.
        if (alternativeIndex >= 0) {
            mavroMqlChoice.setAlternativeIndex(alternativeIndex);
            return true;
        }

        // Nested choices are tried in alternative order, and the first one that leads to a match
        // decides the path.
        for (int i = 0; i < choiceMqlSchema.getNbrOfAlternatives(); i++) {
            MqlSchema altMqlSchema = choiceMqlSchema.getAlternative(i).getSchema();
            if (altMqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE
                    && populateMavroMqlChoiceStack(mavroMqlChoiceStack, (ChoiceMqlSchema)altMqlSchema, valueMqlSchema, context)) {

                mavroMqlChoice.setAlternativeIndex(i);
                return true;
            }
        }

        // On failure this entry is removed, so the stack holds only the path to the match.
        mavroMqlChoiceStack.pop();
        return false;
    }

    // Wraps the value from the innermost choice outwards
    private static MavroChoice createNestedMavroChoice(
            Stack<MavroMqlChoice> mavroMqlChoiceStack, ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value) {
        Object mavroValue = value;

        while (!mavroMqlChoiceStack.isEmpty()) {
            // The top of the stack is the innermost choice, so each pop wraps the value built so
            // far in the next outer choice.
            MavroMqlChoice mavroMqlChoice = mavroMqlChoiceStack.pop();

            MavroChoice mavroChoice = new MavroChoice(mavroMqlChoice.getSchema());
            mavroChoice.setAlternative(mavroMqlChoice.getAlternativeIndex(), mavroValue);
            mavroValue = mavroChoice;
        }

        // A successful search leaves at least the root choice on the stack, so the final value is
        // a MavroChoice.
        return (MavroChoice) mavroValue;
    }


    private static MavroChoice createMavroChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
            MavroMqlInterpreterContext context) {
        MavroChoice choice = null;

        // A negative index means no alternative matches the value schema, and null is returned.
        final int alternativeIndex = MavroSchemaUtils.getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
        if (alternativeIndex >= 0) {
            choice = new MavroChoice(MavroSchemaUtils.getSchema(choiceMqlSchema, context));
            choice.setAlternative(alternativeIndex, value);
        }
        return choice;
    }

}
