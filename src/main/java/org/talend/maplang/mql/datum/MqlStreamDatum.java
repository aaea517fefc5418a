/*
 * A stream of datums that is itself a datum. It redeclares the intermediate Stream operations with
 * MqlStreamDatum as their return type, so chained filter, sort, limit and similar calls keep that
 * type. mqlMap and mqlFlatMap map within MqlDatum, and newMqlStreamDatum wraps a plain stream.
 */
package org.talend.maplang.mql.datum;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface MqlStreamDatum extends Stream<MqlDatum>, MqlDatum {

    public MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> stream);

    public MqlStreamDatum filter(Predicate<? super MqlDatum> predicate);

    public MqlStreamDatum mqlMap(Function<? super MqlDatum, ? extends MqlDatum> mapper);

    public MqlStreamDatum mqlFlatMap(Function<? super MqlDatum, ? extends Stream<? extends MqlDatum>> mapper);

    public MqlStreamDatum distinct();

    public MqlStreamDatum sorted();

    public MqlStreamDatum sorted(Comparator<? super MqlDatum> comparator);

    public MqlStreamDatum peek(Consumer<? super MqlDatum> action);

    public MqlStreamDatum limit(long maxSize);

    public MqlStreamDatum skip(long n);

    public MqlStreamDatum sequential();

    public MqlStreamDatum parallel();

    public MqlStreamDatum unordered();

    public MqlStreamDatum onClose(Runnable closeHandler);

}
