package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a class and defines the layout used for it.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityLayout {

	/**
	 * The layout that the application shall use.
	 * @return This property defines the name of the layout.
	 */
	public String layout() default "";

	/**
	 * Empty by default, so no features are listed unless given.
	 */
	String[] features() default {};
}
