package kr.galrirel.player;

public final class R {

  private R() {
  }

  public static final class array {

    public static int function = 0x7f030001;

    public static int layout_color_code = 0x7f030002;

    private array() {
    }
  }

  public static final class color {

    public static int black = 0x7f060021;

    public static int color_surface = 0x7f060030;

    public static int darkgray = 0x7f06003c;

    public static int deepDarkGray = 0x7f06003d;

    public static int gray = 0x7f060073;

    public static int ic_launcher_background = 0x7f060076;

    public static int layout_card_color_01 = 0x7f060077;

    public static int layout_card_color_02 = 0x7f060078;

    public static int layout_card_color_04 = 0x7f060079;

    public static int layout_card_color_05 = 0x7f06007a;

    public static int lightGray = 0x7f06007b;

    public static int mainRed = 0x7f06022f;

    public static int overlay_dark_10 = 0x7f06030d;

    public static int overlay_dark_20 = 0x7f06030e;

    public static int overlay_dark_30 = 0x7f06030f;

    public static int overlay_dark_40 = 0x7f060310;

    public static int overlay_dark_50 = 0x7f060311;

    public static int overlay_dark_60 = 0x7f060312;

    public static int overlay_dark_70 = 0x7f060313;

    public static int overlay_dark_80 = 0x7f060314;

    public static int overlay_dark_90 = 0x7f060315;

    public static int purple_200 = 0x7f06031e;

    public static int purple_400 = 0x7f06031f;

    public static int purple_500 = 0x7f060320;

    public static int purple_700 = 0x7f060321;

    public static int teal_200 = 0x7f06032e;

    public static int teal_700 = 0x7f06032f;

    public static int textinputlayout_selector = 0x7f060330;

    public static int white = 0x7f060335;

    public static int whiteGray = 0x7f060336;

    private color() {
    }
  }

  public static final class drawable {

    public static int _dot_border_rect_gray = 0x7f080029;

    public static int _ripple_white_oval = 0x7f08002a;

    public static int _splash = 0x7f08002b;

    public static int _splash_window = 0x7f08002c;

    public static int baseline_more_vert_24 = 0x7f08007e;

    public static int baseline_upload_file_24 = 0x7f08007f;

    public static int clouds_sun = 0x7f080088;

    public static int hashtag = 0x7f0800f6;

    public static int ic_baseline_arrow_back_24 = 0x7f0800f8;

    public static int ic_eye_24r = 0x7f080101;

    public static int ic_launcher_background = 0x7f080103;

    public static int ic_launcher_foreground = 0x7f080104;

    public static int ic_robot = 0x7f08010c;

    public static int ic_satellite = 0x7f08010d;

    public static int ic_save_28l = 0x7f08010e;

    public static int ic_tower_cell = 0x7f080110;

    public static int ic_window_minimize_28l = 0x7f080111;

    public static int input_numeric = 0x7f080114;

    public static int lite_1 = 0x7f080115;

    public static int lite_2 = 0x7f080116;

    public static int logo_space = 0x7f080117;

    public static int splash_space = 0x7f080160;

    public static int splash_window = 0x7f080161;

    public static int weather_horizontal = 0x7f080165;

    public static int weather_title = 0x7f080166;

    public static int weather_vertical = 0x7f080167;

    private drawable() {
    }
  }

  public static final class id {

    public static int cl = 0x7f0a0079;

    public static int clCardView = 0x7f0a007a;

    public static int etAPIKey = 0x7f0a00bf;

    public static int etDeviceID = 0x7f0a00c0;

    public static int etSiteID = 0x7f0a00c1;

    public static int flScreenPreview = 0x7f0a0105;

    public static int itemLoadSiteInfo = 0x7f0a012f;

    public static int itemQuit = 0x7f0a0130;

    public static int itemRestart = 0x7f0a0131;

    public static int ivApi = 0x7f0a0133;

    public static int ivBack = 0x7f0a0134;

    public static int ivCallKeeper = 0x7f0a0135;

    public static int ivDisplayId = 0x7f0a0136;

    public static int ivGpsEnabled = 0x7f0a0137;

    public static int ivMinimize = 0x7f0a0138;

    public static int ivMore = 0x7f0a0139;

    public static int ivSiteId = 0x7f0a013a;

    public static int ivTextLogo = 0x7f0a013b;

    public static int ivType = 0x7f0a013c;

    public static int ivUpLoadLog = 0x7f0a013d;

    public static int ivWeatherLoadingBackground = 0x7f0a013e;

    public static int ivWeatherLoadingLogo = 0x7f0a013f;

    public static int llTitle = 0x7f0a014d;

    public static int playerView = 0x7f0a01bd;

    public static int rootLayout = 0x7f0a01cd;

    public static int rvLayout = 0x7f0a01d0;

    public static int tilAPIKey = 0x7f0a0232;

    public static int tilDisplayId = 0x7f0a0233;

    public static int tilSiteId = 0x7f0a0234;

    public static int tvKeyTitle = 0x7f0a0248;

    public static int tvLayoutTitle = 0x7f0a0249;

    public static int tvPosition = 0x7f0a024a;

    public static int tvScreenSize = 0x7f0a024b;

    public static int tvSize = 0x7f0a024c;

    public static int tvType = 0x7f0a024d;

    public static int tvVersion = 0x7f0a024e;

    public static int viewProgress1 = 0x7f0a0257;

    public static int viewProgress2 = 0x7f0a0258;

    public static int viewProgress3 = 0x7f0a0259;

    public static int viewProgress4 = 0x7f0a025a;

    public static int viewProgress5 = 0x7f0a025b;

    public static int viewProgress6 = 0x7f0a025c;

    public static int viewSetting = 0x7f0a025d;

    public static int weatherLoading = 0x7f0a0267;

    public static int weatherRoot = 0x7f0a0268;

    public static int webview = 0x7f0a0269;

    private id() {
    }
  }

  public static final class layout {

    public static int activity_main = 0x7f0d001c;

    public static int activity_progress = 0x7f0d001d;

    public static int activity_setting = 0x7f0d001e;

    public static int activity_splash = 0x7f0d001f;

    public static int fragment_webview_web = 0x7f0d003a;

    public static int item_layout = 0x7f0d003d;

    public static int view_player_lane = 0x7f0d007c;

    public static int weather_loading = 0x7f0d007d;

    private layout() {
    }
  }

  public static final class menu {

    public static int popup_menu = 0x7f0f0000;

    private menu() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {
    }
  }

  public static final class raw {

    public static int logo = 0x7f120000;

    private raw() {
    }
  }

  public static final class string {

    public static int adId = 0x7f13001b;

    public static int ad_check = 0x7f13001c;

    public static int ad_file_list = 0x7f13001d;

    public static int ad_replace_file = 0x7f13001e;

    public static int api_key = 0x7f130020;

    public static int api_test = 0x7f130021;

    public static int app_name = 0x7f130022;

    public static int base_url = 0x7f130024;

    public static int base_url_app = 0x7f130025;

    public static int base_url_ip = 0x7f130026;

    public static int base_url_meet = 0x7f130027;

    public static int communicate_action = 0x7f13004d;

    public static int connect_app = 0x7f13004e;

    public static int connect_server = 0x7f13004f;

    public static int connection_check = 0x7f130050;

    public static int file_duration = 0x7f13008d;

    public static int file_duration_sample = 0x7f13008e;

    public static int file_height = 0x7f13008f;

    public static int file_height_sample = 0x7f130090;

    public static int file_info = 0x7f130091;

    public static int file_name = 0x7f130092;

    public static int file_name_sample = 0x7f130093;

    public static int file_size = 0x7f130094;

    public static int file_size_sample = 0x7f130095;

    public static int file_width = 0x7f130096;

    public static int file_width_sample = 0x7f130097;

    public static int files = 0x7f130098;

    public static int fill = 0x7f130099;

    public static int fit = 0x7f13009a;

    public static int health_check = 0x7f13009b;

    public static int hello_blank_fragment = 0x7f13009c;

    public static int layout_setting = 0x7f1300a2;

    public static int loremipsum = 0x7f1300a3;

    public static int package_name = 0x7f130143;

    public static int pause = 0x7f130149;

    public static int position = 0x7f13014a;

    public static int position_x = 0x7f13014b;

    public static int position_y = 0x7f13014c;

    public static int report_fail = 0x7f13014f;

    public static int report_success = 0x7f130150;

    public static int screen_id = 0x7f130151;

    public static int server_ip = 0x7f130157;

    public static int setting = 0x7f130158;

    public static int size_h = 0x7f13015b;

    public static int size_w = 0x7f13015c;

    public static int size_wxh = 0x7f13015d;

    public static int wrongAdId = 0x7f13016a;

    public static int zoom = 0x7f13016b;

    private string() {
    }
  }

  public static final class style {

    public static int CustomDialogTheme = 0x7f140129;

    public static int LoadingDialog = 0x7f14014f;

    public static int SplashTheme = 0x7f1401c1;

    public static int TextInputLayoutHintTextAppearance = 0x7f14023a;

    public static int Theme_GalriRel = 0x7f1402a4;

    public static int Theme_GalriRel_Launch = 0x7f1402a5;

    public static int settingTextInputLayout = 0x7f14049c;

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f160000;

    public static int data_extraction_rules = 0x7f160001;

    private xml() {
    }
  }
}
