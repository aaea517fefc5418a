/*
 * Interface with a single method through which an object returns its own string form.
 */
package org.talend.transform.org.json;

public interface JSONString {
    public String toJSONString();
}
