/*
 * Implements the exists test, which asks whether its single argument has content, not merely
 * whether it is there. Missing or null values give false. For an MqlExprValue, the DatumAdapter
 * from the interpreter context decides by kind: arrays and maps need at least one item or entry,
 * records need at least one field, and strings must be non-empty. Every other non-missing,
 * non-null value counts as existing. The result schema is always boolean, and the class also
 * serves as a unary custom operator.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class Exists extends AbstractArrayFunction implements CustomOpFunction {

    public static final String NAME = "exists";

    public Exists() {
        super(NAME, RESULT_BOOLEAN_CLASS, 1, "any");
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public Kind getKind() {
        return Kind.UNARY;
    }
    
    /**
     * The operator text is the function name for any position, which fits a unary operator with a
     * single operand.
     */
    @Override
    public String getOperator(int position) {
        return NAME;
    }

    
    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ExprValue inputValue  = argNodes[0].accept(evalVisitor);
        Object value = inputValue.getValue();
        // Missing and null are rejected before any type test, so no later branch sees them.
        if (MissingDatum.isMissingValue(value) || value == null) {
            return false;
        }
        if (inputValue instanceof MqlExprValue) {
            MqlExprValue mqlExprVal = (MqlExprValue) inputValue;
            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
            // An array exists only when it has at least one item. If the adapter cannot turn the
            // value into a list, the answer is false and no error is raised.
            if (mqlExprVal.isArray()) {
                List<?> itemsList = null;
                try {
                    itemsList = datumAdapter.getArrayAsList(value);
                } catch (DSLException e) {
                    return false;
                }
                if (itemsList == null || itemsList.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } else if (mqlExprVal.isMap()) {
                // For a map, the schema is read from the original MQL value and turned into its
                // entries schema. The entries are fetched with that schema, and the map exists
                // when there is at least one entry.
                Object mqlValue = mqlExprVal.getMqlValue(); //original value
                MqlSchema mapSchema = datumAdapter.getMqlSchema(mqlValue);
                ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) mapSchema);
                Object mapEntries = datumAdapter.getMapEntries(value, mapEntriesSchema);
                List<?> mapEntriesList = datumAdapter.getArrayAsList(mapEntries);
                if (mapEntriesList == null || mapEntriesList.isEmpty()) {
                    return false;
                } else {
                    return true;
                }      
            } else if (mqlExprVal.isRecord()) {
                // A record exists when the adapter reports that it has fields, so an empty record
                // gives false.
                Object mqlValue = mqlExprVal.getMqlValue();
                return datumAdapter.hasFields(mqlValue);
            } else if (inputValue.getType().equals(ExprValueType.STRING)) {
                // Only an empty string is rejected here: "" gives false and "a" gives true.
                String stringValue = (String) value;
                if (stringValue == null || stringValue.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                if (value == null) {
                    return false;
                }
            }
        } else {
            if (value == null) {
                return false;
            }
        }
        // Anything not rejected above exists, for example a number, or any non-null value whose
        // ExprValue is not an MqlExprValue.
        return true;
    }
}
