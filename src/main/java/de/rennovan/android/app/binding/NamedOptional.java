package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation optionally assigns a name to a field.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface NamedOptional {

	/**
	 * This property sets the name of the field.
	 * @return The name of the field.
	 */
	public String name() default "";
}
