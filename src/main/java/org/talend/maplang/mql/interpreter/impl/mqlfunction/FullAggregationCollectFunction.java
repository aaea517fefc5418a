package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;

/**
 * A function used to force an aggregation to be done over the whole input stream,
 * keeping the latest non-missing value produced by its child function.
 */
public class FullAggregationCollectFunction extends AbstractCollectFunction {

    @Override
    public MqlDatum apply(MqlStreamDatum inputStreamDatum) {
        checkCanceled();
        // Resets aggregation state for this collector before the stream is mapped through the
        // child.
        getContext().getAggregationVariableManager().reset(this);

        Function<MqlDatum, MqlDatum> mappingFunc = new Function<MqlDatum, MqlDatum>() {
            @Override
            public MqlDatum apply(MqlDatum input) {
                checkCanceled();
                return getChildAsSingleFunction().apply(input);
            }
        };

        // Apply mapping
        MqlStreamDatum outputStream = inputStreamDatum.mqlMap(mappingFunc);

        // Collect result directly without sort
        AggContainer aggResult = outputStream.collect(getAggCollector());

        // Extract result
        MqlDatum result = aggResult.getValue();
        // An empty or all-missing stream leaves the initial MissingDatum. That datum, or any
        // result with a null value, is rebuilt as a single datum on this function's output schema,
        // carrying whatever value it held.
        if (result == null || MissingDatum.isMissingDatum(result) || Objects.isNull(result.getValue())) {
            Object defaultValue = result != null ? result.getValue() : null;
            return newSingleDatum(defaultValue, getOutputMqlSchema());
        } else {
            return result;
        }
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFullAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // The "FULL AGGREGATION COLLECTOR" function
        print("fullAggregation", buf);
    }

    private Collector<MqlDatum, AggContainer, AggContainer> getAggCollector() {
        final BiConsumer<AggContainer, MqlDatum> accumulator = new BiConsumer<AggContainer, MqlDatum>() {
            @Override
            public void accept(AggContainer aggContainer, MqlDatum value) {
                if (isMissingDatum(value)) {
                    // Ignore all the missing datum at collect time
                    return;
                }
                // Keep the latest value
                aggContainer.setValue(value);
            }
        };
        // No characteristics are given, so the container itself is the result. The combiner keeps
        // only the first container.
        return Collector.of(getSupplier(), accumulator, combiner);
    }

    /**
     * Container for intermediary filtering evaluation of the collect function.
     */
    private static class AggContainer {

        // The default value represent the first missing value
        private MqlDatum value;

        public AggContainer() {
            // Starting as missing makes an empty stream distinguishable from one that produced a
            // value.
            this.value = new MissingDatum();
        }

        public MqlDatum getValue() {
            return this.value;
        }

        public void setValue(MqlDatum value) {
            this.value = value;
        }
    }

    // Keeps the first container when partial results are combined
    private static BinaryOperator<AggContainer> combiner = new BinaryOperator<AggContainer>() {
        @Override
        public AggContainer apply(AggContainer ac1, AggContainer ac2) {
            return ac1;
        }
    };

    /**
     * Each call gives a new container, so accumulations never share state.
     */
    private Supplier<AggContainer> getSupplier() {
        return new Supplier<AggContainer>() {
            @Override
            public AggContainer get() {
                return new AggContainer();
            }
        };
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FullAggregationCollectFunction copy = new FullAggregationCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
