/*
 * Holds one entry from a range stream: step names, per-step arrays led by the step index, and the
 * stored value.
 */
package org.talend.maplang.hpath.mapstore;

public class HPathMapEntry {
    public final String[] stepNames;
    public final int[][] indices;
    public final Object value;

    public HPathMapEntry(String[] stepNames, int[][] indices, Object value) {
        this.stepNames = stepNames;
        this.indices = indices;
        this.value = value;
    }
}
