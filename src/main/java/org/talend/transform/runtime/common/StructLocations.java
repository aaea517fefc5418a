/*
 * Map of StructLocation values keyed by string, using ThreadIdMap's per-thread key rules.
 */
package org.talend.transform.runtime.common;

public class StructLocations extends ThreadIdMap<StructLocation> {
    private static final long serialVersionUID = 1L;
}
