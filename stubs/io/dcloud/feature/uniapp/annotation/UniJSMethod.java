// Stand-in for the uni-app host SDK, which no registry serves: marks a method callable from JS.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** true: the host calls the method on the main thread; false: on a worker thread. */
    boolean uiThread() default true;
}
