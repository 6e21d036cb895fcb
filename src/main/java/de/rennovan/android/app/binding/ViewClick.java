package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a field in a view or activity binder as click handler.
 * The ID of the widget can be specified explicitly by setting the {@link #id()}
 * property.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ViewClick {

    /**
     * The ID of the widget.
     * @return This property defines the ID.
     */
    public String id() default "";

    /**
     * The name of the method used as click listener of the widget.
     * @return This property defines the name of the method.
     */
    public String onClick() default "";
}
