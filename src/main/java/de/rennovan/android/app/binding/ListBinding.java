package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a list view field and defines how its list is bound.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ListBinding {

	/**
	 * This property contains the name of the field containing the {@link List}
	 * data for the specified ListView.
	 * @return This property sets the name of the field.
	 */
	public String listField();

	/**
	 * The ID of the ListView widget.
	 * @return This property defines the ID.
	 */
	public String id() default "";

	/**
	 * The layout of a single list item.
	 * @return This property defines the layout.
	 */
	public String entryLayout();

	/**
	 * The class name of a specialized adapter.
	 * @return This property defines the class name of the adapter.
	 */
	public String adapterClass() default "";

	/**
	 * The name of the method used as click listener of the ListView.
	 * @return This property defines the name of the method.
	 */
	public String onItemClick() default "";

	/**
	 * The name of the method used as long click listener of the ListView.
	 * @return This property defines the name of the method.
	 */
	public String onItemLongClick() default "";

}
