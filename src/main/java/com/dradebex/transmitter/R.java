package com.dradebex.transmitter;

/**
 * Automatically generated file. 【简体】由 Android Build 自动生成的文件，请勿手动修改。 【繁體】由 Android Build 自動生成的檔案，請勿手動修改。
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_cyan = 2130837504;

    public static int accent_green = 2130837505;

    public static int bg_dark = 2130837508;

    public static int card_dark = 2130837511;

    public static int text_primary = 2130837514;

    public static int text_secondary = 2130837515;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2130968582;

    public static int ic_launcher_background = 2130968583;

    public static int ic_launcher_foreground = 2130968584;

    public static int ic_launcher_round = 2130968585;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int action_stop = 2131296256;

    public static int app_name = 2131296258;

    public static int app_subtitle = 2131296259;

    public static int app_title = 2131296260;

    public static int bridge_invalid_port = 2131296261;

    public static int bridge_message_001 = 2131296262;

    public static int bridge_message_002 = 2131296263;

    public static int bridge_message_003 = 2131296264;

    public static int bridge_message_004 = 2131296265;

    public static int bridge_message_005 = 2131296266;

    public static int bridge_message_006 = 2131296267;

    public static int bridge_message_007 = 2131296268;

    public static int bridge_message_008 = 2131296269;

    public static int bridge_message_009 = 2131296270;

    public static int bridge_message_010 = 2131296271;

    public static int bridge_message_011 = 2131296272;

    public static int bridge_message_012 = 2131296273;

    public static int bridge_message_013 = 2131296274;

    public static int bridge_message_014 = 2131296275;

    public static int bridge_message_015 = 2131296276;

    public static int bridge_message_016 = 2131296277;

    public static int bridge_message_017 = 2131296278;

    public static int bridge_message_018 = 2131296279;

    public static int bridge_message_019 = 2131296280;

    public static int bridge_message_020 = 2131296281;

    public static int bridge_message_021 = 2131296282;

    public static int bridge_message_022 = 2131296283;

    public static int bridge_message_023 = 2131296284;

    public static int bridge_message_024 = 2131296285;

    public static int bridge_message_025 = 2131296286;

    public static int bridge_message_026 = 2131296287;

    public static int bridge_message_027 = 2131296288;

    public static int bridge_message_028 = 2131296289;

    public static int bridge_message_029 = 2131296290;

    public static int bridge_message_030 = 2131296291;

    public static int bridge_message_031 = 2131296292;

    public static int bridge_message_032 = 2131296293;

    public static int bridge_message_033 = 2131296294;

    public static int bridge_message_034 = 2131296295;

    public static int bridge_message_035 = 2131296296;

    public static int bridge_message_036 = 2131296297;

    public static int bridge_message_037 = 2131296298;

    public static int bridge_message_038 = 2131296299;

    public static int bridge_message_039 = 2131296300;

    public static int bridge_message_040 = 2131296301;

    public static int bridge_message_041 = 2131296302;

    public static int bridge_message_042 = 2131296303;

    public static int bridge_message_043 = 2131296304;

    public static int bridge_message_044 = 2131296305;

    public static int bridge_message_045 = 2131296306;

    public static int bridge_message_046 = 2131296307;

    public static int bridge_message_047 = 2131296308;

    public static int bridge_message_048 = 2131296309;

    public static int bridge_message_049 = 2131296310;

    public static int bridge_message_050 = 2131296311;

    public static int bridge_message_051 = 2131296312;

    public static int bridge_message_052 = 2131296313;

    public static int bridge_message_053 = 2131296314;

    public static int bridge_permission_granted = 2131296315;

    public static int bridge_room_conflict = 2131296316;

    public static int bridge_stun_mapped = 2131296317;

    public static int bridge_stun_unavailable = 2131296318;

    public static int btn_grant = 2131296319;

    public static int btn_rescan = 2131296320;

    public static int btn_start = 2131296321;

    public static int btn_stop = 2131296322;

    public static int channel_description = 2131296330;

    public static int channel_name = 2131296331;

    public static int discovered_node = 2131296336;

    public static int hw_connected = 2131296338;

    public static int hw_connected_legacy = 2131296339;

    public static int hw_disconnected = 2131296340;

    public static int hw_handshake_ready = 2131296341;

    public static int hw_legacy_model = 2131296342;

    public static int hw_no_permission = 2131296343;

    public static int lan_discovered_title = 2131296346;

    public static int lan_target_ip_hint = 2131296347;

    public static int lan_target_ip_label = 2131296348;

    public static int lan_target_port_label = 2131296349;

    public static int lang_auto = 2131296350;

    public static int lang_label = 2131296351;

    public static int language_current = 2131296352;

    public static int log_empty = 2131296353;

    public static int log_title = 2131296354;

    public static int mode_lan = 2131296411;

    public static int mode_p2p = 2131296412;

    public static int notification_details = 2131296415;

    public static int notification_initializing = 2131296416;

    public static int notification_not_connected = 2131296417;

    public static int notification_title = 2131296418;

    public static int p2p_room_code_hint = 2131296421;

    public static int p2p_room_code_label = 2131296422;

    public static int stat_fps = 2131296426;

    public static int stat_latency = 2131296427;

    public static int stat_throughput = 2131296428;

    public static int status_standby = 2131296430;

    public static int status_streaming = 2131296431;

    public static int tap_to_fill = 2131296434;
  }

  public static final class style {
    private style() {}

    public static int Theme_DradebexTransmitter = 2131361800;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int device_filter = 2131492866;
  }
}
