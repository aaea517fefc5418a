package org.talend.maplang.mql.datum.impl;

import java.util.List;

import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;

/**
 * Chooses the alternative of a choice that a value matches best: the first exact match, else the
 * first weak match, else the first partial match.
 */
public class ValueSchemaChoiceResolver {

    private ValueSchemaMatcher matcher;

    public ValueSchemaChoiceResolver(ValueSchemaMatcher matcher) {
        this.matcher = matcher;
    }

    protected ValueSchemaMatcher getMatcher() {
        return matcher;
    }

    /**
     * @return the position of the chosen alternative in the choice, or -1 when none matches
     */
    public int resolveChoice(ChoiceMqlSchema choiceSchema, Object value) {
        int weakIndex = -1;
        int partialIndex = -1;
        List<MqlSchemaAlternative> alternatives = choiceSchema.getAlternatives();
        for (int i = 0; i < alternatives.size(); i++) {
            matcher.reset();
            matcher.visitSchema(alternatives.get(i).getSchema(), value);
            MatchingResult result = matcher.getResult();
            if (result.matchesExactly()) {
                return i;
            } else if (result.matchesWeakly() && weakIndex < 0) {
                weakIndex = i;
            } else if (result.matchesPartially() && partialIndex < 0) {
                partialIndex = i;
            }
        }
        return weakIndex >= 0 ? weakIndex : partialIndex;
    }
}
