package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;

/**
 * Gives the matcher choosing among the alternatives of a choice.
 */
public interface JsonMatcherFactory {

    JsonMatcher getMatcher(JsonChoiceModel model);
}
