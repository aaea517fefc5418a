package org.talend.maplang.mql.interpreter.impl;

/**
 * The configuration given to an interpreter built by a factory. The interpreters of this build
 * have no option besides their IO configuration, so it holds nothing yet.
 */
public class DefaultInterpreterConfig {
}
