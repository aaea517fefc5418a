package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonModel;

/**
 * Tells whether a JSON value is an alternative of a choice. The alternatives are tried in order
 * and the first one that matches is taken.
 */
public interface JsonMatcher {

    boolean matches(JsonModel<?> alternative, Object jsValue);
}
