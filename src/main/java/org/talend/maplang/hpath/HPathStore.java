package org.talend.maplang.hpath;

/**
 * Values kept by hierarchical path, such as {@code a.b[0].c}. A mark records the content, and
 * reset brings the content back to the last mark.
 */
public interface HPathStore {

    /**
     * @return the value previously kept at that path, or null
     */
    Object put(String path, Object value);

    /**
     * @return the value kept at that path, or null
     */
    Object get(String path);

    /**
     * @return the value that was kept at that path, or null
     */
    Object remove(String path);

    /**
     * @return true when a value, even null, is kept at that path
     */
    boolean contains(String path);

    void clear();

    void mark();

    void reset();
}
