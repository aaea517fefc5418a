/*
 * Marker annotation kept at run time and allowed only on methods, so reflective code can find it
 * on a method.
 */
package org.talend.transform.org.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONPropertyIgnore {
}
