package org.talend.transform.io.config;

/**
 * The new line a representation writes and recognizes: the platform's, Windows (CR LF), Unix
 * (LF), Mac (CR) or one specified by the user.
 */
public enum NewLineType {
    PLATFORM, WINDOWS, UNIX, MAC, SPECIFIED
}
