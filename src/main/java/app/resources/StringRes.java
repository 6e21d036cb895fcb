/*
 * Holds int constants naming text entries: an upper-case group first, then lower-case groups
 * prefixed abc_ and common_, then two more. Like the id constants, each is a compile-time constant
 * copied into the classes that read it. Numeric order follows the character order of the names, so
 * every upper-case name here has a smaller value than every lower-case one: the largest upper-case
 * value is 2131624159 and the smallest lower-case value is 2131624166.
 */
package app.resources;

public final class StringRes {

  public static final int LOCALIZED_HELP_PREFIX = 2131623964;

  /**
   * The BUTTON_ values rise alphabetically rather than in file order: CANCEL 2131623941, CLOSE
   * 2131623942, EXIT 2131623943, NO 2131623945, SAVE 2131623946 and YES 2131623950. Gaps such as
   * 2131623944 have no field here.
   */
  public static final int BUTTON_YES = 2131623950;

  public static final int BUTTON_NO = 2131623945;

  public static final int BUTTON_SAVE = 2131623946;

  public static final int BUTTON_CANCEL = 2131623941;

  public static final int BUTTON_CLOSE = 2131623942;

  public static final int BUTTON_EXIT = 2131623943;

  public static final int HELP = 2131623958;

  public static final int LOG_VIEWER = 2131623966;

  public static final int LOG_FILTER = 2131623965;

  /**
   * SELECT_LOG_TAGS jumps from 2131623986 (MESSAGE_REALLY_DELETE) to 2131624156, and the three
   * SERVICE_ values follow it directly at 2131624157 to 2131624159.
   */
  public static final int SELECT_LOG_TAGS = 2131624156;

  public static final int MESSAGE_PERMISSION_DENIED = 2131623983;

  public static final int DELETE = 2131623953;

  public static final int MESSAGE_REALLY_DELETE = 2131623986;

  public static final int EDIT = 2131623956;

  public static final int SERVICE_CANNOT_BIND = 2131624157;

  public static final int SERVICE_STARTED = 2131624158;

  public static final int SERVICE_STOPPED = 2131624159;

  /**
   * The abc_ ids form one unbroken run of 27 values, 2131624166 through 2131624192, in name order.
   */
  public static final int abc_action_bar_home_description =
      2131624166;

  public static final int abc_action_bar_up_description =
      2131624167;

  public static final int abc_action_menu_overflow_description =
      2131624168;

  public static final int abc_action_mode_done =
      2131624169;

  public static final int abc_activity_chooser_view_see_all =
      2131624170;

  public static final int abc_activitychooserview_choose_application =
      2131624171;

  public static final int abc_capital_off =
      2131624172;

  public static final int abc_capital_on =
      2131624173;

  public static final int abc_menu_alt_shortcut_label =
      2131624174;

  public static final int abc_menu_ctrl_shortcut_label =
      2131624175;

  public static final int abc_menu_delete_shortcut_label =
      2131624176;

  public static final int abc_menu_enter_shortcut_label =
      2131624177;

  public static final int abc_menu_function_shortcut_label =
      2131624178;

  public static final int abc_menu_meta_shortcut_label =
      2131624179;

  public static final int abc_menu_shift_shortcut_label =
      2131624180;

  public static final int abc_menu_space_shortcut_label =
      2131624181;

  public static final int abc_menu_sym_shortcut_label =
      2131624182;

  public static final int abc_prepend_shortcut_label =
      2131624183;

  public static final int abc_search_hint =
      2131624184;

  public static final int abc_searchview_description_clear =
      2131624185;

  public static final int abc_searchview_description_query =
      2131624186;

  public static final int abc_searchview_description_search =
      2131624187;

  public static final int abc_searchview_description_submit =
      2131624188;

  public static final int abc_searchview_description_voice =
      2131624189;

  public static final int abc_shareactionprovider_share_with =
      2131624190;

  public static final int abc_shareactionprovider_share_with_application =
      2131624191;

  public static final int abc_toolbar_collapse_description =
      2131624192;

  /**
   * The common_ ids continue at 2131624194 after a one-value gap and run to 2131624211 for
   * common_signin_button_text_long.
   */
  public static final int common_google_play_services_enable_button =
      2131624194;

  public static final int common_google_play_services_enable_text =
      2131624195;

  public static final int common_google_play_services_enable_title =
      2131624196;

  public static final int common_google_play_services_install_button =
      2131624197;

  public static final int common_google_play_services_install_text =
      2131624198;

  public static final int common_google_play_services_install_title =
      2131624199;

  public static final int common_google_play_services_notification_channel_name =
      2131624200;

  public static final int common_google_play_services_notification_ticker =
      2131624201;

  public static final int common_google_play_services_unknown_issue =
      2131624202;

  public static final int common_google_play_services_unsupported_text =
      2131624203;

  public static final int common_google_play_services_update_button =
      2131624204;

  public static final int common_google_play_services_update_text =
      2131624205;

  public static final int common_google_play_services_update_title =
      2131624206;

  public static final int common_google_play_services_updating_text =
      2131624207;

  public static final int common_google_play_services_wear_update_text =
      2131624208;

  public static final int common_open_on_phone =
      2131624209;

  public static final int common_signin_button_text =
      2131624210;

  public static final int common_signin_button_text_long =
      2131624211;

  public static final int search_menu_title =
      2131624212;

  /**
   * status_bar_notification_info_overflow, 2131624214, is the largest value here; 2131624213 has
   * no field.
   */
  public static final int status_bar_notification_info_overflow =
      2131624214;
}
