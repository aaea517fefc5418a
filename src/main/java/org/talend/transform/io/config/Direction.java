package org.talend.transform.io.config;

/**
 * Whether a configuration describes the input or the output of a map. The element paths of an
 * input start with "in$", those of an output with "out$".
 */
public enum Direction {
    INPUT, OUTPUT
}
