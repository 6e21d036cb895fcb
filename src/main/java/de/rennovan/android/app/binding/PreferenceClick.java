package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a field in preference binder as preference handler.
 * The key of the preference can be specified explicitly by setting the {@link #key()}
 * property.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PreferenceClick {

    /**
     * The key of the preference.
     * @return This property defines the key.
     */
    public String key() default "";

    /**
     * The name of the method used as click listener of the preference.
     * @return This property defines the name of the method. If it's not set, there is no
     *         click listener registered.
     */
    public String onClick() default "";
}
