/*
 * Writes to android.util.Log under a fixed tag, which is the simple name of the class, or of the
 * object's class, it was built for. Each method first calls isLoggable, which asks the owning
 * LogFactory's levelFor for the threshold on every call, so a factory subclass can vary levels per
 * logger. A suppressed call returns 0 in place of the byte count that Log returns. Every method
 * except fatal goes through that check, either directly or by delegating.
 */
package app.logging;

import android.util.Log;

import java.text.MessageFormat;

public class TaggedLogger {

	private final LogFactory factory;
	
	private final String tag;

	/**
	 * The simple name has no package, so classes with the same name in different packages share
	 * one tag.
	 */
	public TaggedLogger(LogFactory factory, Class<? extends Object> clazz) {
		this(factory, clazz.getSimpleName());
	}
	
	public TaggedLogger(LogFactory factory, Object obj) {
		// Uses the runtime class, so a subclass instance is tagged with the subclass name; a null
		// obj throws NullPointerException.
		this(factory, obj.getClass());
	}
	
	private TaggedLogger(LogFactory factory, String tag) {
		this.factory = factory;
		this.tag = tag;
	}
	
	public int debug(String message) {
		return isLoggable(Log.DEBUG) ? Log.d(tag, message) : 0;
	}

	public int debugFormat(String format, Object value0) {
		// MessageFormat treats a single quote as the start of a quoted section, so a literal
		// apostrophe in format must be doubled.
		return isLoggable(Log.DEBUG) ? Log.d(tag, MessageFormat.format(format, value0)) : 0;
	}

	public int debugFormat(String format, Object value0, Object value1) {
		return isLoggable(Log.DEBUG) ? Log.d(tag, MessageFormat.format(format, value0, value1)) : 0;
	}

	public int debugFormat(String format, Object value0, Object value1, Object value2) {
		return isLoggable(Log.DEBUG) ? Log.d(tag, MessageFormat.format(format, value0, value1, value2)) : 0;
	}
	
	public int error(String message, Throwable t) {
		return isLoggable(Log.ERROR) ? Log.e(tag, message, t) : 0;
	}

	/**
	 * With no level check, this logs even when the root level is SUPPRESS; message is a
	 * MessageFormat pattern taking one argument, and the output is prefixed with "Fatal: ".
	 */
	public int fatal(String message, Throwable t, Object value0) {
		return Log.wtf(tag, "Fatal: " + MessageFormat.format(message, value0), t);
	}
	
	public int verbose(String pattern, Object... parameters) {
		return isLoggable(Log.VERBOSE) ? Log.v(tag, MessageFormat.format(pattern, parameters)) : 0;
	}
	
	public int errorThrowable(Throwable t) {
		return error("", t);
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Compares numerically: with a threshold of Log.INFO (4), DEBUG (3) gives false and WARN (5)
	 * gives true.
	 */
	public boolean isLoggable(int level) {
		return level >= factory.levelFor(this).getLevel();
	}
	
	public int errorMessage(String message) {
		return isLoggable(Log.ERROR) ? Log.e(tag, message) : 0;
	}

	public int errorFormat(String format, Object value0) {
		return isLoggable(Log.ERROR) ? Log.e(tag, MessageFormat.format(format, value0)) : 0;
	}

	public int infoFormat(String format, Object value0, Object value1) {
		return isLoggable(Log.INFO) ? Log.i(tag, MessageFormat.format(format, value0, value1)) : 0;
	}

	public int errorFormat(String format, Object value0, Object value1, Object value2) {
		return isLoggable(Log.ERROR) ? Log.e(tag, MessageFormat.format(format, value0, value1, value2)) : 0;
	}

	public int info(String message) {
		return isLoggable(Log.INFO) ? Log.i(tag, message) : 0;
	}

	public int infoFormat(String format, Object value0) {
		return isLoggable(Log.INFO) ? Log.i(tag, MessageFormat.format(format, value0)) : 0;
	}

	public int verboseFormat(String format, Object value0, Object value1) {
		return isLoggable(Log.VERBOSE) ? Log.v(tag, MessageFormat.format(format, value0, value1)) : 0;
	}

	public int infoFormat(String format, Object value0, Object value1, Object value2) {
		return isLoggable(Log.INFO) ? Log.i(tag, MessageFormat.format(format, value0, value1, value2)) : 0;
	}

	public int verboseMessage(String message) {
		return isLoggable(Log.VERBOSE) ? Log.v(tag, message) : 0;
	}

	public int verboseFormat(String format, Object value0) {
		return isLoggable(Log.VERBOSE) ? Log.v(tag, MessageFormat.format(format, value0)) : 0;
	}

	public int verboseFormat(String format, Object value0, Object value1, Object value2) {
		return isLoggable(Log.VERBOSE) ? Log.v(tag, MessageFormat.format(format, value0, value1, value2)) : 0;
	}

	public int warn(String message) {
		return isLoggable(Log.WARN) ? Log.w(tag, message) : 0;
	}

	/**
	 * The forms with parameters take a MessageFormat pattern, formatted after the level check.
	 */
	public int debug(String pattern, Object... parameters) {
		return isLoggable(Log.DEBUG) ? Log.d(tag, MessageFormat.format(pattern, parameters)) : 0;
	}

	/**
	 * Fixed-arity overloads win in overload resolution, so this varargs form is chosen only for
	 * zero values, four or more values, or an explicit array.
	 */
	public int debugFormat(String format, Object... values) {
		return debug(format, values);
	}

	public int info(String pattern, Object... parameters) {
		return isLoggable(Log.INFO) ? Log.i(tag, MessageFormat.format(pattern, parameters)) : 0;
	}

	public int warning(String pattern, Object... parameters) {
		return isLoggable(Log.WARN) ? Log.w(tag, MessageFormat.format(pattern, parameters)) : 0;
	}

	/**
	 * trace and log are aliases for verbose and debug, so they obey the same thresholds.
	 */
	public int trace(String pattern, Object... parameters) {
		return verbose(pattern, parameters);
	}

	public int log(String message) {
		return debug(message);
	}

	public int error(Throwable t) {
		return errorThrowable(t);
	}
}
