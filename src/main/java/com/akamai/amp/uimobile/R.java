package com.akamai.amp.uimobile;

public final class R {
    private R() {}

    public static final class array {
        public static final int default_colors = 2130771968;

        private array() {}
    }

    public static final class attr {
        public static final int cal_choices = 2130837504;
        public static final int cal_itemLayout = 2130837505;
        public static final int cal_numColumns = 2130837506;

        private attr() {}
    }

    public static final class color {
        public static final int androidsdk_clip_title_bg_color = 2130903040;
        public static final int androidsdk_clip_title_text_color = 2130903041;
        public static final int androidsdk_control_bar_background_color = 2130903042;
        public static final int androidsdk_control_bar_text_color = 2130903043;
        public static final int androidsdk_player_progress_bar_color = 2130903044;
        public static final int androidsdk_player_progress_light_gray_header_color = 2130903045;
        public static final int androidsdk_preferences_category_title = 2130903046;
        public static final int androidsdk_preferences_font_sizer_bg_color = 2130903047;
        public static final int androidsdk_preferences_font_sizer_progress_color = 2130903048;
        public static final int androidsdk_preferences_font_sizer_text_color = 2130903049;
        public static final int androidsdk_preferences_list_text_color = 2130903050;
        public static final int androidsdk_preferences_list_text_color_desc = 2130903051;
        public static final int androidsdk_preferences_text_color = 2130903052;
        public static final int androidsdk_seekbar_color = 2130903053;
        public static final int androidsdk_text_style__outline_color = 2130903054;
        public static final int androidsdk_text_style_shadow_color = 2130903055;

        private color() {}
    }

    public static final class dimen {
        public static final int androidsdk_cc_popup_marginBottom = 2130968578;
        public static final int androidsdk_cc_popup_marginRight = 2130968579;
        public static final int androidsdk_control_bar_height = 2130968580;
        public static final int androidsdk_preferences_title_size = 2130968581;
        public static final int androidsdk_preferences_title_smaller_size = 2130968582;
        public static final int androidsdk_preview_background_height = 2130968583;
        public static final int androidsdk_preview_height = 2130968584;
        public static final int androidsdk_sharepopup_marginBottom = 2130968585;
        public static final int androidsdk_sharepopup_marginRight = 2130968586;
        public static final int color_swatch_large = 2130968587;
        public static final int color_swatch_margins_large = 2130968588;
        public static final int color_swatch_margins_small = 2130968589;
        public static final int color_swatch_small = 2130968590;

        private dimen() {}
    }

    public static final class drawable {
        public static final int androidsdk_btn_mode_switch_knob_normal = 2131034112;
        public static final int androidsdk_btn_mode_switch_knob_pressed = 2131034113;
        public static final int androidsdk_btn_toggle_bg = 2131034114;
        public static final int androidsdk_btn_toggle_off = 2131034115;
        public static final int androidsdk_btn_toggle_on = 2131034116;
        public static final int androidsdk_button_normal_state = 2131034117;
        public static final int androidsdk_button_pressed_state = 2131034118;
        public static final int androidsdk_fullscreen_btn = 2131034119;
        public static final int androidsdk_non_fullscreen_btn = 2131034120;
        public static final int androidsdk_playpausectrl_pause = 2131034121;
        public static final int androidsdk_playpausectrl_play = 2131034122;
        public static final int androidsdk_preference_color_normal = 2131034123;
        public static final int androidsdk_preference_color_pressed = 2131034124;
        public static final int androidsdk_preferences_logo = 2131034125;
        public static final int androidsdk_preview_bg = 2131034126;
        public static final int androidsdk_roundedbg = 2131034127;
        public static final int androidsdk_seekbar = 2131034128;
        public static final int androidsdk_seekbarthumb = 2131034129;
        public static final int androidsdk_settings = 2131034130;
        public static final int checkbox_selected = 2131034131;
        public static final int color_picker_image_item_style = 2131034132;
        public static final int color_picker_swatch = 2131034133;
        public static final int ic_colorpicker_swatch_selected = 2131034134;
        public static final int ic_launcher = 2131034135;
        public static final int preset_item_item_dark_backgournd1 = 2131034137;
        public static final int preset_item_item_dark_backgournd2 = 2131034138;
        public static final int preset_item_transparent1 = 2131034139;
        public static final int preset_item_transparent2 = 2131034140;
        public static final int preset_item_transparent3 = 2131034141;
        public static final int scrubber_control = 2131034142;
        public static final int scrubber_control_normal_holo = 2131034143;
        public static final int scrubber_control_pressed_holo = 2131034144;
        public static final int scrubber_progress = 2131034145;
        public static final int text_style_bevel = 2131034146;
        public static final int text_style_drop_shadow = 2131034147;
        public static final int text_style_emboss = 2131034148;
        public static final int text_style_normal = 2131034149;
        public static final int text_style_outline = 2131034150;

        private drawable() {}
    }

    public static final class id {
        public static final int androidSdkCCAction = 2131099649;
        public static final int androidsdk_fullscreenCtrl = 2131099650;
        public static final int androidsdk_playPauseCtrl = 2131099651;
        public static final int androidsdk_seekToLiveAction = 2131099652;
        public static final int androidsdk_seekbarCtrl = 2131099653;
        public static final int androidsdk_seekbarTextCtrl = 2131099654;
        public static final int androidsdk_settings = 2131099655;
        public static final int ccSettingsButton = 2131099658;
        public static final int ccSettingsText = 2131099659;
        public static final int ccToggleButton = 2131099660;
        public static final int color_picker_checked_item = 2131099661;
        public static final int color_picker_swatch = 2131099662;
        public static final int logo = 2131099663;
        public static final int max_value = 2131099664;
        public static final int min_value = 2131099665;
        public static final int preference_preview_color_panel = 2131099669;
        public static final int preview_background_frame = 2131099670;
        public static final int preview_item = 2131099671;
        public static final int preview_window_frame = 2131099672;
        public static final int seek_bar = 2131099674;
        public static final int selected_color_view = 2131099675;

        private id() {}
    }

    public static final class layout {
        public static final int androidsdk_mediaplayercontroller = 2131165185;
        public static final int androidsdk_player_captioning_popup = 2131165186;
        public static final int animation_mode_settings = 2131165187;
        public static final int background_color_settings = 2131165188;
        public static final int color_picker_item_model = 2131165189;
        public static final int color_preference_view = 2131165190;
        public static final int color_settings = 2131165191;
        public static final int font_settings = 2131165192;
        public static final int font_size_settings = 2131165193;
        public static final int font_sizer_control = 2131165194;
        public static final int font_type_settings = 2131165195;
        public static final int preference_category_layout = 2131165196;
        public static final int preference_category_smaller_title_layout = 2131165197;
        public static final int preference_checkbox_style1_layout = 2131165198;
        public static final int preference_checkbox_style2_layout = 2131165199;
        public static final int preference_checkbox_style3_layout = 2131165200;
        public static final int preference_checkbox_style4_layout = 2131165201;
        public static final int preference_checkbox_style5_layout = 2131165202;
        public static final int preference_preview_layout = 2131165203;
        public static final int preferences_layout = 2131165204;
        public static final int preset_settings = 2131165205;
        public static final int screen_position_settings = 2131165206;
        public static final int seek_bar_preference = 2131165207;
        public static final int settings = 2131165208;
        public static final int text_color_settings = 2131165209;
        public static final int text_style_settings = 2131165210;
        public static final int window_color_settings = 2131165211;

        private layout() {}
    }

    public static final class string {
        public static final int action_settings = 2131361792;
        public static final int androidsdk_captioning_preview_text = 2131361793;
        public static final int app_name = 2131361794;
        public static final int none = 2131361797;
        public static final int opaque = 2131361798;
        public static final int player_captioning_setings_title = 2131361799;
        public static final int player_captioning_settings_settings = 2131361800;
        public static final int player_controls_captions = 2131361801;
        public static final int player_controls_play = 2131361802;
        public static final int player_controls_replay = 2131361803;
        public static final int player_controls_share = 2131361804;
        public static final int player_controls_time_position = 2131361805;
        public static final int player_error_popup_close = 2131361806;
        public static final int player_error_popup_message = 2131361807;
        public static final int player_error_popup_title = 2131361808;
        public static final int player_settings_color_background_category_title = 2131361809;
        public static final int player_settings_color_background_title = 2131361810;
        public static final int player_settings_color_category_title = 2131361811;
        public static final int player_settings_color_font_title = 2131361812;
        public static final int player_settings_color_text_category_title = 2131361813;
        public static final int player_settings_color_window_category_title = 2131361814;
        public static final int player_settings_color_window_title = 2131361815;
        public static final int player_settings_font_choice_title = 2131361816;
        public static final int player_settings_font_sizer_a = 2131361817;
        public static final int player_settings_font_styles_aa = 2131361818;
        public static final int player_settings_main_category_color = 2131361819;
        public static final int player_settings_main_category_presets = 2131361820;
        public static final int player_settings_main_category_text = 2131361821;
        public static final int player_settings_main_title = 2131361822;
        public static final int player_settings_position_style_bottom = 2131361823;
        public static final int player_settings_position_style_left = 2131361824;
        public static final int player_settings_position_style_right = 2131361825;
        public static final int player_settings_position_style_top = 2131361826;
        public static final int player_settings_preset_styles_category_name = 2131361827;
        public static final int player_settings_screen_position_title = 2131361828;
        public static final int player_settings_scrolling_title = 2131361829;
        public static final int player_settings_style_title = 2131361830;
        public static final int player_settings_text_category_title = 2131361831;
        public static final int player_settings_text_font_size_category_title = 2131361832;
        public static final int player_settings_text_font_type_category_title = 2131361833;
        public static final int player_settings_text_scrolling_category_title = 2131361834;
        public static final int player_settings_text_style_category_title = 2131361835;
        public static final int player_settings_text_text_positions_category_title = 2131361836;
        public static final int player_settings_title_font_size = 2131361837;
        public static final int scrolling_paint_on = 2131361838;
        public static final int scrolling_paint_on_desc = 2131361839;
        public static final int scrolling_pop_on = 2131361840;
        public static final int scrolling_pop_on_desc = 2131361841;
        public static final int scrolling_roll_up = 2131361842;
        public static final int scrolling_roll_up_desc = 2131361843;
        public static final int semi_tranparent = 2131361844;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
        public static final int PlayerTheme = 2131427330;
        public static final int PlayerTheme_NoTitle = 2131427331;
        public static final int PlayerTheme_Preferences = 2131427332;

        private style() {}
    }

    public static final class styleable {
        public static final int[] BaseColorPickerPreferenceActivity = {R.attr.cal_choices, R.attr.cal_itemLayout, R.attr.cal_numColumns};
        public static final int BaseColorPickerPreferenceActivity_cal_choices = 0;
        public static final int BaseColorPickerPreferenceActivity_cal_itemLayout = 1;
        public static final int BaseColorPickerPreferenceActivity_cal_numColumns = 2;

        private styleable() {}
    }
}
