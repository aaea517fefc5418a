package org.talend.maplang.mql.parser.model;

/**
 * Item of an array content: any (conditional) assign content.
 */
public class ArrayItemNode extends AbstractConditionalAssignHolder {

    @Override
    public String toString() {
        return "ArrayItemNode [" + super.toString() + "]";
    }

}
