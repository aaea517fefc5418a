package org.talend.maplang.mql.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.impl.JoinKind;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A record, array, map or stream element together with its MQL schema, its parent and an optional
 * alias; getValue returns the underlying domain object. The get overloads add, in order, a search
 * policy, stream information and a fast path. A null search policy means VALUE, and a null stream
 * information gives the usual path resolution. The getStream overloads differ only in naming the
 * input by string or by ELNode and in whether an explicit parent is supplied. isRecord, isArray
 * and isMap fall back to the schema when the value is null, so a null datum can still answer them.
 */
public interface MqlDatum {

    /**
     * Returns <code>true</code> if the MQL datum has a schema.
     */
    public boolean hasMqlSchema();

    /**
     * Returns the MQL schema of the datum.
     */
    public MqlSchema getMqlSchema();

    /**
     * Returns <code>true</code> if the Mql datum has a parent (e.g a stream or an multi-input).
     * <p>
     * Parent may be <code>null</code> = explicitly no parent (e.g in case of unnested item of a stream).
     */
    public boolean hasParent();

    /**
     * Returns the parent of the MQL datum or <code>null</code>.
     * <p>
     * This parent relationship is specially used to provide context resolution (aka values coming from a a parent datum
     * not belonging to the underlying record datum itself).
     */
    public MqlDatum getParent();

    /**
     * Returns the domain object that this datum represents.
     */
    public Object getValue();

    /**
     * Returns <code>true</code> if the datum has an alias
     */
    public boolean hasAlias();

    /**
     * Returns the alias of the datum or <code>null</code> if no alias is set.
     * <p>
     */
    public String getAlias();

    /**
     * Returns <code>true</code> if the datum has a full path:
     * <ul>
     * <li>if the datum has a parent, then the path always exists</li>
     * <li>if the datum has no parent, then the path exists only if there is an alias (datums coming from multi-inputs
     * picked without explicit alias)</li>
     * </ul>
     */
    public boolean hasFullPath();

    /**
     * Returns the full path of the datum or <code>null</code>.
     * <p>
     * If the datum has a parent, then this parent is included in the path.
     * <p>
     * If there is no parent, then the datum is supposed to be the input itself. The name of the input is added with a
     * '.' as prefix in this case (except if it's the default input name). See below for the MULTI use-case.
     * <p>
     * If the datum is coming from a multi-input, it has no parent but has an alias. In this case, full path will be the
     * alias. In all other cases (single or null), full path is just the name of the datum itself.
     */
    public String getFullPath();

    /**
     * Returns the stream of records that is referenced by the specified input.
     * <p>
     * The stream is diverted so that:
     * <ul>
     * <li>either the stream is returned as is (where each item represents one record) - most of the time</li>
     * <li>either the stream is returned as unnested values coming from one record of the stream - case 2b]</li>
     * </ul>
     * <p>
     * If two inputs overlap (i.e they share the same underlying stream), then an exception must be thrown: only joined
     * inputs can virtually share the same stream in the same fragment.
     */
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException;

    /**
     * Returns the stream of records that is referenced by the specified input.
     * <p>
     * The stream is diverted so that:
     * <ul>
     * <li>either the stream is returned as is (where each item represents one record) - most of the time</li>
     * <li>either the stream is returned as unnested values coming from one record of the stream - case 2b]</li>
     * </ul>
     * <p>
     * If two inputs overlap (i.e they share the same underlying stream), then an exception must be thrown: only joined
     * inputs can virtually share the same stream in the same fragment.
     */
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException;

    /**
     * Returns the stream of records that is referenced by the specified input.
     * <p>
     * The stream is diverted from the specified parent so that:
     * <ul>
     * <li>either the stream is returned as is (where each item represents one record) - most of the time</li>
     * <li>either the stream is returned as unnested values coming from one record of the stream - case 2b]</li>
     * </ul>
     * <p>
     * If two inputs overlap (i.e they share the same underlying stream), then an exception must be thrown: only joined
     * inputs can virtually share the same stream in the same fragment.
     */
    public Stream<MqlDatum> getStream(MqlDatum parent, String path, String alias) throws MqlDatumException;

    /**
     * Returns the stream of records that is referenced by the specified input.
     * <p>
     * The stream is diverted from the specified parent so that:
     * <ul>
     * <li>either the stream is returned as is (where each item represents one record) - most of the time</li>
     * <li>either the stream is returned as unnested values coming from one record of the stream - case 2b]</li>
     * </ul>
     * <p>
     * If two inputs overlap (i.e they share the same underlying stream), then an exception must be thrown: only joined
     * inputs can virtually share the same stream in the same fragment.
     */
    public Stream<MqlDatum> getStream(MqlDatum parent, ELNode sourceNode, String alias) throws MqlDatumException;

    /**
     * Returns <code>true</code> if this datum is part of a stream or not.
     */
    public boolean isInStream();

    /**
     * Returns <code>true</code> if this datum is start of stream (ie. datum is first of the stream)
     */
    public boolean isStartOfStream();

    /**
     * Joins this datum with the specified datum using the specified join kind.
     */
    public JoinDatum join(MqlDatum datum, JoinKind joinKind);

    /**
     * Returns a value from the path of the Mql datum.
     * <p>
     * Path is relative from the record, arrays are defined by brackets without any index (ie. array items are flatten).
     * No wildcard such as '**' allowed, no skipping of arrays (index only allowed at the lowest level of a path). No
     * context resolution from parent.
     * <p>
     * If the path is empty (""), the Mql datum itself is returned. Otherwise, on-the-fly parsing and evaluation is
     * performed.
     *
     * @throws MqlDatumException
     */
    public Object get(String pathOfValue) throws MqlDatumException;

    /**
     * Returns a value from the path of the Mql datum.
     * <p>
     * Path is relative from the record, arrays are defined by brackets without any index (ie. array items are flatten).
     * No wildcard such as '**' allowed, no skipping of arrays (index only allowed at the lowest level of a path). No
     * context resolution from parent.
     * <p>
     * If the path is empty (""), the Mql datum itself is returned. Otherwise, on-the-fly parsing and evaluation is
     * performed.
     *
     * @param searchPolicy the search policy (context/value, as value is the default value), if <code>null</code> then
     *        {@link PathSearchPolicy#VALUE} is used
     * @throws MqlDatumException
     */
    public Object get(String pathOfValue, PathSearchPolicy searchPolicy) throws MqlDatumException;

    /**
     * Returns a value from the path of the Mql datum.
     * <p>
     * Path is relative from the record, arrays are defined by brackets without any index (ie. array items are flatten).
     * No wildcard such as '**' allowed, no skipping of arrays (index only allowed at the lowest level of a path). No
     * context resolution from parent.
     * <p>
     * If the path is empty (""), the Mql datum itself is returned. Otherwise, on-the-fly parsing and evaluation is
     * performed.
     *
     * @param searchPolicy the search policy (context/value, as value is the default value), if <code>null</code> then
     *        {@link PathSearchPolicy#VALUE} is used
     * @param streamInfo the stream information, can be <code>null</code> to finally perform the usual path resolution.
     * @throws MqlDatumException
     */
    public Object get(String pathOfValue, PathSearchPolicy searchPolicy, StreamInfo streamInfo) throws MqlDatumException;

    /**
     * Returns a value from the path of the Mql datum.
     * <p>
     * Path is relative from the record, arrays are defined by brackets without any index (ie. array items are flatten).
     * No wildcard such as '**' allowed, no skipping of arrays (index only allowed at the lowest level of a path). No
     * context resolution from parent.
     * <p>
     * If the path is empty (""), the Mql datum itself is returned. Otherwise, on-the-fly parsing and evaluation is
     * performed.
     * <p>
     * 
     * @param searchPolicy the search policy (context/value, as value is the default value), if <code>null</code> then
     *        {@link PathSearchPolicy#VALUE} is used
     * @param streamInfo the stream information, can be <code>null</code> to finally perform the usual path resolution.
     * @param fastPath fast path case
     * @throws MqlDatumException
     */
    public Object get(String pathOfValue, PathSearchPolicy searchPolicy, StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException;

    /**
     * Returns <code>true</code> if the path is known (i.e it's defined in the schema of the Mql datum).
     * <p>
     * In terms of implementation, <code>null</code> values may lead to a real <code>null</code> value or an unknown
     * path. This difference is used for the Work in Progress (WIP). It won't be provided if at the end, it's finally
     * <code>null</code> (intermediate <code>null</code> values should be ok for final mappings, only if they are
     * bijections).
     */
    public boolean isKnown(String pathOfValue);

    /**
     * Returns <code>true</code> if the path is known (i.e it's defined in the schema of the Mql datum).
     * <p>
     * In terms of implementation, <code>null</code> values may lead to a real <code>null</code> value or an unknown
     * path. This difference is used for the Work in Progress (WIP). It won't be provided if at the end, it's finally
     * <code>null</code> (intermediate <code>null</code> values should be ok for final mappings, only if they are
     * bijections).
     *
     * @param searchPolicy the search policy (context/value, as value is the default value), if <code>null</code> then
     *        {@link PathSearchPolicy#VALUE} is used
     */
    public boolean isKnown(String pathOfValue, PathSearchPolicy searchPolicy);

    /**
     * Returns <code>true</code> if the datum object is a record, either else.
     * <p>
     * If the datum object is <code>null</code>, this method returns <code>true</code> if the MQL schema of the object is
     * a record.
     */
    public boolean isRecord();

    /**
     * Returns <code>true</code> if the datum object is an array, either else.
     * <p>
     * If the datum object is <code>null</code>, this method returns <code>true</code> if the MQL schema of the object is
     * an array.
     */
    public boolean isArray();

    /**
     * Returns <code>true</code> if the datum object is a map, either else.
     * <p>
     * If the datum object is <code>null</code>, this method returns <code>true</code> if the MQL schema of the object is
     * a map.
     */
    public boolean isMap();

    /**
     * Emptiness test for the datum. How null or non-collection values answer is left to
     * implementations.
     */
    public boolean isEmpty();

    /**
     * Return the datum at the specified index if the MqlDatum is an array otherwise returns the Mql datum itself
     *
     * @param index index of the array item
     */
    public Object getItem(int index);

    /**
     * Copy the current MqlDatum
     */
    public MqlDatum copy(String fullPath);

    /**
     * Indicates if MqlDatum has a stream id
     *
     * @return <code>true</code> if MqlDatum has a stream id
     */
    public default boolean hasStreamId() {
        // The default reports no stream id. Override it together with getStreamId so the two stay
        // consistent.
        return false;
    }

    /**
     * Gets the stream id
     *
     * @return stream id (or <code>null</code>)
     */
    public default StreamId getStreamId() {
        // A null here matches hasStreamId returning false. FastPathKey accepts a null stream id
        // and treats it as a distinct key part.
        return null;
    }
}
