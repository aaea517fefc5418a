package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.ArrayNode;

/**
 * MQL function building an array from the results of its children, according to a merge type.
 */
public class ArrayFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Fixed at construction and used for every child in apply and print.
     */
    private ArrayNode.MergeType mergeType;

    public ArrayFunction(ArrayNode.MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public ArrayNode.MergeType getMergeType() {
        return mergeType;
    }

    /**
     * Execute the array function on runtime data from an input context.
     *
     * @param input runtime data source.
     * @return runtime data.
     */
    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = getMqlDatumBuilder().getArrayDatumBuilder(getOutputArrayMqlSchema(), getContext());

        // append each child data to merged array
        for (int i = 0; i < getChildrenSize(); i++) {
            MqlSingleFunction child = getChildAsSingleFunction(i);
            MqlDatum result = child.apply(input);
            // A null merge type makes this switch throw NullPointerException.
            switch (mergeType) {
                case NONE:
                    // NONE keeps each child result as one element, even arrays. For example, [1,2]
                    // and 3 give [[1,2],3].
                    arrayBuilder.addItem(result);
                    break;
                case UNION_ALL:
                    // UNION_ALL flattens arrays only; a map result is added as a single item.
                    if (result.isArray()) {
                        arrayBuilder.addAllItems(result);
                    } else {
                        arrayBuilder.addItem(result);
                    }
                    break;
                default:
                    // Other merge types fail on the first child. With no children, an empty array
                    // is returned without error.
                    throw new MqlFunctionException(Messages.getMessage("ArrayFunction.unsupportedMergeType", mergeType));
            }
        }

        return arrayBuilder.build();
    }

    /**
     * Accept a visitor.
     *
     * @param visitor visitor to accept.
     * @param <T>     visitor return type.
     * @return the resulting data of type {@code T}.
     */
    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitArray(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        buf.append("array[");
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                // The UNION ALL separator is printed only for UNION_ALL; every other merge type
                // uses commas.
                if (mergeType == ArrayNode.MergeType.UNION_ALL) {
                    buf.append(" UNION ALL ");
                } else {
                    comma(buf);
                }
            }
            getChild(i).print(buf);
        }
        buf.append("]");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new ArrayFunction(mergeType);
    }

}
