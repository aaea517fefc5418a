package org.talend.maplang.mql.datum;

import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A datum that can also resolve arrays from its inputs. The arrays come back wrapped as
 * ArrayOfDatum rather than as raw domain objects.
 */
public interface ArrayOfDatumProvider extends MqlDatum {

    /**
     * View over a resolved array. Null and missing are reported together, so callers cannot tell
     * them apart through this interface.
     */
    public interface ArrayOfDatum {

        /**
         * Returns <code>true</code> if the array is <code>null</code> or missing.
         */
        public boolean isNullOrMissing();

        /**
         * Returns <code>true</code> if the array is <code>null</code>, missing or empty.
         */
        public default boolean isNullOrMissingOrEmpty() {
            // Short-circuits, so isEmpty is not reached from here for a null or missing array.
            return isNullOrMissing() || isEmpty();
        }

        /**
         * Returns <code>true</code> if the array is empty.
         */
        public boolean isEmpty();

        /**
         * Returns a stream built from the array or an empty stream if the array is missing or <code>null</code>.
         */
        public Stream<MqlDatum> getStream();

        /**
         * Returns a list built from the array or an empty list if the array is missing or <code>null</code>.
         */
        public List<MqlDatum> asList();

        /**
         * Returns the schema of the items of the array or <code>null</code> if none.
         * <p>
         * By 'items', we consider that the array is a flattening of an array of arrays.
         */
        public MqlSchema getItemSchema();
    }

    /**
     * Computes the array (with the optional selector) and returns it.
     *
     * @param inputName the input name
     * @param pathOfSelector the path of the selector
     *
     */
    public ArrayOfDatum getArray(String path, String alias);

    /**
     * Computes the array and returns it.
     *
     * @param inputName the input name
     * @param pathOfArray a path to an array-of
     * @param strict if the array must be found
     *
     * @throws MqlUnknownPathException if the array is not found and strict is <code>true</code>
     */
    public ArrayOfDatum getArray(String path, String alias, boolean strict);

    /**
     * Computes the array and returns it.
     *
     * @param inputId the input id
     * @param nodeOfArray a node to an array-of
     *
     */
    public ArrayOfDatum getArray(ELNode sourceNode, String alias);

}
