// Stand-in for the host SDK (space.sdk.core): marks a binary structure and its byte order.
package space.sdk.core.entities.strut;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Strut {

    ByteOrder byteOrder();
}
