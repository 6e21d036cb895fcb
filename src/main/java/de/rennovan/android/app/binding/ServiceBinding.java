package de.rennovan.android.app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks a service field and defines how the service is bound.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ServiceBinding {

	/**
	 * The package name of the application to which this service belongs to.
	 * @return This property sets the package name of the app.
	 */
	public String applicationPackage() default "";

	/**
	 * The name of the service which shall be bound to the application.
	 * @return This property sets the name of the service.
	 */
	public String serviceClass();

	/**
	 * The name of the remote client implementation to use.
	 * @return This property sets the class name of the remote client.
	 */
	public String remoteClientClass() default "";

	/**
	 * The name of the service listener class.
	 * @return This property sets the class name of the service listener.
	 */
	public String listenerClass() default "";

	/**
	 * The name of the field referencing the service listener.
	 * @return This property defines the name of the field referencing the
	 *         service listener.
	 */
	public String listenerField() default "";

	/**
	 * Start the service.
	 * @return This property defines whether the service should be started
	 *         automatically or not.
	 */
	public boolean startService() default false;

	/**
	 * Binds the service in the onResume() event.
	 * @return This property sets the flag to bind the service in onResume().
	 */
	public boolean bindServiceInOnResume() default true;
}
