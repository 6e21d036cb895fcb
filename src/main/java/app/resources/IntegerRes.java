/*
 * Holds one compile-time int constant, LOG_LEVELS, copied into any class that reads it.
 */
package app.resources;

public final class IntegerRes {

  public static final int LOG_LEVELS = 2130837510;

}
