/*
 * Holds int constants that give names to id values, grouped loosely by name prefix such as
 * accessibility actions, action bar parts, search widgets and tags. Each is a static final int set
 * from a literal, so Java treats it as a constant variable and copies the number into any class
 * that reads it at compile time. Changing a value here therefore has no effect on such a class
 * until that class is recompiled. There are no methods or shared state; only the names and numbers
 * matter.
 */
package app.resources;

public final class IdRes {

  /**
   * accessibility_action_clickable_span, 2131230726, is the smallest value here and sits one below
   * accessibility_custom_action_0 at 2131230727.
   */
  public static final int accessibility_action_clickable_span =
      2131230726;

  /**
   * The thirty-two custom action ids 0 to 31 are not numbered by their suffix but rise in the
   * character order of the names. So 0 is 2131230727 and 1 is 2131230728, 10 to 19 take 2131230729
   * to 2131230738, 2 is 2131230739, 20 to 29 follow, then come 3, 30, 31 and finally 4 to 9.
   * Computing action n as accessibility_custom_action_0 + n is wrong for n = 2, because 2131230729
   * is action 10.
   */
  public static final int accessibility_custom_action_0 =
      2131230727;

  public static final int accessibility_custom_action_1 =
      2131230728;

  public static final int accessibility_custom_action_2 =
      2131230739;

  public static final int accessibility_custom_action_3 =
      2131230750;

  public static final int accessibility_custom_action_4 =
      2131230753;

  public static final int accessibility_custom_action_5 =
      2131230754;

  public static final int accessibility_custom_action_6 =
      2131230755;

  public static final int accessibility_custom_action_7 =
      2131230756;

  public static final int accessibility_custom_action_8 =
      2131230757;

  /**
   * The custom action run ends at 2131230758 and action_bar continues at 2131230759, so the values
   * from 2131230726 up to alertTitle at 2131230781 form one unbroken sequence.
   */
  public static final int accessibility_custom_action_9 =
      2131230758;

  public static final int accessibility_custom_action_10 =
      2131230729;

  public static final int accessibility_custom_action_11 =
      2131230730;

  public static final int accessibility_custom_action_12 =
      2131230731;

  public static final int accessibility_custom_action_13 =
      2131230732;

  public static final int accessibility_custom_action_14 =
      2131230733;

  public static final int accessibility_custom_action_15 =
      2131230734;

  public static final int accessibility_custom_action_16 =
      2131230735;

  public static final int accessibility_custom_action_17 =
      2131230736;

  public static final int accessibility_custom_action_18 =
      2131230737;

  public static final int accessibility_custom_action_19 =
      2131230738;

  public static final int accessibility_custom_action_20 =
      2131230740;

  public static final int accessibility_custom_action_21 =
      2131230741;

  public static final int accessibility_custom_action_22 =
      2131230742;

  public static final int accessibility_custom_action_23 =
      2131230743;

  public static final int accessibility_custom_action_24 =
      2131230744;

  public static final int accessibility_custom_action_25 =
      2131230745;

  public static final int accessibility_custom_action_26 =
      2131230746;

  public static final int accessibility_custom_action_27 =
      2131230747;

  public static final int accessibility_custom_action_28 =
      2131230748;

  public static final int accessibility_custom_action_29 =
      2131230749;

  public static final int accessibility_custom_action_30 =
      2131230751;

  public static final int accessibility_custom_action_31 =
      2131230752;

  public static final int action_bar =
      2131230759;

  public static final int action_bar_activity_content =
      2131230760;

  public static final int action_bar_container =
      2131230761;

  public static final int action_bar_root =
      2131230762;

  public static final int action_bar_spinner =
      2131230763;

  public static final int action_bar_subtitle =
      2131230764;

  public static final int action_bar_title =
      2131230765;

  public static final int action_container =
      2131230766;

  public static final int action_context_bar =
      2131230767;

  public static final int action_divider =
      2131230768;

  public static final int action_image =
      2131230769;

  public static final int action_menu_divider =
      2131230770;

  public static final int action_menu_presenter =
      2131230771;

  public static final int action_mode_bar =
      2131230772;

  public static final int action_mode_bar_stub =
      2131230773;

  public static final int action_mode_close_button =
      2131230774;

  public static final int action_text =
      2131230775;

  public static final int actions =
      2131230776;

  public static final int activity_chooser_view_content =
      2131230777;

  public static final int add =
      2131230778;

  public static final int adjust_height =
      2131230779;

  public static final int adjust_width =
      2131230780;

  public static final int alertTitle =
      2131230781;

  /**
   * The sequence breaks here: alertTitle is 2131230781 and async is 2131230783, and no field holds
   * 2131230782. Blocking at 2131230786 skips further values, so the next integer after an id need
   * not be another declared id.
   */
  public static final int async =
      2131230783;

  public static final int auto =
      2131230784;

  public static final int blocking =
      2131230786;

  /**
   * These five fields sit out of name order in the file, yet their values still fit the
   * alphabetical run. buttonLogTags at 2131230792 falls just before buttonPanel at 2131230794.
   * listMode at 2131230843 lies between line3 (2131230841) and list_item (2131230845). tabMode at
   * 2131230899 comes just before tag_accessibility_actions (2131230900). Position in the file says
   * nothing about a value, so check the number when adding or moving a field.
   */
  public static final int buttonLogTags = 2131230792;

  public static final int layoutView = 2131230838;

  public static final int logLevels = 2131230846;

  public static final int tabMode = 2131230899;

  public static final int listMode = 2131230843;

  public static final int buttonPanel =
      2131230794;

  public static final int checkbox =
      2131230803;

  public static final int checked =
      2131230804;

  public static final int chronometer =
      2131230805;

  public static final int content =
      2131230808;

  public static final int contentPanel =
      2131230809;

  public static final int corners =
      2131230810;

  public static final int current_value =
      2131230811;

  public static final int custom =
      2131230812;

  public static final int customPanel =
      2131230813;

  public static final int dark =
      2131230814;

  public static final int decor_content_parent =
      2131230815;

  public static final int default_activity_button =
      2131230816;

  public static final int delete =
      2131230817;

  public static final int dialog_button =
      2131230818;

  public static final int edit =
      2131230820;

  public static final int edit_query =
      2131230821;

  public static final int expand_activities_button =
      2131230823;

  public static final int expanded_menu =
      2131230824;

  public static final int forever =
      2131230825;

  public static final int group_divider =
      2131230827;

  public static final int help = 2131230828;

  public static final int home =
      2131230829;

  public static final int icon =
      2131230831;

  public static final int icon_group =
      2131230832;

  public static final int icon_only =
      2131230833;

  public static final int image =
      2131230835;

  public static final int info =
      2131230836;

  public static final int italic =
      2131230837;

  public static final int light =
      2131230839;

  /**
   * line1 and line3 have consecutive values, 2131230840 and 2131230841; no field named line2 is
   * declared here.
   */
  public static final int line1 =
      2131230840;

  public static final int line3 =
      2131230841;

  public static final int list_item =
      2131230845;

  public static final int max_value =
      2131230847;

  public static final int message =
      2131230848;

  public static final int min_value =
      2131230850;

  public static final int multiply =
      2131230852;

  public static final int none =
      2131230854;

  public static final int normal =
      2131230855;

  public static final int notification_background =
      2131230857;

  public static final int notification_main_column =
      2131230858;

  public static final int notification_main_column_container =
      2131230859;

  public static final int off =
      2131230860;

  public static final int on =
      2131230861;

  public static final int parentPanel =
      2131230862;

  public static final int progress_circular =
      2131230864;

  public static final int progress_horizontal =
      2131230865;

  public static final int radio =
  2131230866;

  public static final int right_icon =
      2131230867;

  public static final int right_side =
      2131230868;

  public static final int screen =
      2131230870;

  public static final int scrollIndicatorDown =
      2131230871;

  public static final int scrollIndicatorUp =
      2131230872;

  public static final int scrollView =
      2131230873;

  /**
   * The search_ ids run unbroken from search_badge at 2131230874 to search_voice_btn at
   * 2131230883, again in name order, for example search_close_btn 2131230877 before
   * search_edit_frame 2131230878.
   */
  public static final int search_badge =
      2131230874;

  public static final int search_bar =
      2131230875;

  public static final int search_button =
      2131230876;

  public static final int search_close_btn =
      2131230877;

  public static final int search_edit_frame =
      2131230878;

  public static final int search_go_btn =
      2131230879;

  public static final int search_mag_icon =
      2131230880;

  public static final int search_plate =
      2131230881;

  public static final int search_src_text =
      2131230882;

  public static final int search_voice_btn =
      2131230883;

  public static final int seek_bar =
      2131230884;

  public static final int select_dialog_listview =
      2131230885;

  public static final int shortcut =
      2131230886;

  public static final int spacer =
      2131230890;

  public static final int split_action_bar =
      2131230891;

  public static final int src_atop =
      2131230892;

  public static final int src_in =
      2131230893;

  public static final int src_over =
      2131230894;

  public static final int standard =
      2131230895;

  public static final int submenuarrow =
      2131230896;

  public static final int submit_area =
      2131230897;

  /**
   * The eight tag_ ids are consecutive, 2131230900 through 2131230907, and text continues directly
   * at 2131230908.
   */
  public static final int tag_accessibility_actions =
      2131230900;

  public static final int tag_accessibility_clickable_spans =
      2131230901;

  public static final int tag_accessibility_heading =
      2131230902;

  public static final int tag_accessibility_pane_title =
      2131230903;

  public static final int tag_screen_reader_focusable =
      2131230904;

  public static final int tag_transition_group =
      2131230905;

  public static final int tag_unhandled_key_event_manager =
      2131230906;

  public static final int tag_unhandled_key_listeners =
      2131230907;

  public static final int text =
      2131230908;

  /**
   * text2 (2131230909) comes before textSpacerNoButtons (2131230910) because the digit 2 sorts
   * before the letter S in character order. Likewise titleDividerNoCustom (2131230919) precedes
   * title_template (2131230920), since D sorts before the underscore.
   */
  public static final int text2 =
      2131230909;

  public static final int textSpacerNoButtons =
      2131230910;

  public static final int textSpacerNoTitle =
      2131230911;

  public static final int textView =
      2131230912;

  public static final int time =
      2131230914;

  public static final int title =
      2131230918;

  public static final int titleDividerNoCustom =
      2131230919;

  public static final int title_template =
      2131230920;

  public static final int topPanel =
      2131230922;

  public static final int unchecked =
      2131230926;

  public static final int uniform =
      2131230927;

  public static final int up =
      2131230928;

  /**
   * The last values are spaced out (2131230930, 2131230934, 2131230936), and wrap_content holds
   * the largest id in this class.
   */
  public static final int webView =
      2131230930;

  public static final int wide =
      2131230934;

  public static final int wrap_content =
      2131230936;

}
