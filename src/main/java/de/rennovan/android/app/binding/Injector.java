/*
 * Injects dependencies into an Activity, Application or Service by reading annotations on its
 * class and fields through reflection. Construction records the target and runs the handler for
 * each registered class annotation, which can set the activity's content view. It then walks the
 * annotated fields and passes each annotation to the handler registered for its type in a static
 * map. Handlers resolve names through the app's generated R classes and write views, drawables,
 * system services, package info, intent extras or the application into fields; they can also
 * attach click listeners that call named methods on the activity. Service annotations are only
 * recorded at construction. The caller later drives bindServices, resume, the unbind methods and
 * the start and stop methods from the component's lifecycle, and each ServiceBinding connection
 * writes the connected service into its field and registers a listener with it.
 */
package de.rennovan.android.app.binding;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.resources.StringRes;
import app.callback.ListenerRegistry;
import app.callback.Lifecycle;
import app.ipc.MessengerClient;
import app.ipc.ObjectBinder;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.util.AppInfo;
import app.util.DialogUtils;
import lib.core.PermissionFilter;
import lib.core.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static app.util.AppInfo.qualifyName;
import static lib.core.ReflectionUtils.findClass;
import static lib.core.ReflectionUtils.findClassOptional;
import static lib.core.ReflectionUtils.findFieldOf;
import static lib.core.ReflectionUtils.findFieldOfAccessible;
import static lib.core.ReflectionUtils.getAnnotations;
import static lib.core.ReflectionUtils.getFieldValue;
import static lib.core.ReflectionUtils.getFieldValueOf;
import static lib.core.ReflectionUtils.getFields;
import static lib.core.ReflectionUtils.getPublicField;
import static lib.core.ReflectionUtils.invokeMethod;
import static lib.core.ReflectionUtils.newInstance;
import static lib.core.ReflectionUtils.newInstanceFromArg;
import static lib.core.ReflectionUtils.newInstanceVarargs;
import static lib.core.ReflectionUtils.newInstanceWithArg;
import static lib.core.ReflectionUtils.newInstanceWithArgs;
import static lib.core.ReflectionUtils.setFieldValue;

public class Injector {

	/* Lookup tables / hashmaps */
	protected static Map<Class<? extends Annotation>, ActivityHandler> activityHandlers = new HashMap<Class<? extends Annotation>, ActivityHandler>();
	/**
	 * Maps each field annotation type to its handler. Like activityHandlers above, it is filled
	 * once by the static block and shared by every instance, and the filters consult these maps to
	 * decide which annotations and fields are processed.
	 */
	protected static Map<Class<? extends Annotation>, FieldHandler> fieldHandlers = new HashMap<Class<? extends Annotation>, FieldHandler>();

	/**
	 * Constant names match the nested classes of the generated R class; getResourceId appends the
	 * constant's name to the "<package>.R$" prefix, so layout selects R$layout.
	 */
	protected enum ResourceType {
		id, layout, drawable, values, xml
	}

	/** ActivityHandler is invoked with class annotation */
	protected interface ActivityHandler<H extends Injector> {
		/**
		 * Called once for each matching annotation on the target's class; self is the injector
		 * doing the work.
		 */
		void handle(H self, Annotation a);
	}

	/** FieldHandler is invoked with field annotation */
	protected interface FieldHandler<H extends Injector> {
		/**
		 * Called once for each handled annotation on a field; injectFields has already made the
		 * field accessible.
		 */
		void handle(H self, Field f, Annotation a);
	}

	/** Register the annotation handlers */
	static {
		// The two maps are initialised before this block runs because static initialisers execute
		// in textual order; the block would fail on null maps if it came before them.
		registerActivityHandlers();
		registerFieldHandlers();
	}

	/** Filter to exclude non-handled properties */
	private static final ReflectionUtils.AnnotationFilter activityFilter = new ReflectionUtils.AnnotationFilter() {
		@Override
		public boolean accept(Annotation a) {
			// Keeping only registered annotation types means injectActivityAnnotations finds a
			// handler for every annotation it receives.
			return activityHandlers.containsKey(a.annotationType());
		}
	};

	private static final ReflectionUtils.FieldFilter handlerFieldFilter = new ReflectionUtils.FieldFilter() {
		@Override
		public boolean accept(Field f) {
			// Accepts a field if any one of its annotations has a registered handler; annotations
			// on the same field without a handler are skipped later.
			for (Annotation a : f.getAnnotations()) {
				if (fieldHandlers.containsKey(a.annotationType())) {
					return true;
				}
			}
			return false;
		}
	};

	private static final ReflectionUtils.FieldFilter paramFieldFilter = new ReflectionUtils.FieldFilter() {
		@Override
		public boolean accept(Field field) {
			// Used only by reinject, so only fields carrying NamedOptional are revisited;
			// injectFields still runs every registered handler found on such a field.
			for (Annotation a : field.getAnnotations()) {
				if (NamedOptional.class.equals(a.annotationType())) {
					return true;
				}
			}
			return false;
		}

	};
	/**
	 * Application-level context set in init and used for system services, resources, service
	 * binding, toasts and adapters.
	 */
	private Context appContext;
	/**
	 * Supplies the default package name for R classes and service components.
	 */
	private ApplicationInfo applicationInfo;
	protected TaggedLogger log = LogFactory.getObjectLogger(this);
	/**
	 * The instance being injected. Most handlers write into it, but view, drawable and param
	 * injection write into activity, and list items are read from activity.
	 */
	protected Object target;
	/**
	 * Required bindings collected at construction and replayed by resume().
	 */
	private final List<FieldBinding> deferredBindings = new ArrayList<FieldBinding>();
	/**
	 * Keyed by service component, so a second field naming the same component replaces the earlier
	 * entry and only one connection is kept per component.
	 */
	private final Map<ComponentName, ServiceBinding> serviceBindings = new HashMap<ComponentName, ServiceBinding>();
	/**
	 * Lazily built prefix of the generated R class name, cached by getResourcePackage.
	 */
	private String resourcePackage;

	/* Activity instance; non-null if target instanceof Activity */
	protected Activity activity;

	/* Service instance; non-null if target instanceof Service */
	protected Service service;

	/** Create class dependency injector for instance activity. */
	public Injector(Activity target) {
		// The activity is stored before init so that class and field handlers running during init
		// can use it.
		activity = target;
		init(target);
	}

	/** Create class dependency injector for instance application. */
	public Injector(Application target) {
		// Neither activity nor service is set for an application target, so handlers that need
		// them fail; injectApplication, for example, throws.
		init(target);
	}

	/** Create class dependency injector for instance service. */
	public Injector(Service target) {
		// Set before init because injectApplication, which can run during init, reads it.
		this.service = target;
		init(target);
	}

	/**
	 * Binds every registered service that has no connected service object, whatever its
	 * bindServiceInOnResume flag. A binding counts as bound only once onServiceConnected has
	 * stored the service, so a bind that was requested but has not yet connected is requested
	 * again.
	 */
	public void bindServices() {
		
		
		log.verboseMessage("bindServices()");

		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			ServiceBinding binding = e.getValue();
			if (binding.service == null) {
				if (!bindService(e.getKey(), e.getValue()))
					log.errorFormat("Cannot bind service {0}.", e.getKey());
			} else {
				log.debugFormat(
						"Cannot bind service {0} because it is already bound.",
						e.getKey());
			}
		}
	}

	/**
	 * Re-inject activity.
	 * 
	 * Currently only the activity intent paramter can be injected. We
	 * "overwriting" the existing activity intent and injects all activity
	 * parameter fields.
	 * */

	public void reinject(Intent intent) {
		// Requires an Activity target. The activity's intent is swapped because injectParam reads
		// extras through activity.getIntent(), and the finally block restores the old intent even
		// if injection throws.
		Intent current = activity.getIntent();
		activity.setIntent(intent);
		try {
			injectFields(paramFieldFilter);
		} finally {
			activity.setIntent(current);
		}
	}

	/** Binds the unbound services whose bindServiceInOnResume flag equals resume. */
	public void bindServices(boolean resume) {
		log.verboseFormat("bindServices({0})", resume);

		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			ServiceBinding binding = e.getValue();

			if (binding.service != null)
				continue;

			// Because == binds tighter than ^, this reads resume ^ (flag == false), which is true
			// when bindServiceInOnResume equals resume. With resume true and the flag true it is
			// true ^ false = true, so the service is bound; with resume true and the flag false it
			// is true ^ true = false, so it is skipped.
			if (resume
					^ binding.annotation.bindServiceInOnResume() == false)
				if (!bindService(e.getKey(), e.getValue()))
					log.errorFormat("Cannot bind service {0}", e.getKey());
		}
	}

	public void resume() {
		// The list is never cleared, so every call to resume reruns each deferred handler.
		for (FieldBinding binding : deferredBindings) {
			binding.handler.handle(this, binding.field, binding.annotation);
		}

		// After the deferred fields, binds the still-unbound services flagged
		// bindServiceInOnResume.
		bindServices(true);
	}

	/** Starts the services flagged to start, or all services if the target is the application. */
	public void startServices() {
		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			// An Application target starts every registered service; other targets start only
			// those whose startService flag is set.
			if (!e.getValue().annotation.startService()
					&& !(target instanceof Application)) continue;

			Intent intent = new Intent();
			intent.setComponent(e.getKey());
			DialogUtils.startServiceCompat(appContext, intent);
		}
	}

	public void stopServices() {
		// Stops each registered component regardless of its flags or whether it is bound.
		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			Intent intent = new Intent();
			intent.setComponent(e.getKey());
			appContext.stopService(intent);
		}
	}

	public void unbindPauseServices() {
		// Unbinds connected services whose bindServiceInOnResume flag is false.
		unbindServices(false);
	}

	public void unbindResumeServices() {
		// Unbinds connected services whose bindServiceInOnResume flag is true.
		unbindServices(true);
	}

	public void unbindServices() {
		// Unlike unbindServices(boolean), this passes every registered connection to unbindService
		// without checking whether it is connected.
		log.verboseMessage("unbindServices()");
		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			ServiceBinding binding = e.getValue();
			unbindService(e.getKey(), binding);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------

	private void init(Context ctx) {
		// An Application already is the application context; other components supply theirs
		// through getApplicationContext.
		appContext = ctx instanceof Application ? ctx : ctx
				.getApplicationContext();
		applicationInfo = ctx.getApplicationInfo();
		target = ctx;
		// Class annotations run before field injection so that a content view set by setupActivity
		// already exists when field handlers look up views by id.
		injectActivityAnnotations();
		injectFields(handlerFieldFilter);
	}

	/**
	 * Injects all fields accepted by the filter. At the first injection, fields also annotated
	 * with {@link Required} are deferred until {@link #resume()}.
	 */
	private void injectFields(ReflectionUtils.FieldFilter fieldFilter) {
		for (final Field field : getFields(target.getClass(), fieldFilter, true)) {
			// Allows handlers to read and write private fields through reflection.
			field.setAccessible(true);

			// At the first injection a Required field is handled in resume() instead of now, with
			// one deferred entry per handled annotation on it. reinject reads it at once from the
			// new intent and adds no entry.
			boolean requiredField = false;
			for (Annotation a : field.getAnnotations()) {
				if (a.annotationType() == Required.class) {
					requiredField = true;
					break;
				}
			}

			Annotation[] annotations = field.getAnnotations();
			for (Annotation a : annotations) {
				// Annotations without a registered handler, such as Required itself, are skipped
				// here.
				FieldHandler handler = fieldHandlers.get(a.annotationType());
				if (handler != null) {
					if (requiredField && fieldFilter == handlerFieldFilter) {
						deferredBindings.add(new FieldBinding(handler, field, a));
					} else {
						handler.handle(this, field, a);
					}
				}
			}
		}
	}

	private static void registerActivityHandlers() {
		// Registers setupActivity for an ActivityLayout annotation on the target's class.
		activityHandlers.put(ActivityLayout.class, new ActivityHandler<Injector>() {
                    @Override
                    public void handle(final Injector self, final Annotation annotation) {
                    	self.setupActivity((ActivityLayout) annotation);
                    }
                });
	}

	/** Initialize activity: request window features and set the content view. */
	private void setupActivity(ActivityLayout annotation) {
		log.debugFormat("Activity annotation found: {0}", target.getClass().getSimpleName());
        // Each non-empty name is read as a public static int constant of Window and requested as a
        // window feature. This runs before setContentView because Android requires window features
        // to be requested before content is added.
        for (String feature : annotation.features()) {
            if (feature.length() > 0) {
                Field fieldFeature = getPublicField(Window.class, feature, true);
                int flag = (Integer) getFieldValueOf(fieldFeature, null);
                activity.requestWindowFeature(flag);
            }
        }
        int layout = -1;
        String layoutValue = annotation.layout();
        // With no layout given, the name comes from the target's simple class name, converted by
        // toResourceName with '_' as delimiter; the -1 check below skips setContentView when no id
        // was resolved.
        if (PermissionFilter.isEmpty(layoutValue)) {
            layout = getResourceIdByName(ResourceType.layout,
                    target.getClass().getSimpleName(), '_', false);
        } else {
            layout = getResourceId(ResourceType.layout, layoutValue);
        }
        if (layout != -1) {
            activity.setContentView(layout);
        }
	}

	private static void registerFieldHandlers() {
		// Each field annotation type maps to one instance method, paired exactly as written here;
		// for example, ViewField goes to injectApplication and Ignored goes to
		// injectSystemService.
		fieldHandlers.put(ViewField.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectApplication(field, (ViewField)annotation);
			}
		});
		fieldHandlers.put(ViewClick.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectButton(field, (ViewClick)annotation);
			}
		});
		fieldHandlers.put(ViewItem.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectDrawable(field, (ViewItem)annotation);
			}
		});
		fieldHandlers.put(ListBinding.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectListView(field, (ListBinding)annotation);
			}
		});
		fieldHandlers.put(Ignored.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectSystemService(field, (Ignored)annotation);
			}
		});
		fieldHandlers.put(Named.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectPackageInfo(field, (Named)annotation);
			}
		});
		// The annotation is written fully qualified because the private inner class ServiceBinding
		// hides its simple name inside Injector.
		fieldHandlers.put(de.rennovan.android.app.binding.ServiceBinding.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.registerService(field, (de.rennovan.android.app.binding.ServiceBinding)annotation);
			}
		});
		fieldHandlers.put(ButtonClick.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectView(field, (ButtonClick)annotation);
			}
		});
		fieldHandlers.put(NamedOptional.class, new FieldHandler<Injector>() {
			@Override
			public void handle(final Injector self, final Field field, final Annotation annotation) {
				self.injectParam(field, (NamedOptional)annotation);
			}
		});
	}

	private void injectView(Field field, ButtonClick annotation) {
		log.debugFormat("View annotation found: {0}", field.getName());
		// findView also stores the view in the field on the activity.
		View view = findView(field, annotation.id());
		if (annotation.onClick().length() > 0) {
			// The method is looked up once, during injection, so a missing method fails at setup
			// rather than on the first click; it is invoked on the activity with the clicked view
			// as its argument.
			final Method method = findMethod(field.getDeclaringClass(), annotation.onClick());
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					invokeMethod(method, activity, v);
				}
			});
		}
	}

	/**
	 * Handles ViewClick with the same steps injectView uses for ButtonClick: view lookup and field
	 * write, then an optional click method invoked on the activity.
	 */
	@SuppressWarnings("unchecked")
	private void injectButton(Field field, ViewClick annotation) {
		log.debugFormat("Button annotation found: {0}", field.getName());
		View view = findView(field, annotation.id());
		if (annotation.onClick().length() > 0) {
			final Method method = findMethod(field.getDeclaringClass(), annotation.onClick());
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					invokeMethod(method, activity, v);
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	private void injectDrawable(Field field, ViewItem annotation) {
		log.debugFormat("Drawable annotation found: {0}", field.getName());
		Drawable drawable = loadDrawable(field, annotation.id());
		String position = annotation.position();
		if (position.length() > 0) {
			// Splits on a comma with any surrounding whitespace, so "left , above" yields left and
			// above; a single word such as "center" yields one value and is rejected below.
			String[] xy = position.split("\\s*,\\s*");
			if (xy.length != 2) {
				throw new RuntimeException("field " + field
						+ " illegal number of drawable position values ("
						+ xy.length
						+ "): If you specify drawable position, then you must supply 2 values.");
			}
			// The bounds are set on the same Drawable instance that loadDrawable wrote into the
			// field.
			drawable.setBounds(computeDrawableBounds(field, annotation, drawable, xy));
		}
	}

	private Rect computeDrawableBounds(Field field, ViewItem annotation,
			Drawable drawable, String[] xy) {
		Rect rect = new Rect();
		// Horizontal placement is relative to x = 0 and uses the intrinsic width. For width 40,
		// center gives -20..20, left gives -40..0 and right gives 0..40; integer division
		// truncates, so width 41 centred also gives -20..20.
		if (xy[0].equals("center")) {
			rect.left = -drawable.getIntrinsicWidth() / 2;
			rect.right = drawable.getIntrinsicWidth() / 2;
		} else if (xy[0].equals("left")) {
			rect.left = -drawable.getIntrinsicWidth();
			rect.right = 0;
		} else if (xy[0].equals("right")) {
			rect.left = 0;
			rect.right = drawable.getIntrinsicWidth();
		} else {
			throw new RuntimeException(
					"field "
							+ field
							+ ": Drawable position has illegal first value "
							+ xy[0]
							+ ". Valid values are 'center', 'left', 'right'.");
		}
		// The vertical extent is also sized from getIntrinsicWidth: for width 40, below gives top
		// 0 and bottom 40, center gives -20..20 and above gives -40..0.
		if (xy[1].equals("below")) {
			rect.bottom = drawable.getIntrinsicWidth();
			rect.top = 0;
		} else if (xy[1].equals("center")) {
			rect.bottom = drawable.getIntrinsicWidth() / 2;
			rect.top = -drawable.getIntrinsicWidth() / 2;
		} else if (xy[1].equals("above")) {
			rect.bottom = 0;
			rect.top = -drawable.getIntrinsicWidth();
		} else {
			throw new RuntimeException(
					"field "
							+ field
							+ ": Drawable position has illegal second value "
							+ xy[1]
							+ ". Valid values are 'below', 'center', 'above'.");
		}
		return rect;
	}

	private void injectListView(Field field, ListBinding annotation) {
		log.debugFormat("ListView annotation found: {0}", field.getName());
		// add list items
		ListAdapter adapter = createListAdapter(field, annotation);
		@SuppressWarnings("unchecked")
		ListView listView = (ListView) findView(field, annotation.id());
		listView.setAdapter(adapter);

		// setup item click handler
		if (annotation.onItemClick().length() > 0) {
			final Method clickHandler = findMethod(field.getDeclaringClass(),
					annotation.onItemClick());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The handler method is called on the activity with all four listener
					// arguments, so its parameters must accept them.
					invokeMethod(clickHandler, activity, parent, view, position, id);
				}
			});
		}

		// setup long item click handler
		if (annotation.onItemLongClick().length() > 0) {
			final Method clickHandler = findMethod(field.getDeclaringClass(),
					annotation.onItemLongClick());
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The result is unboxed to boolean, so the handler method must return a
					// non-null Boolean; returning true tells the ListView that the long click was
					// consumed.
					return (Boolean) invokeMethod(clickHandler, activity, 
							parent, view, position, id);
				}
			});
		}
	}

	private void injectSystemService(Field field, Ignored annotation) {
		log.debugFormat("Manager annotation found: {0}", field.getName());

		Class<?> type = field.getType();
		Object value = null;

		// The declared field type is matched exactly with equals, so a field typed as a subclass
		// or supertype of a manager falls through to the ignore branch.
		if (type.equals(AccessibilityManager.class)) {
			value = appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		} else if (type.equals(AccountManager.class)) {
			value = appContext.getSystemService(Context.ACCOUNT_SERVICE);
		} else if (type.equals(ActivityManager.class)) {
			value = appContext.getSystemService(Context.ACTIVITY_SERVICE);
		} else if (type.equals(AlarmManager.class)) {
			value = appContext.getSystemService(Context.ALARM_SERVICE);
		} else if (type.equals(AudioManager.class)) {
			value = appContext.getSystemService(Context.AUDIO_SERVICE);
		} else if (type.equals(ClipboardManager.class)) {
			value = appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		} else if (type.equals(ConnectivityManager.class)) {
			value = appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		} else if (type.equals(InputMethodManager.class)) {
			value = appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		} else if (type.equals(KeyguardManager.class)) {
			value = appContext.getSystemService(Context.KEYGUARD_SERVICE);
		} else if (type.equals(LayoutInflater.class)) {
			value = appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} else if (type.equals(LocationManager.class)) {
			value = appContext.getSystemService(Context.LOCATION_SERVICE);
		} else if (type.equals(NotificationManager.class)) {
			value = appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		} else if (type.equals(PowerManager.class)) {
			value = appContext.getSystemService(Context.POWER_SERVICE);
		} else if (type.equals(SearchManager.class)) {
			value = appContext.getSystemService(Context.SEARCH_SERVICE);
		} else if (type.equals(SensorManager.class)) {
			value = appContext.getSystemService(Context.SENSOR_SERVICE);
		} else if (type.equals(TelephonyManager.class)) {
			value = appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
		} else if (type.equals(Vibrator.class)) {
			value = appContext.getSystemService(Context.VIBRATOR_SERVICE);
		} else if (type.equals(WifiManager.class)) {
			value = appContext.getSystemService(Context.WIFI_SERVICE);
		} else {
			// Ignore unknown types.
			return;
		}

		// Reached only when a known type matched; the manager comes from the application context.
		setFieldValue(field, target, value);
	}

	private void injectPackageInfo(Field field, Named annotation) {
		log.debugFormat("PackageInfo annotation found: {0}", field.getName());
		try {
			// Flags of 0 request the basic PackageInfo without optional sections such as
			// activities or permissions.
			PackageInfo packageInfo = appContext.getPackageManager()
					.getPackageInfo(annotation.name(), 0);
			setFieldValue(field, target, packageInfo);
		} catch (PackageManager.NameNotFoundException e) {
			log.debug("Cannot find package " + annotation.name());
		}
	}

	private void injectParam(Field field, NamedOptional annotation) {
		log.debugFormat("Param annotation found: {0}", field.getName());

		// An empty name falls back to the field name as the extra key.
		String name = annotation.name().length() == 0 ? field.getName()
				: annotation.name();

		// With no intent or no extras the field is left untouched. With extras but no such key,
		// Bundle.get returns null and null is written.
		Bundle extras = activity.getIntent() == null ? null : activity
				.getIntent().getExtras();
		if (extras != null) {
			Object value = extras.get(name);
			// Writes into the activity, so param fields are expected on an Activity target.
			setFieldValue(field, activity, value);
			log.debugFormat("Param annotation injection: {0} = {1}",
					field.getName(), value);
		}
	}

	private void registerService(final Field field, final de.rennovan.android.app.binding.ServiceBinding annotation) {
		log.debugFormat("Service annotation found: {0}", field.getName());

		// The component's package defaults to the app's own package, and resolveName builds the
		// class name from that package and serviceClass.
		String p = resolvePackage(annotation);
		String n = AppInfo.resolveName(p, annotation.serviceClass());
		ComponentName cn = new ComponentName(p, n);

		// Only records the binding; nothing is bound until one of the bindServices methods runs.
		// Constructing ServiceBinding checks the field type and prepares the listener now, so
		// those errors surface while the injector is being constructed.
		serviceBindings.put(cn, new ServiceBinding(annotation, field));
	}

	protected <V extends View> V findView(Field field, String id) {
		// An empty id falls back to the field name, which is resolved through R$id of the app's
		// package.
		String localRef = resolveName(field, id);
		int resourceId = getResourceId(Injector.ResourceType.id, localRef);
		View object = activity.findViewById(resourceId);
        setFieldValue(field, activity, object);
        // The cast to V is unchecked, so a view of the wrong type surfaces as a ClassCastException
        // where the caller uses the result.
        return (V) object;
	}
	
	private void injectApplication(Field field, ViewField annotation) {
		Object value = null;
		// The application is taken from the activity or service set by the constructor; an
		// Application target has neither and fails with UnsupportedOperationException.
		if (activity != null) {
			value = activity.getApplication();
		} else if (service != null) {
			value = service.getApplication();
		} else {
			throw new UnsupportedOperationException();
		}

		setFieldValue(field, target, value);
	}
	
	private Object instantiate(Class<?> clazz) {
		// A member class gets target as its leading constructor argument, which is how an inner
		// class receives its enclosing instance; other classes use the no-argument constructor.
		if (clazz.isMemberClass()) {
			return newInstanceFromArg(clazz, target);
		} else {
			return newInstance(clazz);
		}
	}

	private Object createInstance(Class<?> clazz, Object... args) {
		// Follows the same rule as instantiate, passing the extra arguments after target for
		// member classes.
		if (clazz.isMemberClass()) {
			return newInstanceWithArgs(clazz, target, args);
		} else {
			return newInstanceVarargs(clazz, args);
		}
	}


	private boolean bindService(ComponentName name, ServiceConnection conn) {
		log.verboseFormat("bindService({0})", name);
		Intent intent = new Intent();
		intent.setComponent(name);
		// conn must be this class's ServiceBinding, because its annotation is read through a cast.
		// PARAM_REMOTE_CLIENT is added only when the binding uses a remote client class.
		intent.putExtra("PARAM_CLIENT_NAME", target.getClass().getSimpleName());
		if (!PermissionFilter.isEmpty(((ServiceBinding)conn).annotation.remoteClientClass())) {
			intent.putExtra("PARAM_REMOTE_CLIENT", Boolean.TRUE);
		}
		// BIND_DEBUG_UNBIND is the only flag passed, so Android does not create the service for
		// this binding; it connects once the service is running, for example after startServices.
		if (!appContext.bindService(intent, conn, Context.BIND_DEBUG_UNBIND)) {
			// A failed bind also shows a long toast before returning false.
			Toast.makeText(appContext, StringRes.SERVICE_CANNOT_BIND,
					Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	private ListAdapter createListAdapter(Field field, ListBinding annotation) {
		// The list field name defaults to the annotated field's own name; the field is looked up
		// on the activity, and its value must be a List.
		String collectionName = resolveName(field, annotation.listField());
		Field listField = findFieldOfAccessible(activity, collectionName, true);
		if (listField == null) {
			throw new RuntimeException("Cannot find field '" + collectionName
					+ "' in " + field.getDeclaringClass());
		}

		@SuppressWarnings("unchecked")
		List<Object> items = (List<Object>) getFieldValueOf(listField, activity);

		// The entry layout name also defaults to the field name and is resolved through R$layout.
		int entryLayout = resolveResourceId(field, annotation.entryLayout(),
				ResourceType.layout);

		if (annotation.adapterClass().length() == 0) {
			// Without adapterClass, an ArrayAdapter is built from the application context, the
			// entry layout and the items.
			return (android.widget.ListAdapter) new ArrayAdapter<Object>(
					appContext, entryLayout, items);
		} else {
			// A custom adapter class name is qualified against the app, and the class needs a
			// constructor taking context, layout id and list, preceded by target if it is a member
			// class.
			String className = qualifyName(appContext, annotation.adapterClass());
			Class<?> adapterClass = findClass(className);
			return (android.widget.ListAdapter) createInstance(adapterClass,
					appContext, entryLayout, items);
		}
	}

	private void unbindService(ComponentName name, ServiceConnection sc) {
		log.debugFormat("unbindService({0})", name);
		// Android does not call onServiceDisconnected after an explicit unbind, so it is called
		// here to remove the listener and clear the field.
		appContext.unbindService(sc);
		sc.onServiceDisconnected(name);
	}

	private void unbindServices(boolean resume) {
		log.verboseFormat("unbindServices({0})", resume);
		for (Map.Entry<ComponentName, ServiceBinding> e : serviceBindings
				.entrySet()) {
			ServiceBinding binding = e.getValue();
			// Only connected services whose flag equals resume are unbound, since !(resume ^ flag)
			// is true exactly when both values are equal.
			if (binding.service != null
					&& !(resume ^ binding.annotation.bindServiceInOnResume())) {
				unbindService(e.getKey(), binding);
			}
		}
	}

	/**
	 * Connection for one annotated service field; it holds the connected service object and the
	 * optional listener registered with it.
	 */
	private class ServiceBinding implements ServiceConnection {
		private Field listenerField = null;
		/**
		 * Null until onServiceConnected stores the service, and null again after disconnection;
		 * bindServices and unbindServices(boolean) test it to decide whether the binding is
		 * connected.
		 */
		private Object service = null;
		private Lifecycle listener = null;
		private final de.rennovan.android.app.binding.ServiceBinding annotation;
		private final Field field;

		public ServiceBinding(de.rennovan.android.app.binding.ServiceBinding annotation, Field field) {
			this.annotation = annotation;
			this.field = field;
			// Checked at registration, because onServiceConnected and onServiceDisconnected cast
			// the service to ListenerRegistry.
			checkServiceType(field.getType());

			// listenerField takes precedence over listenerClass; with neither set, no listener is
			// registered.
			if (annotation.listenerField().length() != 0) {
				bindListenerField();
			} else if (annotation.listenerClass().length() != 0) { 
				// Create listener instance
				String className = qualifyName(appContext,
						annotation.listenerClass());
				instantiateListener(findClass(className));
			}
		}

		private void bindListenerField() {
			// The field is looked up on the target by name, and an existing non-null value is used
			// as the listener as is.
			listenerField = findFieldOf(target, annotation.listenerField());

			if (listenerField == null) {
				throw new RuntimeException("Listener field '"
						+ annotation.listenerField() + "' not found in "
						+ target.getClass() + ".");
			}

			listenerField.setAccessible(true);
			listener = (Lifecycle) getFieldValueOf(listenerField,
					target);
			// If listener is null: create and assign
			if (listener == null) {
				Class<?> listenerType = listenerField.getType();
				// An interface type cannot be instantiated, so listenerClass names the
				// implementation; a concrete type is instantiated directly. The new listener is
				// then written back into the target's field.
				if (listenerType.isInterface()) {
					String className = qualifyName(appContext,
							annotation.listenerClass());
					instantiateListener(findClass(className));
				} else {
					instantiateListener(listenerType);
				}
				setFieldValue(listenerField, target, listener);
			}
		}

		private void checkListenerType(Class<?> listenerType) {
			// Rejects listener classes that do not implement Lifecycle, logging the message before
			// throwing.
			if (!Lifecycle.class.isAssignableFrom(listenerType)) {
				String message = "Type of service listener field "
						+ listenerField.getName()
						+ " must be implement "
						+ Lifecycle.class.getName();
				log.errorMessage(message);
				throw new RuntimeException(message);
			}
		}

		private void checkServiceType(Class<?> fieldType) {
			if (!ListenerRegistry.class.isAssignableFrom(fieldType)) {
				String message = "Type of service field " + field.getName()
						+ " must implement "
						+ ListenerRegistry.class.getName();
				log.errorMessage(message);
				throw new RuntimeException(message);
			}
		}

		private void instantiateListener(Class<?> listenerClass) {
			checkListenerType(listenerClass);
			// Member classes receive target as their enclosing instance through instantiate.
			listener = (Lifecycle) instantiate(listenerClass);
			log.debugFormat("Listener instantiated: {0}", listener);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder remoteObject) {
			log.verboseFormat("onServiceConnected({0})", name);

			// A non-empty remoteClientClass selects the Messenger path instead of taking the
			// object from the binder.
			boolean remote = !PermissionFilter.isEmpty(annotation.remoteClientClass());
			
			// The client object is created only while none is held; onServiceDisconnected clears
			// it, so the next connection builds a new one.
			if (service == null) {
				if (remote) {
					final Messenger remoteMessenger = new Messenger(remoteObject);
					// The client class is tried first by the name as given, then resolved relative
					// to the service's package.
					final Class<?> mcc = findClassOptional(annotation.remoteClientClass(), false);
					final Class<?> messengerClientClass = mcc != null ? mcc : findClass(AppInfo.resolveName(resolvePackage(annotation), annotation.remoteClientClass()));
					service = newInstanceWithArg(messengerClientClass, remoteMessenger);
				} else {
					// A local binding expects the binder to be an ObjectBinder and takes the
					// service object from it.
					service = ((ObjectBinder) remoteObject).getValue();
				}
				log.debugFormat("Service connected: {0}", service);
			}
			// The field is written on every connection, including when an existing object was
			// kept.
			setFieldValue(field, target, service);

			if (listener != null) {
				if (remote) {
					// For a remote service the listener must be a Handler; its Messenger becomes
					// the client's replyTo so that replies from the service reach the listener.
					final Messenger listenerMessenger = new Messenger((Handler) listener);
					((MessengerClient) service).setReplyTo(listenerMessenger);
				}
				((ListenerRegistry) service).addListener(listener);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The null check makes a repeated call do nothing, as when unbindService calls this
			// directly and the system also reports a disconnect.
			if (service != null) {
				log.verboseFormat("onServiceDisconnected({0})", name);
				if (listener != null) {
					((ListenerRegistry) service).removeListener(listener);
				}
				service = null;
				// The target's field holds null while the service is disconnected.
				setFieldValue(field, target, null);
			}
		}

	}

	private Drawable loadDrawable(Field field, String id) {
		// An empty id falls back to the field name, which is resolved through R$drawable; the
		// drawable is then stored in the field on the activity.
		String name = resolveName(field, id);
		int resId = getResourceId(ResourceType.drawable, name);
		Drawable drawable = appContext.getResources().getDrawable(resId);
		setFieldValue(field, activity, drawable);
		return drawable;
	}

	private int resolveResourceId(Field field, String name,
			ResourceType resourceType) {
		String resourceName = resolveName(field, name);
		return getResourceId(resourceType, resourceName);
	}

	protected String resolveName(Field field, String name) {
		// Names that PermissionFilter.isEmpty reports as empty fall back to the field's own name.
		return PermissionFilter.isEmpty(name) ? field.getName() : name;
	}

	private String resolvePackage(de.rennovan.android.app.binding.ServiceBinding annotation) {
		String name = annotation.applicationPackage();
		// An empty applicationPackage means the app's own package from ApplicationInfo.
		return name.length() == 0 ? applicationInfo.packageName : name;
	}

	private String getResourcePackage() {
		if (resourcePackage == null) {
			// For package a.b this gives a.b.R$, and getResourceId appends the ResourceType name
			// to it, for example a.b.R$layout.
			resourcePackage = applicationInfo.packageName + ".R$";
		}
		return resourcePackage;
	}

	protected int getResourceId(ResourceType type, String resourceName) {
		String className = getResourcePackage() + type;
		// The resource id is the value of the public static int field with the given name in that
		// generated class.
		Class<?> rez = findClass(className);
		Field f = getPublicField(rez, resourceName, true);
		Integer resId = (Integer)getFieldValue(f);
		return resId.intValue();
	}

	protected int getResourceIdByName(ResourceType type, String resourceName,
			char delimiter, boolean optional) {
		String className = getResourcePackage() + type;
		Class<?> rez = findClass(className);
		// The name is converted by toResourceName using the delimiter before the field lookup.
		String fieldName = PermissionFilter.toResourceName(resourceName, delimiter);

		Field f = getPublicField(rez, fieldName, optional);
		// A missing field yields -1 instead of an id.
		if (f == null) return -1;

		Integer resId = (Integer)getFieldValue(f);
		return resId.intValue();
	}
	
	private void injectActivityAnnotations() {
		Class<?> topType = target.getClass();

		// Annotations are collected from the target's class through the filter, so each one has a
		// registered handler and the map lookup below never returns null.
		List<Annotation> annotations = getAnnotations(topType,
				activityFilter, true);

		for (Annotation a : annotations) {
			activityHandlers.get(a.annotationType()).handle(this, a);
		}
	}

	protected Method findMethod(Class<?> topClass, String methodName) {
		Method method = ReflectionUtils.findMethod(topClass, methodName);
		// A missing method fails at once with a RuntimeException naming the class; setAccessible
		// lets private handler methods be invoked.
		if (method == null) {
			throw new RuntimeException("Method " + methodName
					+ " not found in " + topClass + ".");
		} else {
			method.setAccessible(true);
			return method;
		}
	}

	/**
	 * Snapshot of one handler call that injectFields deferred for a Required field; resume replays
	 * it unchanged.
	 */
	private static final class FieldBinding {
		public FieldHandler<Injector> handler;
		public Field field;
		public Annotation annotation;

		private FieldBinding(FieldHandler<Injector> handler, Field field,
        		Annotation annotation) {
			this.handler = handler;
			this.field = field;
			this.annotation = annotation;
		}
	}

}
