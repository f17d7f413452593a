package ipsk.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Resource key of the label of one enum constant, given by its name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MemberResourceKey {
	String name();

	String key();
}
