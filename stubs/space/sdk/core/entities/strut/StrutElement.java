// Stand-in for the host SDK (space.sdk.core): a field laid out in a binary structure.
package space.sdk.core.entities.strut;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StrutElement {

    /** Element class of a List field. */
    Class<?> listOf() default Object.class;

    /** Field holding the element count of a List field. */
    String basedOnField() default "";

    /** Element count of an array field. */
    int size() default 0;
}
