/*
 * Binds a PreferenceActivity from annotations. Its static block puts two handlers into the maps
 * inherited from Injector: one for PreferenceLayout, which calls bindScreen, and one for
 * PreferenceClick, which calls bindPreference. bindScreen requests the listed window features and
 * then loads the preference XML. bindPreference looks up the preference, writes it into the
 * annotated field and can attach a click listener that calls a named method on the activity.
 */
package de.rennovan.android.app.binding;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lib.core.PermissionFilter;
import lib.core.ReflectionUtils;

/**
 * This class handles all annotated fields and injects corresponding data if
 * applicable.
 * <p>
 * The following annotations may be used inside a {@linkplain PreferenceActivity}:
 * <ul>
 * <li>{@link PreferenceLayout}</li>
 * <li>{@link PreferenceClick}</li>
 * </ul>
 */

public class PreferenceBinder extends Injector {

	static {
		// Registers the handlers in the shared maps when this class is first loaded:
		// registerActivityHandlers adds the screen handler, registerFieldHandlers the click handler.
		registerActivityHandlers();
		registerFieldHandlers();
	}

	protected Preference findPreference(Field field, String name) {

		String attributeName = resolveName(field, name);
		Preference result = ((PreferenceActivity) activity).findPreference(attributeName);

		// A missing key fails at once, naming the field and the key, so the field is never left
		// null.
		if (result == null) {
			throw new RuntimeException("Field " + field + ": Cannot find preference for key " + attributeName + ".");
		}

		ReflectionUtils.setFieldValue(field, activity, result);
		return result;
	}

	public PreferenceBinder(PreferenceActivity activity) {
		super(activity);
	}

	private void bindScreen(PreferenceLayout screen) {

		log.debugFormat("PreferencesActivity annotation found: {0}", target.getClass().getSimpleName());

		for (String feature : screen.features()) {
			if (feature.length() > 0) {
				// Each name is read as a public static field of Window, for example
				// FEATURE_NO_TITLE gives that int constant; empty names are skipped.
				Integer featureId = (Integer) ReflectionUtils.getFieldValueOf(ReflectionUtils.getPublicField(Window.class, feature, true), (Object) null);
				// Runs before the XML is loaded below, because Android accepts window features
				// only before content is added.
				activity.requestWindowFeature(featureId);
			}
		}

		int resId;
		String xmlName = screen.resource();

		try {

			if (PermissionFilter.isEmpty(xmlName)) {
				// With no resource name, the name is derived from the target's simple class name.
				resId = getResourceIdByName(ResourceType.xml, target.getClass().getSimpleName(), '_', true);
			} else {
				resId = getResourceId(ResourceType.xml, xmlName);
			}

			((PreferenceActivity) activity).addPreferencesFromResource(resId);

		} catch (RuntimeException ex) {

			// A NoSuchFieldException cause becomes a message naming the missing XML file; any other
			// error passes on.
			if (ex.getCause() instanceof NoSuchFieldException) {
				throw new RuntimeException("Cannot find preference XML file \"" + ((NoSuchFieldException) ex.getCause()).getMessage() + "\".xml");
			}
			throw ex;
		}

	}

	private void bindPreference(Field field, PreferenceClick preference) {

		log.debugFormat("Preference annotation found: {0}", field.getName());
		Preference control = findPreference(field, preference.key());

		// With an empty onClick the field is still bound, but no listener is attached.
		if (preference.onClick().length() > 0) {

			// The method is looked up once at bind time and kept by the listener for every click.
			final Method handler = findMethod(field.getDeclaringClass(), preference.onClick());
			control.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					ReflectionUtils.invokeMethod(handler, activity, preference);
					// Returning true tells Android the click was handled.
					return true;
				}
			});
		}
	}

	private static void registerActivityHandlers() {

		// Keyed by the annotation class, so a later put for the same class would replace this
		// handler.
		activityHandlers.put(PreferenceLayout.class, new ActivityHandler<PreferenceBinder>() {

			@Override
			public void handle(PreferenceBinder binder, Annotation annotation) {
				binder.bindScreen((PreferenceLayout) annotation);
			}
		});
	}

	private static void registerFieldHandlers() {

		fieldHandlers.put(PreferenceClick.class, new FieldHandler<PreferenceBinder>() {

			@Override
			public void handle(PreferenceBinder binder, Field field, Annotation annotation) {
				binder.bindPreference(field, (PreferenceClick) annotation);
			}
		});
	}

}
