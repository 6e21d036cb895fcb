package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a view item field, referenced either by its ID or by its position.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ViewItem {

	/**
	 * Sets the id of the referenced view item.
	 * @return This property sets the ID.
	 */
	public String id() default "";

	/**
	 * Sets the position of the view item.
	 * @return This property sets the position of the view item inside the view.
	 */
	public String position() default "";
}
