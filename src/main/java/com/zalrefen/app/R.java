package com.zalrefen.app;

/** Resource ids. */
public final class R {
  private R() {}
  public static final class color {
    public static int ic_bg_emerald = 2131099737;
    public static int ic_bg_gold = 2131099738;
    public static int ic_bg_midnight = 2131099739;
    public static int ic_bg_rose = 2131099740;
    public static int ic_bg_sky = 2131099741;
    public static int ic_bg_violet = 2131099742;
    public static int ic_bg_x = 2131099743;
    public static int ic_launcher_background = 2131099744;

    private color() {}
  }
  public static final class drawable {
    public static int aurora_orb = 2131230800;
    public static int aurora_orb_core = 2131230801;
    public static int aurora_orb_rim = 2131230802;
    public static int ic_aurora_tile = 2131230855;
    public static int ic_call_answer = 2131230856;
    public static int ic_call_decline = 2131230860;
    public static int ic_launcher_background = 2131230862;
    public static int ic_launcher_foreground = 2131230863;
    public static int ic_stat_zalrefen = 2131230868;
    public static int notif_glass = 2131230870;
    public static int splash = 2131230884;

    private drawable() {}
  }
  public static final class id {
    public static int n_body = 2131296407;
    public static int n_label = 2131296408;
    public static int n_title = 2131296409;

    private id() {}
  }
  public static final class layout {
    public static int activity_main = 2131492892;
    public static int notif_glass = 2131492908;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_emerald = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_foreground_emerald = 2131558403;
    public static int ic_launcher_foreground_gaurora = 2131558404;
    public static int ic_launcher_foreground_gink = 2131558405;
    public static int ic_launcher_foreground_gmint = 2131558406;
    public static int ic_launcher_foreground_gocean = 2131558407;
    public static int ic_launcher_foreground_gold = 2131558408;
    public static int ic_launcher_foreground_grose = 2131558409;
    public static int ic_launcher_foreground_gsunset = 2131558410;
    public static int ic_launcher_foreground_midnight = 2131558411;
    public static int ic_launcher_foreground_rose = 2131558412;
    public static int ic_launcher_foreground_sky = 2131558413;
    public static int ic_launcher_foreground_violet = 2131558414;
    public static int ic_launcher_foreground_xblue = 2131558415;
    public static int ic_launcher_foreground_xcyan = 2131558416;
    public static int ic_launcher_foreground_xgold = 2131558417;
    public static int ic_launcher_foreground_xgreen = 2131558418;
    public static int ic_launcher_foreground_xpink = 2131558419;
    public static int ic_launcher_foreground_xred = 2131558420;
    public static int ic_launcher_foreground_xsilver = 2131558421;
    public static int ic_launcher_foreground_xviolet = 2131558422;
    public static int ic_launcher_gaurora = 2131558423;
    public static int ic_launcher_gink = 2131558424;
    public static int ic_launcher_gmint = 2131558425;
    public static int ic_launcher_gocean = 2131558426;
    public static int ic_launcher_gold = 2131558427;
    public static int ic_launcher_grose = 2131558428;
    public static int ic_launcher_gsunset = 2131558429;
    public static int ic_launcher_midnight = 2131558430;
    public static int ic_launcher_rose = 2131558431;
    public static int ic_launcher_round = 2131558432;
    public static int ic_launcher_sky = 2131558433;
    public static int ic_launcher_violet = 2131558434;
    public static int ic_launcher_xblue = 2131558435;
    public static int ic_launcher_xcyan = 2131558436;
    public static int ic_launcher_xgold = 2131558437;
    public static int ic_launcher_xgreen = 2131558438;
    public static int ic_launcher_xpink = 2131558439;
    public static int ic_launcher_xred = 2131558440;
    public static int ic_launcher_xsilver = 2131558441;
    public static int ic_launcher_xviolet = 2131558442;

    private mipmap() {}
  }
  public static final class raw {
    public static int aurora_chime = 2131623936;

    private raw() {}
  }
  public static final class string {
    public static int app_name = 2131689502;
    public static int aurora_a11y_description = 2131689503;
    public static int aurora_shortcut_long = 2131689504;
    public static int aurora_shortcut_short = 2131689505;
    public static int custom_url_scheme = 2131689556;
    public static int gcm_defaultSenderId = 2131689569;
    public static int google_api_key = 2131689573;
    public static int google_app_id = 2131689574;
    public static int google_crash_reporting_api_key = 2131689575;
    public static int google_storage_bucket = 2131689576;
    public static int package_name = 2131689583;
    public static int project_id = 2131689584;
    public static int title_activity_main = 2131689587;

    private string() {}
  }
  public static final class style {
    public static int AppTheme = 2131755013;
    public static int AppTheme_Assistant = 2131755014;
    public static int AppTheme_NoActionBar = 2131755015;
    public static int AppTheme_NoActionBarLaunch = 2131755016;
    public static int Theme_AuroraOverlay = 2131755296;

    private style() {}
  }
  public static final class xml {
    public static int aurora_accessibility = 2131886081;
    public static int aurora_voice_interaction = 2131886082;
    public static int config = 2131886083;
    public static int network_security_config = 2131886085;
    public static int share_paths = 2131886086;
    public static int shortcuts = 2131886087;

    private xml() {}
  }
}
