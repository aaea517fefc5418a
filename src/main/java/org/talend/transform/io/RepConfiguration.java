package org.talend.transform.io;

/**
 * The parsed configuration of one representation, built once per element configuration by a
 * {@link RepConfigurationFactory} and handed to the readers and writers of that representation.
 */
public interface RepConfiguration {

    /**
     * True when read values are trimmed of leading and trailing white space. False by default.
     */
    default boolean isTrimInput() {
        return false;
    }

    /**
     * Asks the configuration to read all lines, ignoring a configured count of lines to skip.
     * Representations without skipped lines ignore it.
     */
    default void setIgnoreSkipLines(boolean ignoreSkipLines) {
    }
}
