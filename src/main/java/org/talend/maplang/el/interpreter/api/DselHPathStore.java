package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.hpath.mapstore.HPathMapStore;

/**
 * The default value store of the expression language: values are kept by path
 * ({@code a.b[0].c}, {@code $name}).
 */
public class DselHPathStore extends HPathMapStore {
}
