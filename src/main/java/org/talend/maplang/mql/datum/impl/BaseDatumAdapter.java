package org.talend.maplang.mql.datum.impl;

import java.math.BigInteger;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;

/**
 * Base of the format adapters: choices are resolved by matching the value against each
 * alternative with the format's ValueSchemaMatcher.
 */
public abstract class BaseDatumAdapter extends AbstractDatumAdapter {

    private ValueSchemaChoiceResolver choiceResolver;

    private ValueSchemaMatcher matcher;

    protected BaseDatumAdapter(DatumContext context) {
        super(context);
    }

    /**
     * A new matcher of the adapter's format.
     */
    protected abstract ValueSchemaMatcher createValueSchemaMatcher();

    /**
     * The resolver gets its own matcher, so resolving a choice never disturbs the state of the
     * matcher used in getMatchedAlternativeValue. An adapter is therefore not to be shared between
     * threads.
     */
    @Override
    public int resolveChoice(ChoiceMqlSchema choiceSchema, Object value) {
        if (choiceResolver == null) {
            choiceResolver = new ValueSchemaChoiceResolver(createValueSchemaMatcher());
        }
        return choiceResolver.resolveChoice(choiceSchema, value);
    }

    /**
     * The value itself when it matches the alternative exactly, otherwise null.
     */
    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceSchema, int alternativeIndex, Object value) {
        if (matcher == null) {
            matcher = createValueSchemaMatcher();
        }
        MqlSchema altSchema = choiceSchema.getAlternative(alternativeIndex).getSchema();
        matcher.reset();
        matcher.visitSchema(altSchema, value);
        return matcher.getResult().matchesExactly() ? value : null;
    }

    /**
     * Converts an integer too large for the format's usual types; by default it is kept as is.
     */
    protected Object convert(BigInteger bigInt) {
        return bigInt;
    }
}
