package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.internal.ArrayIndex;

/**
 * Base class of functions that collect a stream of data into an array.
 */
public abstract class AbstractCollectFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * Optional index (possibly chained) used to pick an item from the collected array.
     */
    private ArrayIndex arrayIndex;

    private int arrayWrapperCount = 0;

    private ArrayMqlSchema wrappedOutputMqlSchema = null;

    private boolean mapEntries;

    public boolean isMapEntries() {
        return mapEntries;
    }

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    public boolean hasArrayIndex() {
        return arrayIndex != null;
    }

    public void setArrayIndex(ArrayIndex arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    public ArrayIndex getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayWrapperCount(int count) {
        this.arrayWrapperCount = count;
    }

    /**
     * Without wrappers, the inherited output schema must itself be an array schema, or unknown
     * (null is then returned); any other schema type throws.
     */
    @Override
    protected ArrayMqlSchema getOutputArrayMqlSchema() {
        ArrayMqlSchema outputArrayMqlSchema = null;
        if (this.arrayWrapperCount > 0) {
            outputArrayMqlSchema = getWrappedOutputMqlSchema();
        } else {
            MqlSchema outputSchema = super.getOutputMqlSchema();
            if (outputSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                outputArrayMqlSchema = (ArrayMqlSchema) outputSchema;
            } else if (MqlSchemaUtils.isUnknown(outputSchema)) {
                // Schemaless run: the array builder takes the schema of the collected items.
                outputArrayMqlSchema = null;
            } else {
                throw new MqlFunctionException(
                        Messages.getMessage("MqlFunction.collectFunctionNeedAnArraySchema"));
            }
        }
        return outputArrayMqlSchema;
    }

    /**
     * Built once and cached; setArrayWrapperCount called after the first call no longer changes
     * the returned schema.
     */
    protected ArrayMqlSchema getWrappedOutputMqlSchema() {
        if (wrappedOutputMqlSchema == null) {
            MqlSchema schema = super.getOutputMqlSchema();
            wrappedOutputMqlSchema = wrapMqlSchema(schema, this.arrayWrapperCount);
        }
        return wrappedOutputMqlSchema;
    }

    /**
     * Wraps the schema in count nested arrays, e.g. item schema S with count 2 gives
     * array(array(S)). A count of 1 or less still wraps once.
     */
    protected ArrayMqlSchema wrapMqlSchema(MqlSchema schema, int count) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(schema);
        CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder<>(getContext(),
                this.getContext().getSchemaConfig().getSchemaBuilder());
        customSchemaBuilder.buildSchema(arraySchema);
        
        return (count>1) ? wrapMqlSchema(arraySchema, count - 1) : arraySchema;
    }

    protected MqlDatum getItemIfNeeded(MqlDatum collectResult) {
        if (arrayIndex != null) {
            return getItem(collectResult, arrayIndex, arrayIndex);
        } else {
            return collectResult;
        }
    }

    /**
     * Follows a chained index one level per call, e.g. [1][0] takes item 1, then item 0 of that
     * item. rootArrayIndex is carried only for the error message.
     */
    protected MqlDatum getItem(MqlDatum array, ArrayIndex arrayIndex, ArrayIndex rootArrayIndex) {
        Object item = array.getItem(arrayIndex.getIndex());
        MqlDatum itemDatum = newSingleDatum(item, array.getMqlSchema().getItemSchema());
        if (arrayIndex.hasNextArrayIndex()) {
            // Only an array item can be indexed further; otherwise the remaining index and the
            // full chain are reported.
            if (itemDatum.isArray()) {
                return getItem(itemDatum, arrayIndex.getNextArrayIndex(), rootArrayIndex);
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidArrayIndex",
                        arrayIndex.getNextArrayIndex(), rootArrayIndex));
            }
        } else {
            return itemDatum;
        }
    }

    /**
     * collect a sequence of data into an array.
     * 
     * @param mqlStreamDatum - input stream datum
     * @return an array datum
     * @throws MqlFunctionException thrown if the output schema does not have an array schema.
     */
    protected MqlDatum collect(MqlStreamDatum mqlStreamDatum) {
        // Checked once up front and again per item in the mapping function, so cancellation is
        // noticed during a long stream.
        checkCanceled();
        
        /* Creates a new mapping function which computes each item. */
        Function<MqlDatum, MqlDatum> mappingFunc = new Function<MqlDatum, MqlDatum>() {
            @Override
            public MqlDatum apply(MqlDatum input) {
                checkCanceled();
                return getChildAsSingleFunction().apply(input);
            }
        };

        // Each input item is turned into a single datum by the child function before it reaches
        // the collector.
        MqlStreamDatum outputStream = mqlStreamDatum.mqlMap(mappingFunc);

        /* Creates an array collector. */
        Collector<MqlDatum, MqlDatumBuilder.ArrayMapDatumBuilder, MqlDatumBuilder.ArrayMapDatumBuilder> collector =
                getArrayCollector(getOutputArrayMqlSchema());

        /* Collects into an array builder. */
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = outputStream.collect(collector);
        MqlDatum result = arrayBuilder.build();
        // Indexing happens on the finished array, after missing items and empty arrays were
        // dropped, so positions count only kept items.
        return getItemIfNeeded(result);
    }

    /**
     * Create an array collector which collects single-elements into an array
     * datum. Missing items and empty arrays are skipped. The subclass may
     * override this method in order to filter out some items.
     * 
     * @param arraySchema the schema of the collected array
     * @return an array collector
     * @see MqlDatumBuilder.ArrayMapDatumBuilder
     */
    protected Collector<MqlDatum, MqlDatumBuilder.ArrayMapDatumBuilder, MqlDatumBuilder.ArrayMapDatumBuilder> getArrayCollector(
            ArrayMqlSchema arraySchema) {
        BiConsumer<MqlDatumBuilder.ArrayMapDatumBuilder, MqlDatum> accumulator =
                new BiConsumer<MqlDatumBuilder.ArrayMapDatumBuilder, MqlDatum>() {
                    @Override
                    public void accept(MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder, MqlDatum item) {
                        /* Skips the missing items. */
                        if (isMissingDatum(item)) {
                            return;
                        }
                        /** Skip the empty array. */
                        if (item.isArray() && item.isEmpty()) {
                            return;
                        }
                        /* Adds the item into the array builder. */
                        arrayBuilder.addItem(item);
                    }
                };
        // Every call yields a new collector with its own supplier; the combiner is the shared
        // field below.
        return Collector.of(getArraySupplier(arraySchema), accumulator, arrayCombiner);
    }

    /**
     * Operator to combine two array builders.
     */
    protected BinaryOperator<MqlDatumBuilder.ArrayMapDatumBuilder> arrayCombiner =
            new BinaryOperator<MqlDatumBuilder.ArrayMapDatumBuilder>() {
                @Override
                public MqlDatumBuilder.ArrayMapDatumBuilder apply(
                        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder1,
                        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder2) {
                    MqlDatum array2 = arrayBuilder2.build();
                    arrayBuilder1.addAllItems(array2);
                    return arrayBuilder1;
                }
            };

    /**
     * Creates a supplier to instantiate a new array builder.
     * 
     * @return a supplier
     */
    protected Supplier<MqlDatumBuilder.ArrayMapDatumBuilder> getArraySupplier(
            ArrayMqlSchema arraySchema) {
        // Each call returns a new builder, so partial collections never share one.
        return new Supplier<MqlDatumBuilder.ArrayMapDatumBuilder>() {
            @Override
            public MqlDatumBuilder.ArrayMapDatumBuilder get() {
                return getMqlDatumBuilder().getArrayMapDatumBuilder(arraySchema, getContext());
            }
        };
    }

    /**
     * Adds the collect state to a copy.
     */
    protected void finalizeCollectFunctionCopy(AbstractCollectFunction copy) {
        copy.setArrayIndex(arrayIndex);
        copy.setArrayWrapperCount(arrayWrapperCount);
        copy.setMapEntries(mapEntries);
    }
}
