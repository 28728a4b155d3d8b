/*
 * Holds named int constants, one per identifier, with no methods or state, and the class is
 * abstract so it cannot be instantiated with new. Each field is static final with a constant
 * initialiser, so it is a compile-time constant that javac copies into any class that reads it,
 * and changing a value here means recompiling every user. The names are listed alphabetically and
 * the values rise strictly with them. The sequence has gaps, so an id cannot be derived from a
 * name's position.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * The abc_ entries run from 0x7f0d0001 to 0x7f0d000b without gaps, then skip 0x7f0d000c.
     */
    public final static int abc_action_bar_title_item = 0x7f0d0001;
    public final static int abc_action_bar_up_container = 0x7f0d0002;
    public final static int abc_action_menu_item_layout = 0x7f0d0003;
    public final static int abc_action_menu_layout = 0x7f0d0004;
    public final static int abc_action_mode_bar = 0x7f0d0005;
    public final static int abc_action_mode_close_item_material = 0x7f0d0006;
    public final static int abc_activity_chooser_view = 0x7f0d0007;
    public final static int abc_activity_chooser_view_list_item = 0x7f0d0008;
    public final static int abc_alert_dialog_button_bar_material = 0x7f0d0009;
    public final static int abc_alert_dialog_material = 0x7f0d000a;
    public final static int abc_alert_dialog_title_material = 0x7f0d000b;
    /**
     * Resumes at 0x7f0d000d after the skipped value and continues one step at a time up to
     * 0x7f0d001c.
     */
    public final static int abc_dialog_title_material = 0x7f0d000d;
    public final static int abc_expanded_menu_layout = 0x7f0d000e;
    public final static int abc_list_menu_item_checkbox = 0x7f0d000f;
    public final static int abc_list_menu_item_icon = 0x7f0d0010;
    public final static int abc_list_menu_item_layout = 0x7f0d0011;
    public final static int abc_list_menu_item_radio = 0x7f0d0012;
    public final static int abc_popup_menu_header_item_layout = 0x7f0d0013;
    public final static int abc_popup_menu_item_layout = 0x7f0d0014;
    public final static int abc_screen_content_include = 0x7f0d0015;
    public final static int abc_screen_simple = 0x7f0d0016;
    public final static int abc_screen_simple_overlay_action_mode = 0x7f0d0017;
    public final static int abc_screen_toolbar = 0x7f0d0018;
    public final static int abc_search_dropdown_item_icons_2line = 0x7f0d0019;
    public final static int abc_search_view = 0x7f0d001a;
    public final static int abc_select_dialog_material = 0x7f0d001b;
    public final static int abc_tooltip = 0x7f0d001c;
    /**
     * From here the gaps widen, for example 0x7f0d001c to 0x7f0d0026, so neighbouring names are
     * not neighbouring ids.
     */
    public final static int activity_citrus_ui = 0x7f0d0026;
    public final static int activity_payment_response = 0x7f0d003b;
    public final static int activity_review_order = 0x7f0d0045;
    public final static int add_new_card_item = 0x7f0d0050;
    public final static int amount_layout = 0x7f0d0059;
    public final static int app_progressbar = 0x7f0d005b;
    /**
     * bank, bank_row_details and bankold hold three distinct consecutive values, 0x7f0d005f to
     * 0x7f0d0061; the underscore sorts before the letter o, which is why bank_row_details comes
     * second.
     */
    public final static int bank = 0x7f0d005f;
    public final static int bank_row_details = 0x7f0d0060;
    public final static int bankold = 0x7f0d0061;
    /**
     * The cb_ entries form one unbroken run, 0x7f0d0065 to 0x7f0d006d.
     */
    public final static int cb_layout_generic_upi = 0x7f0d0065;
    public final static int cb_layout_package_list = 0x7f0d0066;
    public final static int cb_layout_snooze = 0x7f0d0067;
    public final static int cb_layout_snooze_slow_user = 0x7f0d0068;
    public final static int cb_loading = 0x7f0d0069;
    public final static int cb_payments = 0x7f0d006a;
    public final static int cb_prog_dialog = 0x7f0d006b;
    public final static int cb_prog_dialog_upisdk = 0x7f0d006c;
    public final static int cb_progressdialog = 0x7f0d006d;
    public final static int choose_action = 0x7f0d0076;
    public final static int cvv_boxes_layout = 0x7f0d007e;
    public final static int cvv_dialog_content = 0x7f0d007f;
    /**
     * The design_ entries are contiguous from 0x7f0d0082 to 0x7f0d008e.
     */
    public final static int design_bottom_navigation_item = 0x7f0d0082;
    public final static int design_bottom_sheet_dialog = 0x7f0d0083;
    public final static int design_layout_snackbar = 0x7f0d0084;
    public final static int design_layout_snackbar_include = 0x7f0d0085;
    public final static int design_layout_tab_icon = 0x7f0d0086;
    public final static int design_layout_tab_text = 0x7f0d0087;
    public final static int design_menu_item_action_area = 0x7f0d0088;
    public final static int design_navigation_item = 0x7f0d0089;
    public final static int design_navigation_item_header = 0x7f0d008a;
    public final static int design_navigation_item_separator = 0x7f0d008b;
    public final static int design_navigation_item_subheader = 0x7f0d008c;
    public final static int design_navigation_menu = 0x7f0d008d;
    public final static int design_navigation_menu_item = 0x7f0d008e;
    public final static int dialog_signle_button_layout = 0x7f0d0092;
    public final static int dialog_ui_header = 0x7f0d0093;
    public final static int emi_tenure_layout = 0x7f0d0097;
    public final static int emi_tenure_layout_header = 0x7f0d0098;
    public final static int emi_tenure_screen = 0x7f0d0099;
    public final static int footer_checkout_layout = 0x7f0d009f;
    /**
     * The fragment_ entries run unbroken from 0x7f0d00a0 to 0x7f0d00a7, directly after
     * footer_checkout_layout at 0x7f0d009f.
     */
    public final static int fragment_add_card_fragment_emi = 0x7f0d00a0;
    public final static int fragment_add_card_fragment_new = 0x7f0d00a1;
    public final static int fragment_bank_list = 0x7f0d00a2;
    public final static int fragment_get_cvv_fragment_new = 0x7f0d00a3;
    public final static int fragment_pay_umoney = 0x7f0d00a4;
    public final static int fragment_result_new = 0x7f0d00a5;
    public final static int fragment_review_order = 0x7f0d00a6;
    public final static int fragment_validate_wallet = 0x7f0d00a7;
    public final static int layout_terms_condition = 0x7f0d00b0;
    /**
     * Jumps from 0x7f0d00b0 to 0x7f0d00ee, the largest gap in the list.
     */
    public final static int nb_layout = 0x7f0d00ee;
    public final static int notification_action = 0x7f0d00f2;
    public final static int notification_action_tombstone = 0x7f0d00f3;
    /**
     * From here through 0x7f0d0102 the notification_ values are contiguous; the two before them
     * sit at 0x7f0d00f2 and 0x7f0d00f3.
     */
    public final static int notification_media_action = 0x7f0d00f6;
    public final static int notification_media_cancel_action = 0x7f0d00f7;
    public final static int notification_template_big_media = 0x7f0d00f8;
    public final static int notification_template_big_media_custom = 0x7f0d00f9;
    public final static int notification_template_big_media_narrow = 0x7f0d00fa;
    public final static int notification_template_big_media_narrow_custom = 0x7f0d00fb;
    public final static int notification_template_custom_big = 0x7f0d00fc;
    public final static int notification_template_icon_group = 0x7f0d00fd;
    public final static int notification_template_lines_media = 0x7f0d00fe;
    public final static int notification_template_media = 0x7f0d00ff;
    public final static int notification_template_media_custom = 0x7f0d0100;
    public final static int notification_template_part_chronometer = 0x7f0d0101;
    public final static int notification_template_part_time = 0x7f0d0102;
    public final static int payu_review_order_list_row = 0x7f0d010a;
    public final static int register = 0x7f0d0114;
    public final static int register_pin = 0x7f0d0115;
    public final static int retry_otp = 0x7f0d011c;
    public final static int review_order_row_layout = 0x7f0d011d;
    public final static int review_order_toolbar = 0x7f0d011e;
    public final static int saved_card_item = 0x7f0d0121;
    public final static int saved_card_item_manage_cards = 0x7f0d0122;
    /**
     * The sdk_ values skip 0x7f0d0125 between the second and third entries.
     */
    public final static int sdk_activity_login = 0x7f0d0123;
    public final static int sdk_activity_web_view_dummy = 0x7f0d0124;
    public final static int sdk_progressdialog_sendingotp = 0x7f0d0126;
    public final static int sdk_review_order_toolbar = 0x7f0d0127;
    /**
     * The select_dialog_ entries are three consecutive values, 0x7f0d012a to 0x7f0d012c.
     */
    public final static int select_dialog_item_material = 0x7f0d012a;
    public final static int select_dialog_multichoice_material = 0x7f0d012b;
    public final static int select_dialog_singlechoice_material = 0x7f0d012c;
    public final static int static_bank_item = 0x7f0d0135;
    public final static int sticky_index = 0x7f0d0137;
    public final static int sticky_row_details = 0x7f0d0138;
    public final static int support_simple_spinner_dropdown_item = 0x7f0d0139;
    public final static int wait_for_otp = 0x7f0d013e;
    /**
     * The list ends with seven consecutive wallet_view_ values, 0x7f0d0141 through 0x7f0d0147, the
     * highest ids in the class.
     */
    public final static int wallet_view_emi_layout = 0x7f0d0141;
    public final static int wallet_view_login_layout = 0x7f0d0142;
    public final static int wallet_view_net_banking_layout = 0x7f0d0143;
    public final static int wallet_view_saved_card_layout = 0x7f0d0144;
    public final static int wallet_view_third_party_wallets_layout = 0x7f0d0145;
    public final static int wallet_view_upi_layout = 0x7f0d0146;
    public final static int wallet_view_user_wallet_layout = 0x7f0d0147;
}
