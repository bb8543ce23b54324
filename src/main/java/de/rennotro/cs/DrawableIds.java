/*
 * Holds one int identifier per named drawable as public static final fields that other code reads
 * by name, with no methods, no mutable state and no required call order. Every field is set from a
 * literal or from another field of this class, so Java treats each as a compile-time constant and
 * copies its value into the code that reads it; a changed number here reaches callers only after
 * they are recompiled. Field names run in ASCII order and values climb by one per field in that
 * order. One skipped number and two alias fields are the only breaks in that pattern.
 */
package de.rennotro.cs;

// @TARGET:R.drawable
public final class DrawableIds {
    /**
     * Lowest value in the class and the base of the numbering: up to ic_din_5, each field equals
     * 2131165184 plus the number of fields declared before it, so abc_btn_check_material, with
     * three fields before it, is 2131165184 + 3 = 2131165187.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
    public static final int abc_action_bar_item_background_material = 2131165185;
    public static final int abc_btn_borderless_material = 2131165186;
    /**
     * A name that is another name plus a suffix sorts straight after it, so abc_btn_check_material
     * and abc_btn_check_material_anim hold neighbouring values 2131165187 and 2131165188; the
     * radio pair below follows the same rule at 2131165193 and 2131165194.
     */
    public static final int abc_btn_check_material = 2131165187;
    public static final int abc_btn_check_material_anim = 2131165188;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165189;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165190;
    public static final int abc_btn_colored_material = 2131165191;
    public static final int abc_btn_default_mtrl_shape = 2131165192;
    public static final int abc_btn_radio_material = 2131165193;
    public static final int abc_btn_radio_material_anim = 2131165194;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165196;
    /**
     * The suffixes 00001 and 00012 are plain parts of the names: the two values still differ by
     * exactly one, 2131165197 and 2131165198, so the digits say nothing about the distance between
     * identifiers.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
    public static final int abc_cab_background_internal_bg = 2131165199;
    public static final int abc_cab_background_top_material = 2131165200;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165201;
    public static final int abc_control_background_material = 2131165202;
    public static final int abc_dialog_material_background = 2131165203;
    public static final int abc_edit_text_material = 2131165204;
    public static final int abc_ic_ab_back_material = 2131165205;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165206;
    public static final int abc_ic_clear_material = 2131165207;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165208;
    public static final int abc_ic_go_search_api_material = 2131165209;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165211;
    public static final int abc_ic_menu_overflow_material = 2131165212;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165214;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165215;
    public static final int abc_ic_search_api_material = 2131165216;
    public static final int abc_ic_star_black_16dp = 2131165217;
    public static final int abc_ic_star_black_36dp = 2131165218;
    public static final int abc_ic_star_black_48dp = 2131165219;
    public static final int abc_ic_star_half_black_16dp = 2131165220;
    public static final int abc_ic_star_half_black_36dp = 2131165221;
    public static final int abc_ic_star_half_black_48dp = 2131165222;
    public static final int abc_ic_voice_search_api_material = 2131165223;
    /**
     * Because "dark" sorts before "light", each holo or mtrl _dark field here and further down
     * sits one below its _light twin, as in 2131165224 and 2131165225 for this pair.
     */
    public static final int abc_item_background_holo_dark = 2131165224;
    public static final int abc_item_background_holo_light = 2131165225;
    public static final int abc_list_divider_material = 2131165226;
    public static final int abc_list_divider_mtrl_alpha = 2131165227;
    public static final int abc_list_focused_holo = 2131165228;
    public static final int abc_list_longpressed_holo = 2131165229;
    public static final int abc_list_pressed_holo_dark = 2131165230;
    public static final int abc_list_pressed_holo_light = 2131165231;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165232;
    public static final int abc_list_selector_background_transition_holo_light = 2131165233;
    public static final int abc_list_selector_disabled_holo_dark = 2131165234;
    public static final int abc_list_selector_disabled_holo_light = 2131165235;
    public static final int abc_list_selector_holo_dark = 2131165236;
    public static final int abc_list_selector_holo_light = 2131165237;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;
    public static final int abc_popup_background_mtrl_mult = 2131165239;
    public static final int abc_ratingbar_indicator_material = 2131165240;
    public static final int abc_ratingbar_material = 2131165241;
    public static final int abc_ratingbar_small_material = 2131165242;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165247;
    public static final int abc_seekbar_thumb_material = 2131165248;
    public static final int abc_seekbar_tick_mark_material = 2131165249;
    public static final int abc_seekbar_track_material = 2131165250;
    public static final int abc_spinner_mtrl_am_alpha = 2131165251;
    public static final int abc_spinner_textfield_background_material = 2131165252;
    public static final int abc_switch_thumb_material = 2131165253;
    public static final int abc_switch_track_mtrl_alpha = 2131165254;
    public static final int abc_tab_indicator_material = 2131165255;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165256;
    public static final int abc_text_cursor_material = 2131165257;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165258;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165259;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165260;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165261;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165262;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165263;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165264;
    public static final int abc_textfield_default_mtrl_alpha = 2131165265;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165266;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165267;
    public static final int abc_textfield_search_material = 2131165268;
    /**
     * Last field of the abc_ run: 85 fields precede it, giving 2131165184 + 85 = 2131165269, and
     * alt continues at the next number.
     */
    public static final int abc_vector_test = 2131165269;
    public static final int alt = 2131165270;
    /**
     * Where both halves of an _0/_1 pair exist, as with arm_0 and arm_1 below, sorting puts them
     * side by side, so in every such pair in this class the _1 value is the _0 value plus one.
     * That follows only from the ordering: a new name such as arm_0_x would sort between the two
     * and push arm_1 up, so code that derives one id by adding one to the other would then pick
     * the wrong drawable.
     */
    public static final int alt_0 = 2131165271;
    public static final int arm_0 = 2131165272;
    public static final int arm_1 = 2131165273;
    public static final int basic_selector = 2131165274;
    public static final int bevel_down = 2131165275;
    public static final int bevel_down_bright = 2131165276;
    public static final int bevel_left = 2131165277;
    public static final int bevel_left_bright = 2131165278;
    public static final int bevel_right = 2131165279;
    public static final int bevel_right_bright = 2131165280;
    public static final int bevel_up = 2131165281;
    public static final int bevel_up_bright = 2131165282;
    public static final int blank = 2131165283;
    public static final int border_left = 2131165284;
    public static final int border_left_top = 2131165285;
    public static final int bottom_row_bevel = 2131165286;
    public static final int bottom_row_bevel_bright = 2131165287;
    public static final int btn_checkbox_checked_mtrl = 2131165288;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165289;
    public static final int btn_checkbox_unchecked_mtrl = 2131165290;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165291;
    public static final int btn_radio_off_mtrl = 2131165292;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165293;
    public static final int btn_radio_on_mtrl = 2131165294;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165295;
    /**
     * c_context_blank and c_contextmenu come before cc_mute because '_' (95 in ASCII) sorts before
     * 'c' (99), so names sharing a leading letter are split by where the underscore falls.
     */
    public static final int c_context_blank = 2131165296;
    public static final int c_contextmenu = 2131165297;
    public static final int cc_mute = 2131165298;
    public static final int cc_mute_ctm = 2131165299;
    public static final int ch_bg = 2131165300;
    public static final int checkboard = 2131165301;
    public static final int circular_menu_button = 2131165302;
    public static final int cl_button = 2131165303;
    public static final int cl_drawbar = 2131165304;
    public static final int cl_drumpad = 2131165305;
    public static final int cl_encoder = 2131165306;
    public static final int cl_fader = 2131165307;
    public static final int cl_jogwheel = 2131165308;
    public static final int cl_lcd = 2131165309;
    public static final int cl_led = 2131165310;
    public static final int cl_meter = 2131165311;
    public static final int cl_navigation = 2131165312;
    public static final int cl_pitchwheel = 2131165313;
    public static final int cl_scrubwheel = 2131165314;
    public static final int cl_small_fader = 2131165315;
    public static final int cl_transport_button = 2131165316;
    public static final int cl_xypad = 2131165317;
    public static final int csf_alt = 2131165318;
    public static final int csf_alt_0 = 2131165319;
    public static final int csf_bank_down = 2131165320;
    public static final int csf_bank_up = 2131165321;
    public static final int csf_contextmenu = 2131165322;
    public static final int csf_contextmenu_left = 2131165323;
    public static final int csf_contextmenu_left_bright = 2131165324;
    public static final int csf_fd = 2131165325;
    public static final int csf_ff_0 = 2131165326;
    public static final int csf_fu = 2131165327;
    public static final int csf_mst_ff_0 = 2131165328;
    public static final int csf_mst_pause = 2131165329;
    public static final int csf_mst_play = 2131165330;
    public static final int csf_mst_record_0 = 2131165331;
    public static final int csf_mst_rw_0 = 2131165332;
    public static final int csf_page_down = 2131165333;
    public static final int csf_page_up = 2131165334;
    public static final int csf_pause = 2131165335;
    public static final int csf_play = 2131165336;
    public static final int csf_record_0 = 2131165337;
    public static final int csf_record_1 = 2131165338;
    public static final int csf_rw_0 = 2131165339;
    public static final int csf_shift = 2131165340;
    public static final int csf_shift_0 = 2131165341;
    /**
     * All csf_ names end before the csfp_ run because '_' (95) sorts before 'p' (112), so
     * csfp_bank_down (2131165342) lies 22 values above csf_bank_down (2131165320) despite the
     * similar name.
     */
    public static final int csfp_bank_down = 2131165342;
    public static final int csfp_bank_up = 2131165343;
    public static final int csfp_page_down = 2131165344;
    public static final int csfp_page_up = 2131165345;
    public static final int dark_circle = 2131165346;
    public static final int darker_circle = 2131165347;
    public static final int dashed_top = 2131165348;
    public static final int dialog_insets = 2131165349;
    public static final int drehregler_schatten = 2131165350;
    public static final int edit_0 = 2131165351;
    public static final int edit_1 = 2131165352;
    public static final int edit_switch = 2131165353;
    public static final int editbox_background = 2131165354;
    public static final int editbox_bg_narrow = 2131165355;
    public static final int edittext_background = 2131165356;
    public static final int eq_0 = 2131165357;
    public static final int eq_1 = 2131165358;
    public static final int extra_circle = 2131165359;
    /**
     * f1 through f8 take eight consecutive values, 2131165360 to 2131165367, so within this run
     * the field fN equals 2131165359 + N; f5, for example, is 2131165359 + 5 = 2131165364.
     */
    public static final int f1 = 2131165360;
    public static final int f2 = 2131165361;
    public static final int f3 = 2131165362;
    public static final int f4 = 2131165363;
    public static final int f5 = 2131165364;
    public static final int f6 = 2131165365;
    public static final int f7 = 2131165366;
    public static final int f8 = 2131165367;
    public static final int floating_bg = 2131165368;
    public static final int gamepad = 2131165369;
    public static final int gun_metal = 2131165370;
    public static final int ic_arrow_down_24dp = 2131165371;
    public static final int ic_baseline_add_to_drive_24 = 2131165372;
    public static final int ic_baseline_arrow_drop_down_24 = 2131165373;
    public static final int ic_baseline_arrow_drop_up_24 = 2131165374;
    public static final int ic_baseline_arrow_left_24 = 2131165375;
    public static final int ic_baseline_arrow_right_24 = 2131165376;
    public static final int ic_baseline_ballot_24 = 2131165377;
    public static final int ic_baseline_build_24 = 2131165378;
    public static final int ic_baseline_code_24 = 2131165379;
    public static final int ic_baseline_delete_24 = 2131165380;
    public static final int ic_baseline_fast_forward_24 = 2131165381;
    public static final int ic_baseline_info_24 = 2131165382;
    public static final int ic_baseline_list_alt_24 = 2131165383;
    public static final int ic_baseline_settings_24 = 2131165384;
    public static final int ic_baseline_space_bar_24 = 2131165385;
    public static final int ic_baseline_sync_alt_24 = 2131165386;
    public static final int ic_baseline_text_fields_24 = 2131165387;
    public static final int ic_baseline_tune_24 = 2131165388;
    public static final int ic_baseline_undo_24 = 2131165389;
    public static final int ic_crosshairs = 2131165390;
    public static final int ic_developer_mode_black_24dp = 2131165391;
    /**
     * Last field that fits the base-plus-position rule unchanged: 208 fields precede it, and
     * 2131165184 + 208 = 2131165392.
     */
    public static final int ic_din_5 = 2131165392;
    /**
     * Value jumps by two from ic_din_5, and no field in this class holds 2131165393; from here up
     * to overlay_switch_right each value is 2131165184 plus the count of earlier fields plus one,
     * so this field, with 209 earlier fields, is 2131165184 + 209 + 1 = 2131165394.
     */
    public static final int ic_encoder_tdaw_menuicon = 2131165394;
    public static final int ic_gps_not_fixed_black_24dp = 2131165395;
    public static final int ic_info_outline_black_24dp = 2131165396;
    public static final int ic_keyboard = 2131165397;
    public static final int ic_launcher_foreground = 2131165398;
    public static final int ic_menu_black_24dp = 2131165399;
    public static final int ic_no_audio_opt = 2131165400;
    public static final int ic_open_in_browser_black_24dp = 2131165401;
    public static final int ic_piano = 2131165402;
    public static final int ic_play_pause = 2131165403;
    public static final int ic_poll_black_24dp = 2131165404;
    public static final int ic_power_settings_new_black_24dp = 2131165405;
    public static final int ic_sawblade = 2131165406;
    public static final int ic_sd_card_black_24dp = 2131165407;
    public static final int ic_settings_black_24dp = 2131165408;
    public static final int ic_settings_input_svideo_black_24dp = 2131165409;
    public static final int ic_share_black_24dp = 2131165410;
    public static final int ic_straighten_black_24dp = 2131165411;
    public static final int ic_time = 2131165412;
    public static final int ic_timer_black_24dp = 2131165413;
    public static final int ic_tune_black_24dp = 2131165414;
    public static final int ic_voicemail_black_24dp = 2131165415;
    public static final int ic_workshop = 2131165416;
    public static final int ic_xy = 2131165417;
    /**
     * icon sorts after ic_xy because '_' (95) comes before 'o' (111), which places it after the
     * whole ic_ run rather than among the ic_ names.
     */
    public static final int icon = 2131165418;
    public static final int instr_0 = 2131165419;
    public static final int instr_1 = 2131165420;
    public static final int latch_0 = 2131165421;
    public static final int latch_1 = 2131165422;
    public static final int layout_border_bold = 2131165423;
    public static final int layout_border_bright = 2131165424;
    public static final int layout_border_bright_filled = 2131165425;
    public static final int layout_border_bright_wf = 2131165426;
    public static final int layout_border_pressed = 2131165427;
    public static final int ledpanel_bg = 2131165428;
    public static final int light = 2131165429;
    public static final int light_bright = 2131165430;
    public static final int light_dim = 2131165431;
    public static final int list_activated_background = 2131165432;
    public static final int list_selected = 2131165433;
    public static final int list_unselected = 2131165434;
    public static final int lock = 2131165435;
    public static final int loop_0 = 2131165436;
    public static final int loop_1 = 2131165437;
    public static final int m_back_to = 2131165438;
    public static final int m_contextmenu = 2131165439;
    public static final int m_contextmenu_land = 2131165440;
    public static final int m_down = 2131165441;
    public static final int m_down_single_0 = 2131165442;
    public static final int m_down_single_1 = 2131165443;
    public static final int m_save = 2131165444;
    public static final int m_up = 2131165445;
    public static final int m_up_single_0 = 2131165446;
    public static final int m_up_single_1 = 2131165447;
    /**
     * main_ names follow the m_ run because '_' sorts before 'a'; m_up_single_1 is 2131165447 and
     * main_channel_down 2131165448.
     */
    public static final int main_channel_down = 2131165448;
    public static final int main_channel_select = 2131165449;
    public static final int main_channel_up = 2131165450;
    public static final int main_doublechannel = 2131165451;
    public static final int main_effect = 2131165452;
    public static final int main_menu = 2131165453;
    public static final int main_rec_control = 2131165454;
    public static final int menue_keyboard = 2131165455;
    public static final int menue_main = 2131165456;
    public static final int menue_mixer = 2131165457;
    public static final int menue_settings = 2131165458;
    public static final int menue_time = 2131165459;
    public static final int menue_transport = 2131165460;
    public static final int menue_xy = 2131165461;
    public static final int midi = 2131165462;
    public static final int midislots_background = 2131165463;
    public static final int mix_0 = 2131165464;
    public static final int mm_save = 2131165465;
    public static final int mute_0 = 2131165466;
    public static final int mute_1 = 2131165467;
    public static final int notification_action_background = 2131165468;
    public static final int notification_bg = 2131165469;
    public static final int notification_bg_low = 2131165470;
    public static final int notification_bg_low_normal = 2131165471;
    public static final int notification_bg_low_pressed = 2131165472;
    public static final int notification_bg_normal = 2131165473;
    public static final int notification_bg_normal_pressed = 2131165474;
    public static final int notification_icon_background = 2131165475;
    public static final int notification_template_icon_bg = 2131165476;
    public static final int notification_template_icon_low_bg = 2131165477;
    public static final int notification_tile_bg = 2131165478;
    /**
     * notify_panel_notification_icon_bg closes the notification_ run because "notifi" sorts before
     * "notify" ('i' before 'y').
     */
    public static final int notify_panel_notification_icon_bg = 2131165479;
    public static final int off_0 = 2131165480;
    public static final int oldcheckbox = 2131165481;
    public static final int oldradiobutton = 2131165482;
    public static final int overlay_switch_left = 2131165483;
    /**
     * Last numbered field before the aliases: 299 fields precede it, plus one for the skipped
     * number, giving 2131165184 + 299 + 1 = 2131165484.
     */
    public static final int overlay_switch_right = 2131165484;
    /** The monitor overlay's source toggles show the overlay switch: right is on, left is off. */
    public static final int toggleOn = overlay_switch_right;
    /**
     * Like toggleOn, takes no new number and equals overlay_switch_left, 2131165483. Code that
     * maps an id back to a field name finds two names for each of these values, and a switch that
     * lists both toggleOff and overlay_switch_left as cases does not compile, since Java rejects
     * duplicate case labels. The two aliases also stand outside the alphabetical order of the
     * other fields.
     */
    public static final int toggleOff = overlay_switch_left;
    /**
     * Numbering resumes at overlay_switch_right + 1 = 2131165485. The aliases add fields without
     * using numbers, so from here a value is 2131165184 plus the count of earlier fields, plus one
     * for the skipped number, minus two for the aliases; this field has 302 earlier fields:
     * 2131165184 + 302 + 1 - 2 = 2131165485.
     */
    public static final int padeditor_inner = 2131165485;
    public static final int pan_0 = 2131165486;
    public static final int pan_1 = 2131165487;
    public static final int pause = 2131165488;
    /**
     * The pl_ names sit between pause and play: "pa" sorts before "pl", and "pl_" sorts before
     * "pla" because '_' (95) is below 'a' (97).
     */
    public static final int pl_chs = 2131165489;
    public static final int pl_d5 = 2131165490;
    public static final int pl_daw = 2131165491;
    public static final int pl_dawm = 2131165492;
    public static final int pl_dbs = 2131165493;
    public static final int pl_intro = 2131165494;
    public static final int pl_kbc = 2131165495;
    public static final int pl_ldt = 2131165496;
    public static final int pl_mcud = 2131165497;
    public static final int pl_nrpn = 2131165498;
    public static final int pl_pots = 2131165499;
    public static final int pl_qxy = 2131165500;
    public static final int pl_rmx = 2131165501;
    public static final int pl_tmc = 2131165502;
    public static final int play = 2131165503;
    public static final int plugin_0 = 2131165504;
    public static final int plugin_1 = 2131165505;
    public static final int preference_list_divider_material = 2131165506;
    public static final int read_0 = 2131165507;
    public static final int read_1 = 2131165508;
    /**
     * Digits sort before letters, so record_0 and record_1 (2131165509, 2131165510) come before
     * record_red and record_white and stay adjacent.
     */
    public static final int record_0 = 2131165509;
    public static final int record_1 = 2131165510;
    public static final int record_red = 2131165511;
    public static final int record_white = 2131165512;
    public static final int refresh = 2131165513;
    public static final int resize = 2131165514;
    public static final int resize_bright = 2131165515;
    public static final int send_0 = 2131165516;
    public static final int send_1 = 2131165517;
    public static final int shift = 2131165518;
    public static final int shift_0 = 2131165519;
    public static final int shift_1 = 2131165520;
    public static final int solid_bg = 2131165521;
    public static final int solo_0 = 2131165522;
    public static final int solo_1 = 2131165523;
    public static final int special_corner = 2131165524;
    public static final int special_corner_1 = 2131165525;
    public static final int special_corner_phs = 2131165526;
    public static final int special_corner_phs_bright = 2131165527;
    public static final int splash_grad = 2131165528;
    public static final int splash_texture = 2131165529;
    public static final int spx_down_left = 2131165530;
    public static final int spx_down_right = 2131165531;
    public static final int spx_left = 2131165532;
    public static final int spx_right = 2131165533;
    public static final int spx_up_left = 2131165534;
    public static final int spx_up_right = 2131165535;
    public static final int sunrise = 2131165536;
    public static final int sunrise_bw = 2131165537;
    /**
     * t_ names come before tab_bg and the other t-words since '_' (95) sorts before 'a' (97); the
     * t_ run spans 2131165538 to 2131165564, 27 consecutive values.
     */
    public static final int t_back_to = 2131165538;
    public static final int t_contextmenu = 2131165539;
    public static final int t_contextmenu_bright = 2131165540;
    public static final int t_edit = 2131165541;
    public static final int t_ff_0 = 2131165542;
    public static final int t_ff_1 = 2131165543;
    public static final int t_in = 2131165544;
    public static final int t_loc_l = 2131165545;
    public static final int t_loc_r = 2131165546;
    public static final int t_loop_0 = 2131165547;
    public static final int t_marker_fw = 2131165548;
    public static final int t_marker_rw = 2131165549;
    public static final int t_out = 2131165550;
    public static final int t_pause = 2131165551;
    public static final int t_play = 2131165552;
    public static final int t_rec_0 = 2131165553;
    public static final int t_rec_1 = 2131165554;
    public static final int t_rw_0 = 2131165555;
    public static final int t_rw_1 = 2131165556;
    public static final int t_save = 2131165557;
    public static final int t_scrub_0 = 2131165558;
    public static final int t_scrub_1 = 2131165559;
    public static final int t_send_0 = 2131165560;
    /**
     * t_set_marker follows t_send_0 because "sen" sorts before "set", which is why t_send_0 is
     * 2131165560 and t_set_marker 2131165561.
     */
    public static final int t_set_marker = 2131165561;
    public static final int t_shift = 2131165562;
    public static final int t_stop = 2131165563;
    public static final int t_window = 2131165564;
    public static final int tab_bg = 2131165565;
    public static final int tab_bg_sel = 2131165566;
    public static final int tooltip_frame_dark = 2131165567;
    public static final int tooltip_frame_light = 2131165568;
    public static final int top_row_bevel = 2131165569;
    public static final int top_row_bevel_bright = 2131165570;
    public static final int touch_0 = 2131165571;
    public static final int touch_1 = 2131165572;
    /**
     * tp_bar_bg follows the touch_ pair because "to" sorts before "tp"; touch_1 is 2131165572 and
     * tp_bar_bg 2131165573.
     */
    public static final int tp_bar_bg = 2131165573;
    public static final int tp_prgchbg = 2131165574;
    public static final int track_0 = 2131165575;
    public static final int track_1 = 2131165576;
    public static final int unlock = 2131165577;
    public static final int wireframe = 2131165578;
    public static final int write_0 = 2131165579;
    public static final int write_1 = 2131165580;
    /**
     * In the wtp_ run each _mmc field sits directly after its shorter name by the prefix rule, as
     * with wtp_ff at 2131165583 and wtp_ff_mmc at 2131165584.
     */
    public static final int wtp_close = 2131165581;
    public static final int wtp_daw = 2131165582;
    public static final int wtp_ff = 2131165583;
    public static final int wtp_ff_mmc = 2131165584;
    public static final int wtp_midi = 2131165585;
    public static final int wtp_pause = 2131165586;
    public static final int wtp_pause_mmc = 2131165587;
    public static final int wtp_play = 2131165588;
    public static final int wtp_play_mmc = 2131165589;
    public static final int wtp_rec = 2131165590;
    public static final int wtp_rec_mmc = 2131165591;
    public static final int wtp_rew = 2131165592;
    public static final int wtp_rew_mmc = 2131165593;
    /**
     * Highest value: 411 fields precede this one, so 2131165184 + 411 + 1 - 2 = 2131165594. The
     * class therefore has 412 fields and 410 distinct values: 2131165184 to 2131165594 covers 411
     * numbers, minus the skipped one, with two aliases repeating existing values.
     */
    public static final int wtp_xml = 2131165594;
}
