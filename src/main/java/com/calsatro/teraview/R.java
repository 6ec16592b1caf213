package com.calsatro.teraview;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int black_color                 = 0x7f050002;
        public static final int green_color                 = 0x7f050001;
        public static final int orange_color                 = 0x7f050003;
        public static final int transparent_color                 = 0x7f050004;
        public static final int white_color                 = 0x7f050000;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin                 = 0x7f060000;
    }

    public static final class drawable {
        public static final int app_icon                 = 0x7f020000;
        public static final int background_navy_patern                 = 0x7f020001;
        public static final int bar_info_button                 = 0x7f020002;
        public static final int camera_icon                 = 0x7f020003;
        public static final int change_orientation_icon                 = 0x7f020004;
        public static final int check_gray                 = 0x7f020005;
        public static final int check_green                 = 0x7f020006;
        public static final int exclamation_mark                 = 0x7f020007;
        public static final int layout_corner_round                 = 0x7f020008;
        public static final int mute_player_off                 = 0x7f020009;
        public static final int mute_player_on                 = 0x7f02000a;
        public static final int navy_patern                 = 0x7f02000b;
        public static final int no_audio_icon                 = 0x7f02000c;
        public static final int no_device_selected                 = 0x7f02000d;
        public static final int no_video_background                 = 0x7f02000e;
        public static final int seek_bar_custom                 = 0x7f02000f;
        public static final int seek_bar_thumb                 = 0x7f020010;
        public static final int seek_bar_thumb_state_default                 = 0x7f020011;
        public static final int seek_bar_thumb_state_pressed                 = 0x7f020012;
        public static final int seek_bar_thumb_state_selected                 = 0x7f020013;
        public static final int settings_icon                 = 0x7f020014;
        public static final int source_not_licensed                 = 0x7f020015;
        public static final int switch_icon                 = 0x7f020016;
        public static final int two_finger_double_tap                 = 0x7f020017;
        public static final int warning                 = 0x7f020018;
    }

    public static final class id {
        public static final int fragmentSelectedVideos          = 0x7f0a0001;
        public static final int gridviewDevices                 = 0x7f0a0000;
        public static final int activity_players_main_layout                 = 0x7f0a0002;
        public static final int activity_players_seconderay_layout                 = 0x7f0a0004;
        public static final int activity_players_players_layout                 = 0x7f0a0005;
        public static final int activity_players_flash_layout                 = 0x7f0a0006;
        public static final int activity_players_flash_layout_white                 = 0x7f0a0007;

        public static final int imageView1                 = 0x7f0a0009;
        public static final int textView1                 = 0x7f0a000a;
        public static final int fragment_players_settings_layout                 = 0x7f0a000b;
        public static final int fragment_players1_settings                 = 0x7f0a000c;
        public static final int fragment_players2_settings                 = 0x7f0a000d;
        public static final int fragment_players3_settings                 = 0x7f0a000e;
        public static final int fragment_players4_settings                 = 0x7f0a000f;

        public static final int fragment_selectdevices_reset_button                 = 0x7f0a0010;
        public static final int fragment_selectdevices_play_button                 = 0x7f0a0011;
        public static final int fragment_selected_main_videos_Layout                 = 0x7f0a0012;
        public static final int fragment_selectedVideos_Layout1                 = 0x7f0a0013;
        public static final int fragment_selectedVideos_deviceimage1                 = 0x7f0a0015;
        public static final int fragment_selectedVideos_devicename1                 = 0x7f0a0014;
        public static final int fragment_selectedVideos_Layout2                 = 0x7f0a0016;
        public static final int fragment_selectedVideos_deviceimage2                 = 0x7f0a0018;
        public static final int fragment_selectedVideos_devicename2                = 0x7f0a0017;
        public static final int fragment_selectedVideos_Layout3                = 0x7f0a0019;
        public static final int fragment_selectedVideos_deviceimage3                = 0x7f0a001b;
        public static final int fragment_selectedVideos_devicename3                = 0x7f0a001a;
        public static final int fragment_selectedVideos_Layout4                 = 0x7f0a001c;
        public static final int fragment_selectedVideos_deviceimage4                = 0x7f0a001e;
        public static final int fragment_selectedVideos_devicename4                = 0x7f0a001d;
        public static final int fragment_selected_view_used_for_aligment                 = 0x7f0a001f;
        public static final int fragment_title_bar_players_linear_layout                 = 0x7f0a0020;
        public static final int fragment_title_bar_players_settings                 = 0x7f0a0021;
        public static final int fragment_title_bar_players_snapshot                 = 0x7f0a0022;
        public static final int fragment_title_bar_players_orientation                 = 0x7f0a0023;
        public static final int fragment_title_bar_players                 = 0x7f0a0003;

        public static final int notification_message                 = 0x7f0a0024;
        public static final int notification_message_snapshot                 = 0x7f0a0025;
        public static final int notification_message_title                 = 0x7f0a0026;
        public static final int notification_message_message                 = 0x7f0a0027;
        public static final int player_settings_snapshot                 = 0x7f0a0028;
        public static final int player_settings_deviceName                 = 0x7f0a0032;
        public static final int fragment_player_settings_quality_slider                 = 0x7f0a002a;
        public static final int fragment_player_settings_switch_feed_label                 = 0x7f0a002f;
        public static final int fragment_player_settings_switch_button                 = 0x7f0a0031;
        public static final int fragment_player_settings_ipAdress                 = 0x7f0a0030;
        public static final int fragment_player_settings_mute_button                 = 0x7f0a0033;

        public static final int videoViewTutorial                 = 0x7f0a0008;

        public static final int fragment_player_settings_delay_slider                = 0x7f0a0029;
        public static final int fragment_player_settings_low_quality                = 0x7f0a002b;
        public static final int fragment_player_settings_video_quality                = 0x7f0a002c;
        public static final int fragment_player_settings_video_delay                = 0x7f0a002d;
        public static final int fragment_player_settings_low_delay                = 0x7f0a002e;

        public static final int textView2                = 0x7f0a0034;
        public static final int info_device_text_url                = 0x7f0a0035;
        public static final int textView3                    = 0x7f0a0036;
        public static final int info_device_text_ipadress                 = 0x7f0a0037;
        public static final int textView4                 = 0x7f0a0038;
        public static final int info_device_text_serialnumber                 = 0x7f0a0039;
        public static final int textView5                 = 0x7f0a003a;
        public static final int info_device_text_quickview                 = 0x7f0a003b;
        public static final int textView6                 = 0x7f0a003c;
        public static final int info_device_text_model                 = 0x7f0a003d;
        public static final int textView7                 = 0x7f0a003e;
        public static final int info_device_text_firmware                 = 0x7f0a003f;

        public static final int calsatro_device_list_item_snapshot                 = 0x7f0a0040;
        public static final int calsatro_device_list_item_name                 = 0x7f0a0041;
        public static final int calsatro_device_list_item_state                 = 0x7f0a0042;
        public static final int calsatro_device_info_button                 = 0x7f0a0043;
        public static final int calsatro_device_info_image                 = 0x7f0a0044;

        public static final int bar_info_button_tutorial                = 0x7f0a0045;
        public static final int bar_version_app                = 0x7f0a0046;
    }

    public static final class layout {
        public static final int activity_browserdevices                 = 0x7f030000;
        public static final int activity_players                 = 0x7f030001;
        public static final int activity_tutorial_video                 = 0x7f030002;
        public static final int alertview_view_snapshot_tutorial                 = 0x7f030003;
        public static final int fragment_dialog_players_settings                 = 0x7f030004;
        public static final int fragment_selected_devices                 = 0x7f030005;
        public static final int fragment_selected_devices_phone                 = 0x7f030006;
        public static final int fragment_title_bar_players                 = 0x7f030007;
        public static final int notification_message                 = 0x7f030008;
        public static final int player_settings                 = 0x7f030009;
        public static final int popup_device_info                 = 0x7f03000a;
        public static final int calsatro_devices_list_item                 = 0x7f03000b;
    }

    public static final class menu {
        public static final int menu_browser_devices                 = 0x7f090000;
    }

    public static final class raw {
        public static final int tutorial                 = 0x7f040000;
    }

    public static final class string {
        public static final int action_settings                 = 0x7f070003;
        public static final int app_name                 = 0x7f070000;
        public static final int dynamic_value                 = 0x7f070001;
        public static final int no_description                 = 0x7f070002;
    }

    public static final class style {
        public static final int AlertDialog                 = 0x7f080001;
        public static final int AppBaseTheme                 = 0x7f080000;
        public static final int AppTheme                 = 0x7f080002;
        public static final int CustomSeekBar                 = 0x7f080004;
        public static final int NoTitleBar                 = 0x7f080003;
        public static final int Theme_Transparent                 = 0x7f080005;
    }
}
