package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a {@link PreferenceActivity} class and defines the preference screen used for the
 * Activity.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface PreferenceLayout {

	/**
	 * The preference XML resource that the application shall use.
	 * @return This property defines the name of the XML resource. If it's not set, the name
	 *         is derived from the simple class name.
	 */
	public String resource() default "";

	/**
	 * Window features to request for the activity. See {@link Window} for the feature names.
	 */
	public String[] features() default {};
}
