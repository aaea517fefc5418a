/*
 * Pairs a stream of datums with an origin datum: questions about the datum itself (parent, value,
 * alias, path, lookups, joins and stream flags) go to the origin, while stream operations run on
 * the wrapped stream. Intermediate operations that keep MqlDatum elements return a new wrapper
 * around the derived stream with the same origin, so a chain of calls keeps the origin. Operations
 * that yield other element types, and all terminal operations, return plain Java results. Like any
 * Java stream, the wrapped stream supports a single traversal. Type tests, item access and copy
 * always throw, and no schema is ever reported.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;

public class MqlStreamDatumImpl implements MqlStreamDatum {

    /**
     * Source of every non-stream answer; passed unchanged to each wrapper derived from this one.
     */
    private MqlDatum origin;
    /**
     * Single use: after a terminal operation or after a derived stream is built from it, further
     * use throws IllegalStateException, so a wrapper should not be reused once its stream has been
     * consumed.
     */
    private Stream<MqlDatum> inputStream;

    /**
     * Constructor
     * 
     * @param origin original datum
     * @param inputStream associated input stream
     */
    public MqlStreamDatumImpl(MqlDatum origin, Stream<MqlDatum> inputStream) {
        // Neither argument is checked; with a null origin the delegating methods throw
        // NullPointerException, and with a null stream the stream methods do.
        this.origin = origin;
        this.inputStream = inputStream;
    }

    @Override
    public boolean hasMqlSchema() {
        // Always false, even when the origin has a schema, because the origin is not consulted
        // here.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return null;
    }

    @Override
    public MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> streamOfDatum) {
        // Keeps this origin but not this stream; the given stream need not come from the origin.
        return new MqlStreamDatumImpl(this.origin, streamOfDatum);
    }

    @Override
    public boolean hasParent() {
        return this.origin.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return this.origin.getParent();
    }

    @Override
    public Object getValue() {
        // Returns the origin's value, not anything taken from the wrapped stream.
        return this.origin.getValue();
    }

    @Override
    public boolean hasAlias() {
        return this.origin.hasAlias();
    }

    @Override
    public String getAlias() {
        return this.origin.getAlias();
    }

    @Override
    public boolean hasFullPath() {
        return this.origin.hasFullPath();
    }

    @Override
    public String getFullPath() {
        return this.origin.getFullPath();
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Stream requests are answered by the origin, which builds a new stream; the wrapped
        // stream is not used or consumed.
        return this.origin.getStream(sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return this.origin.getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return this.origin.getStream(path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        return this.origin.getStream(parentDatum, path, alias);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        // Path lookups go to the origin, so filtering or mapping the wrapped stream has no effect
        // on their results.
        return this.origin.get(path, pathSearchPolicy, streamInfo, fastPath);
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // Joins the origin, not the elements of the wrapped stream.
        return this.origin.join(joinedDatum, joinKind);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        // Both isKnown overloads delegate, so known paths are those of the origin.
        return this.origin.isKnown(path, pathSearchPolicy);
    }

    @Override
    public boolean isKnown(String path) {
        return this.origin.isKnown(path);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return this.origin.get(path, pathSearchPolicy);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        return this.origin.get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        return this.origin.get(path);
    }

    @Override
    public boolean isRecord() {
        // Throws instead of returning false, so callers cannot probe a stream datum for its type;
        // the message names RECORD.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
    }

    @Override
    public boolean isArray() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public boolean isMap() {
        // This message passes the literal text MAP, not a schema type constant as the record and
        // array cases do.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", "MAP"));
    }

    @Override
    public boolean isEmpty() {
        // Throws with the ARRAY message; emptiness can be tested with findFirst or anyMatch, both
        // of which consume the stream.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public Object getItem(int index) {
        // Index access is not supported; any index throws.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public boolean isInStream() {
        // Stream flags come from the origin, not from the state of the wrapped stream.
        return this.origin.isInStream();
    }

    @Override
    public boolean isStartOfStream() {
        return this.origin.isStartOfStream();
    }

    @Override
    public MqlStreamDatum filter(Predicate<? super MqlDatum> predicate) {
        // Lazy: the predicate runs only when a terminal operation pulls elements.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.filter(predicate));
    }

    @Override
    public MqlStreamDatum mqlMap(Function<? super MqlDatum, ? extends MqlDatum> mapper) {
        // Unlike map, the result stays a stream datum with the same origin, because the mapper
        // must return MqlDatum.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.map(mapper));
    }

    @Override
    public <R> Stream<R> map(Function<? super MqlDatum, ? extends R> mapper) {
        // Returns a plain stream, so the origin is dropped from the chain from here on.
        return this.inputStream.map(mapper);
    }

    @Override
    public IntStream mapToInt(ToIntFunction<? super MqlDatum> mapper) {
        // The primitive mapping variants also return plain streams and drop the origin.
        return this.inputStream.mapToInt(mapper);
    }

    @Override
    public LongStream mapToLong(ToLongFunction<? super MqlDatum> mapper) {
        return this.inputStream.mapToLong(mapper);
    }

    @Override
    public DoubleStream mapToDouble(ToDoubleFunction<? super MqlDatum> mapper) {
        return this.inputStream.mapToDouble(mapper);
    }

    @Override
    public MqlStreamDatum mqlFlatMap(Function<? super MqlDatum, ? extends Stream<? extends MqlDatum>> mapper) {
        // Each element's stream is flattened into one stream of datums, and the result keeps the
        // origin.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.flatMap(mapper));
    }

    @Override
    public <R> Stream<R> flatMap(Function<? super MqlDatum, ? extends Stream<? extends R>> mapper) {
        // Plain-stream counterpart of mqlFlatMap; element types may change and the origin is
        // dropped.
        return this.inputStream.flatMap(mapper);
    }

    @Override
    public IntStream flatMapToInt(Function<? super MqlDatum, ? extends IntStream> mapper) {
        return this.inputStream.flatMapToInt(mapper);
    }

    @Override
    public LongStream flatMapToLong(Function<? super MqlDatum, ? extends LongStream> mapper) {
        return this.inputStream.flatMapToLong(mapper);
    }

    @Override
    public DoubleStream flatMapToDouble(Function<? super MqlDatum, ? extends DoubleStream> mapper) {
        return this.inputStream.flatMapToDouble(mapper);
    }

    @Override
    public MqlStreamDatum distinct() {
        // Duplicates are detected with the datums' equals and hashCode.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.distinct());
    }

    @Override
    public MqlStreamDatum sorted() {
        // Uses natural order, so the terminal operation throws ClassCastException unless the
        // elements implement Comparable.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.sorted());
    }

    @Override
    public MqlStreamDatum sorted(Comparator<? super MqlDatum> comparator) {
        return new MqlStreamDatumImpl(this.origin, this.inputStream.sorted(comparator));
    }

    @Override
    public MqlStreamDatum peek(Consumer<? super MqlDatum> action) {
        // The action runs only as elements are pulled by a later terminal operation.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.peek(action));
    }

    @Override
    public MqlStreamDatum limit(long maxSize) {
        // Truncates the stream to at most maxSize elements; a negative value throws
        // IllegalArgumentException.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.limit(maxSize));
    }

    @Override
    public MqlStreamDatum skip(long n) {
        return new MqlStreamDatumImpl(this.origin, this.inputStream.skip(n));
    }

    @Override
    public void forEach(Consumer<? super MqlDatum> action) {
        // Terminal operation; on a parallel stream the order of calls is not guaranteed.
        this.inputStream.forEach(action);
    }

    @Override
    public void forEachOrdered(Consumer<? super MqlDatum> action) {
        // Keeps encounter order even when the stream is parallel.
        this.inputStream.forEachOrdered(action);
    }

    @Override
    public Object[] toArray() {
        return this.inputStream.toArray();
    }

    @Override
    public <A> A[] toArray(IntFunction<A[]> generator) {
        return this.inputStream.toArray(generator);
    }

    @Override
    public MqlDatum reduce(MqlDatum identity, BinaryOperator<MqlDatum> accumulator) {
        // For an empty stream the identity itself is returned.
        return this.inputStream.reduce(identity, accumulator);
    }

    @Override
    public Optional<MqlDatum> reduce(BinaryOperator<MqlDatum> accumulator) {
        // For an empty stream the result is an empty Optional.
        return this.inputStream.reduce(accumulator);
    }

    @Override
    public <U> U reduce(U identity, BiFunction<U, ? super MqlDatum, U> accumulator, BinaryOperator<U> combiner) {
        return this.inputStream.reduce(identity, accumulator, combiner);
    }

    @Override
    public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super MqlDatum> accumulator, BiConsumer<R, R> combiner) {
        return this.inputStream.collect(supplier, accumulator, combiner);
    }

    @Override
    public <R, A> R collect(Collector<? super MqlDatum, A, R> collector) {
        // Terminal operation; the wrapped stream cannot be used afterwards.
        return this.inputStream.collect(collector);
    }

    @Override
    public Optional<MqlDatum> min(Comparator<? super MqlDatum> comparator) {
        // For an empty stream min and max both return an empty Optional.
        return this.inputStream.min(comparator);
    }

    @Override
    public Optional<MqlDatum> max(Comparator<? super MqlDatum> comparator) {
        return this.inputStream.max(comparator);
    }

    @Override
    public long count() {
        // Consumes the whole stream to count its elements.
        return this.inputStream.count();
    }

    @Override
    public boolean anyMatch(Predicate<? super MqlDatum> predicate) {
        // Stops at the first match; for an empty stream anyMatch is false, while allMatch and
        // noneMatch are true.
        return this.inputStream.anyMatch(predicate);
    }

    @Override
    public boolean allMatch(Predicate<? super MqlDatum> predicate) {
        return this.inputStream.allMatch(predicate);
    }

    @Override
    public boolean noneMatch(Predicate<? super MqlDatum> predicate) {
        return this.inputStream.noneMatch(predicate);
    }

    @Override
    public Optional<MqlDatum> findFirst() {
        // Empty Optional for an empty stream; a null first element throws NullPointerException.
        return this.inputStream.findFirst();
    }

    @Override
    public Optional<MqlDatum> findAny() {
        return this.inputStream.findAny();
    }

    @Override
    public Iterator<MqlDatum> iterator() {
        // Obtaining the iterator is terminal, so no other operation may then be called on this
        // wrapper.
        return this.inputStream.iterator();
    }

    @Override
    public Spliterator<MqlDatum> spliterator() {
        return this.inputStream.spliterator();
    }

    @Override
    public boolean isParallel() {
        // Not terminal: it only reports the current mode of the stream.
        return this.inputStream.isParallel();
    }

    @Override
    public MqlStreamDatum sequential() {
        // The mode applies to the whole pipeline, whatever the position of the call in the chain.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.sequential());
    }

    @Override
    public MqlStreamDatum parallel() {
        return new MqlStreamDatumImpl(this.origin, this.inputStream.parallel());
    }

    @Override
    public MqlStreamDatum unordered() {
        return new MqlStreamDatumImpl(this.origin, this.inputStream.unordered());
    }

    @Override
    public MqlStreamDatum onClose(Runnable closeHandler) {
        // Registered handlers run when close is called on this stream or on any stream derived
        // from it.
        return new MqlStreamDatumImpl(this.origin, this.inputStream.onClose(closeHandler));
    }

    @Override
    public void close() {
        // Closes only the wrapped stream and runs its close handlers; the origin is left
        // untouched.
        this.inputStream.close();
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // Always throws: a stream datum cannot be copied.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }
}
