package com.lorberix.resamp;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
    public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
    public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;
    private array() {}
  }

  public static final class color {
    public static int alyn_icon_background = 2131099675;
    public static int colorAccent = 2131099721;
    public static int colorPrimary = 2131099722;
    public static int colorPrimaryDark = 2131099723;
    public static int colorTextHigh = 2131099724;
    public static int ic_launcher_background = 2131099784;
    public static int md3_navigationbar_night = 2131100555;
    public static int md3_statusbar_night = 2131100556;
    public static int md_theme_dark_background = 2131100557;
    public static int md_theme_dark_error = 2131100558;
    public static int md_theme_dark_errorContainer = 2131100559;
    public static int md_theme_dark_inverseOnSurface = 2131100560;
    public static int md_theme_dark_inversePrimary = 2131100561;
    public static int md_theme_dark_inverseSurface = 2131100562;
    public static int md_theme_dark_onBackground = 2131100563;
    public static int md_theme_dark_onError = 2131100564;
    public static int md_theme_dark_onErrorContainer = 2131100565;
    public static int md_theme_dark_onPrimary = 2131100566;
    public static int md_theme_dark_onPrimaryContainer = 2131100567;
    public static int md_theme_dark_onSecondary = 2131100568;
    public static int md_theme_dark_onSecondaryContainer = 2131100569;
    public static int md_theme_dark_onSurface = 2131100570;
    public static int md_theme_dark_onSurfaceVariant = 2131100571;
    public static int md_theme_dark_onTertiary = 2131100572;
    public static int md_theme_dark_onTertiaryContainer = 2131100573;
    public static int md_theme_dark_outline = 2131100574;
    public static int md_theme_dark_primary = 2131100575;
    public static int md_theme_dark_primaryContainer = 2131100576;
    public static int md_theme_dark_secondary = 2131100577;
    public static int md_theme_dark_secondaryContainer = 2131100578;
    public static int md_theme_dark_surface = 2131100579;
    public static int md_theme_dark_surfaceVariant = 2131100580;
    public static int md_theme_dark_tertiary = 2131100581;
    public static int md_theme_dark_tertiaryContainer = 2131100582;
    public static int resa_launch_background = 2131100649;
    private color() {}
  }

  public static final class drawable {
    public static int ic_alyn_foreground = 2131230934;
    public static int ic_launcher_foreground = 2131230948;
    public static int launch_background = 2131230958;
    public static int resa_splash_logo = 2131231033;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_alyn = 2131689472;
    public static int ic_alyn_round = 2131689473;
    public static int ic_launcher = 2131689474;
    public static int ic_launcher_round = 2131689475;
    private mipmap() {}
  }

  public static final class string {
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886137;
    public static int com_google_firebase_crashlytics_version_control_info = 2131886138;
    public static int gcm_defaultSenderId = 2131886168;
    public static int google_api_key = 2131886169;
    public static int google_app_id = 2131886170;
    public static int google_crash_reporting_api_key = 2131886171;
    public static int google_storage_bucket = 2131886172;
    public static int project_id = 2131886290;
    private string() {}
  }

  public static final class style {
    public static int AlertDialogButton = 2131951618;
    public static int AlertDialogTheme = 2131951619;
    public static int AppTheme = 2131951629;
    public static int LaunchTheme = 2131951914;
    public static int NormalTheme = 2131951941;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132082688;
    public static int game_mode_config = 2132082690;
    public static int network_security_config = 2132082696;
    private xml() {}
  }
}
