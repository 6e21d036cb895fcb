package app.logging;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.util.Log;

import app.util.AppInfo;
import lib.core.ReflectionUtils;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates tagged loggers and holds the process-wide factory. Every tag handed out is recorded for
 * getTags.
 */
public class LogFactory {
	/**
	 * TreeSet keeps getTags sorted and collapses duplicate tags.
	 */
	private static final Set<String> tags = new TreeSet<String>();
	/**
	 * Set once by initFromApplication and never replaced afterwards.
	 */
	private static LogFactory instance;
	private final LogLevel rootLevel;

	/**
	 * Used when no Application is available. Everything down to VERBOSE is logged.
	 */
	protected LogFactory() {
		rootLevel = new LogLevel(Log.VERBOSE);
	}

	/**
	 * Keep this signature. initFromApplication instantiates the base class or any configured
	 * subclass reflectively with an Application argument.
	 */
	protected LogFactory(Application application) {
		// determines root logging level
		String logLevel = AppInfo.getMetaData(application, "root-log-level");
		// Missing meta-data falls back to defaultLevel. An unrecognised value throws from
		// parseLevel.
		int level = logLevel == null ? defaultLevel(application) : parseLevel(logLevel);

		// creates default level holder
		rootLevel = new LogLevel(level);
	}

	/**
	 * Accepts exact upper-case names only. Null, lower case or any other text throws
	 * IllegalArgumentException.
	 */
	public static int parseLevel(String logLevel) {
		if("VERBOSE".equals(logLevel)) {
			return Log.VERBOSE;
		}
		else if("DEBUG".equals(logLevel)) {
			return Log.DEBUG;
		}
		else if("INFO".equals(logLevel)) {
			return Log.INFO;
		}
		else if("WARN".equals(logLevel)) {
			return Log.WARN;
		}
		else if("ERROR".equals(logLevel)) {
			return Log.ERROR;
		}
		else if("ASSERT".equals(logLevel)) {
			return Log.ASSERT;
		}
		else if("SUPPRESS".equals(logLevel)) {
			// level above all others, so nothing is logged
			return 44567;
		}
		else {
			throw new IllegalArgumentException("level");
		}
	}

	public static TaggedLogger getLogger(Activity activity) {
		initFromApplication(activity.getApplication());
		return instance.createObjectLogger(activity);
	}

	public static TaggedLogger getServiceLogger(Service service) {
		initFromApplication(service.getApplication());
		return instance.createObjectLogger(service);
	}

	/**
	 * Requires the factory to be initialised already, or instance is null here. Only priority's
	 * first letter is used, e.g. "DEBUG" gives D.
	 */
	public static Process startLogcat(TaggedLogger logger, String[] classNames, String priority) {
		// builds command
		String cmd = "logcat -v long " + instance.buildLogcatFilter(classNames, priority);

		// runs command
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			logger.verboseMessage(cmd);
			// returns process
			return process;
		}
		catch(IOException e1) {
			// wraps exception to convert to unchecked exception
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Example: ["Foo","Bar"] with "INFO" gives " Foo:I Bar:I *:S". Empty classNames leaves only "
	 * *:S". An empty priority throws on charAt.
	 */
	private String buildLogcatFilter(String[] classNames, String priority) {
		// builds filter for classes
		StringBuilder builder = new StringBuilder(" ");
		for(String className: classNames) {
			builder.append(className);
			builder.append(':');
			builder.append(priority.charAt(0));
			builder.append(' ');
		}

		// filter to turn off all other logging sources
		builder.append("*:S");
		return builder.toString();
	}

	public static String[] getTags() {
		return tags.toArray(new String[tags.size()]);
	}

	public static TaggedLogger getClassLogger(Class<?> caller) {
		return instanceFor(caller).createLogger(caller);
	}

	/**
	 * Before initialisation, a non-Application caller gets a new VERBOSE factory each time, and it
	 * is not stored. Loggers made this way keep VERBOSE even after initialisation.
	 */
	private static LogFactory instanceFor(Object caller) {
		// initializes instance if necessary
		LogFactory factory = instance;
		if(factory == null) {
			if(caller instanceof Application) {
				initFromApplication((Application)caller);
				factory = instance;
			}
			else {
				factory = new LogFactory();
			}
		}
		return factory;
	}

	/**
	 * Creates the factory at most once. The log-factory meta-data names a LogFactory class with an
	 * Application constructor.
	 */
	private static void initFromApplication(Application application) {
		if(instance == null) {
			// reads configured factory class name, defaulting to base class
			String metaData = AppInfo.getMetaData(application, "log-factory");
			String factoryName = metaData == null ? LogFactory.class.getName() : metaData;

			// creates factory from configured class
			instance = (LogFactory)ReflectionUtils.newInstanceByName(factoryName, application, Application.class);
		}
	}

	public static TaggedLogger getApplicationLogger(Application application) {
		initFromApplication(application);
		return instance.createObjectLogger(application);
	}

	public static TaggedLogger getObjectLogger(Object caller) {
		return instanceFor(caller).createObjectLogger(caller);
	}
	
	/** Determines the logging level to set if no value provided otherwise */
	protected int defaultLevel(Application application) {
		// switches level depending on whether app is debuggable or not
		return AppInfo.isDebuggable(application) ? Log.VERBOSE : Log.INFO;
	}

	/**
	 * Tags with the simple class name and records the tag for getTags.
	 */
	protected TaggedLogger createLogger(Class<?> caller) {
		TaggedLogger logger = new TaggedLogger(this, caller);
		tags.add(logger.getTag());
		return logger;
	}
	
	/** Creates a new logger tagged with the object's class name */
	protected TaggedLogger createObjectLogger(Object caller) {
		TaggedLogger logger = new TaggedLogger(this, caller);
		tags.add(logger.getTag());
		return logger;
	}

	/**
	 * Protected, so subclasses can return per-tag levels. The base class shares one root level for
	 * every logger.
	 */
	protected LogLevel levelFor(TaggedLogger taggedLogger) {
		// always returns root level
		return rootLevel;
	}
}
