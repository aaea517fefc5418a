/*
 * Holds the path to an element in an array built from the list, with the root at index 0. Later
 * changes to the list do not change the path.
 */
package org.talend.transform.io.flat;

import java.util.List;

/**
 * The path of elements from the root down to an element, root first.
 */
public class TreePath {

    private final Object[] _path;

    public TreePath(List<FlatElemNode> path) {
        _path = path.toArray();
    }

    public int getPathCount() {
        return _path.length;
    }

    public Object getPathComponent(int index) {
        return _path[index];
    }

    public Object getLastPathComponent() {
        // On an empty path this throws ArrayIndexOutOfBoundsException.
        return _path[_path.length - 1];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < _path.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(_path[i]);
        }
        return sb.append(']').toString();
    }
}
