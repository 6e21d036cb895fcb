package app.resources;

/**
 * Layout ids that the code uses directly, pinned with the same values in res/values/public.xml.
 */
public final class LayoutIds {

  public static final int preferences_seekbar =
      2131427328;

  public static final int web_view =
      2131427329;

}
