package uk.zalratro.ulla;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;

    public static int colorPrimaryDark = 2131099703;

    public static int iconBackground = 2131099779;

    public static int splashscreen_background = 2131100451;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 2131230896;

    public static int ic_launcher_background = 2131231029;

    public static int node_modules_exporouter_assets_arrow_down = 2131231099;

    public static int node_modules_exporouter_assets_error = 2131231100;

    public static int node_modules_exporouter_assets_file = 2131231101;

    public static int node_modules_exporouter_assets_forward = 2131231102;

    public static int node_modules_exporouter_assets_pkg = 2131231103;

    public static int node_modules_exporouter_assets_sitemap = 2131231104;

    public static int node_modules_exporouter_assets_unmatched = 2131231105;

    public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131231106;

    public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131231107;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231108;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231109;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231110;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231111;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231112;

    public static int rn_edit_text_material = 2131231130;

    public static int splashscreen_logo = 2131231132;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427397;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;

    public static int ic_notification = 2131689475;

    public static int ic_pause = 2131689476;

    public static int ic_play = 2131689477;

    public static int ic_stop = 2131689478;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820546;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820547;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820548;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820549;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820552;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886154;

    public static int expo_splash_screen_resize_mode = 2131886240;

    public static int expo_splash_screen_status_bar_translucent = 2131886241;

    public static int expo_system_ui_user_interface_style = 2131886242;

    public static int gcm_defaultSenderId = 2131886257;

    public static int google_api_key = 2131886261;

    public static int google_app_id = 2131886262;

    public static int google_crash_reporting_api_key = 2131886263;

    public static int google_storage_bucket = 2131886264;

    public static int project_id = 2131886381;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952187;
  }
}
