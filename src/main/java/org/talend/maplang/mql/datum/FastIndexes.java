/*
 * Keeps a growable list of int indexes together with a stopped flag. Callers append indexes while
 * resolving a path and set stopped to give the list up, as the default getRecordFieldValue in
 * DatumAdapter does. reset empties the list and clears the flag but keeps the backing array, so
 * one instance can be reused.
 */
package org.talend.maplang.mql.datum;

import java.util.Arrays;

public class FastIndexes {

    private int[] indexes;
    private int size;
    private boolean stopped;

    public FastIndexes() {
        // Starts with room for one index. For example, appending three indexes grows the array
        // from 1 to 2 to 3, with one copy each time.
        this(1);
    }

    public FastIndexes(int capacity) {
        indexes = new int[capacity];
        reset();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public final void reset() {
        this.size = 0;
        this.stopped = false;
    }

    public boolean hasIndexes() {
        return this.size > 0;
    }

    /**
     * Valid positions run from 0 to getSize() minus 1.
     */
    public int getIndex(int position) {
        return indexes[position];
    }

    public int getSize() {
        return size;
    }

    public void appendIndex(int index) {
        // When the array is full it grows by a single slot, so each append past capacity copies
        // the whole array.
        if (size >= indexes.length) {
            increaseCapacity();
        }
        append(index);
    }

    private void append(int index) {
        indexes[size] = index;
        size++;
    }

    public void appendIndexes(FastIndexes indexes) {
        int newSize = size + indexes.getSize();
        // Grows once by exactly the shortfall before copying. For example, with capacity 2 and
        // size 2, appending 3 indexes gives newSize 5, so the array grows by 3.
        if (newSize > this.indexes.length) {
            increaseCapacity(newSize - this.indexes.length);
        }
        for (int i = 0; i < indexes.getSize(); i++) {
            append(indexes.getIndex(i));
        }
    }

    private void increaseCapacity() {
        increaseCapacity(1);
    }

    private void increaseCapacity(int value) {
        this.indexes = increaseCapacity(this.indexes, value);
    }

    private int[] increaseCapacity(int[] array, int value) {
        int[] arrayCopy = new int[array.length + value];
        System.arraycopy(array, 0, arrayCopy, 0, array.length);
        return arrayCopy;
    }

    @Override
    public String toString() {
        return "FastIndexes [indexes=" + Arrays.toString(indexes) + ", stopped=" + stopped + "]";
    }

}
