/*
 * Holds two compile-time int constants with consecutive values, one for each default menu name.
 */
package app.resources;

public final class LayoutRes {

  public static final int default_context_menu =
      2131492864;

  public static final int default_options_menu =
      2131492865;

}
