package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A path store whose values can be read with the schema expected for the path.
 */
public interface MqlPathStore extends HPathStore {

    /**
     * @param path the path of the value
     * @param mqlSchema the schema of the value at this path, or null if unknown
     * @return the value adapted to the query language
     */
    Object get(String path, MqlSchema mqlSchema) throws HPathStoreException;
}
