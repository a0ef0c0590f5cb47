// Stand-in for com.twolattes.json.Value (twolattes jsonmarshaller): marks a field that is written as a JSON key.
package com.twolattes.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Value {

    String name() default "";

    boolean optional() default false;
}
