/*
 * Unchecked exception for a missing category; its message is just the category name.
 */
package org.talend.trr.runtime.exception;

public class DQCategoryNotFoundException extends RuntimeException {

    public DQCategoryNotFoundException(String categoryName) {
        super(categoryName);
    }

}
