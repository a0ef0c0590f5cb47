// Stand-in for com.twolattes.json.Entity (twolattes jsonmarshaller): marks a class that TwoLattes marshallers map.
package com.twolattes.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {

    boolean inline() default false;

    String discriminatorName() default "";

    String discriminator() default "";

    Class<?>[] subclasses() default {};
}
