package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the binder read id and onClick from fields by reflection. Both default to
 * empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ButtonClick {

    /**
     * The ID of the button.
     * @return This property defines the ID.
     */
    public String id() default "";

    /**
     * The name of the method used as click listener of the button.
     * @return This property defines the name of the method.
     */
    public String onClick() default "";
}
