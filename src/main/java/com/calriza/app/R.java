package com.calriza.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int rainbow_color_fade = 2130837548;
        public static int star_blink = 2130837549;
        public static int zoom_in = 2130837550;
        public static int zoom_out = 2130837551;

        private anim() {}
    }

    public static final class array {
        public static int sa_cities_registration = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int auth_bg = 2131099677;
        public static int auth_border = 2131099678;
        public static int auth_button = 2131099679;
        public static int auth_button_darker = 2131099680;
        public static int auth_button_darker_pressed = 2131099681;
        public static int auth_button_pressed = 2131099682;
        public static int auth_card = 2131099683;
        public static int auth_card_email = 2131099684;
        public static int auth_card_phone = 2131099685;
        public static int auth_connecting_bg = 2131099686;
        public static int auth_connecting_text = 2131099687;
        public static int auth_heading_text = 2131099688;
        public static int auth_input_bg = 2131099689;
        public static int auth_input_hint = 2131099690;
        public static int auth_input_stroke = 2131099691;
        public static int auth_input_text = 2131099692;
        public static int auth_radio_tint = 2131099693;
        public static int auth_status_error = 2131099694;
        public static int auth_status_success = 2131099695;
        public static int auth_text_primary = 2131099696;
        public static int auth_text_secondary = 2131099697;
        public static int ic_launcher_background = 2131099779;
        public static int light_blue_bg = 2131099780;
        public static int privacy_background = 2131100445;
        public static int privacy_button_fill = 2131100446;
        public static int privacy_button_text = 2131100447;
        public static int splash_background = 2131100454;
        public static int splash_text_primary = 2131100455;
        public static int splash_text_secondary = 2131100456;

        private color() {}
    }

    public static final class drawable {
        public static int addbacktophone = 2131230839;
        public static int bg_auth_border = 2131230842;
        public static int bg_auth_button = 2131230843;
        public static int bg_auth_button_darker = 2131230844;
        public static int bg_auth_button_rounded = 2131230845;
        public static int bg_auth_card = 2131230846;
        public static int bg_auth_card_email = 2131230847;
        public static int bg_auth_card_phone = 2131230848;
        public static int bg_auth_input = 2131230849;
        public static int bg_auth_input_white = 2131230850;
        public static int bg_auth_input_white_rounded = 2131230851;
        public static int bg_native_auth_privacy_policy_button = 2131230852;
        public static int bg_privacy_policy_button = 2131230853;
        public static int blue = 2131230854;
        public static int chores = 2131230863;
        public static int disclaimer = 2131230890;
        public static int howto = 2131230893;
        public static int ic_launcher_background = 2131230904;
        public static int ic_launcher_foreground = 2131230905;
        public static int ic_star = 2131230917;
        public static int loginwithemail = 2131230920;
        public static int otp = 2131230993;
        public static int privacypolicy = 2131230994;
        public static int splash_background = 2131230995;
        public static int splash_logo = 2131230996;
        public static int tasks = 2131230997;
        public static int tasks1 = 2131230998;
        public static int tasks3 = 2131230999;
        public static int tasks5 = 2131231000;
        public static int tasks_wallpaper = 2131231001;
        public static int tasksbanner = 2131231002;
        public static int tm_spinner_arc = 2131231004;
        public static int tm_spinner_ring_anim = 2131231005;
        public static int welcome = 2131231008;

        private drawable() {}
    }

    public static final class font {
        public static int caesardressingregular = 2131296256;

        private font() {}
    }

    public static final class id {
        public static int adminEmailInput = 2131361862;
        public static int adminEmailLoginBtn = 2131361863;
        public static int adminEmailRegisterBtn = 2131361864;
        public static int adminPasswordInput = 2131361865;
        public static int appTitle = 2131361872;
        public static int authAgeInput = 2131361876;
        public static int authBottomLogo = 2131361877;
        public static int authConnectingBanner = 2131361878;
        public static int authEmailModeGroup = 2131361879;
        public static int authEmailModeLogin = 2131361880;
        public static int authEmailModeRegister = 2131361881;
        public static int authFooterSection = 2131361882;
        public static int authHeaderTitle = 2131361883;
        public static int authHeaderWelcome = 2131361884;
        public static int authLocationSpinner = 2131361885;
        public static int authModeGroup = 2131361886;
        public static int authModeLogin = 2131361887;
        public static int authModeRegister = 2131361888;
        public static int authNameInput = 2131361889;
        public static int authOtpInput = 2131361890;
        public static int authPhoneInput = 2131361891;
        public static int authQuoteText = 2131361892;
        public static int authStatusText = 2131361893;
        public static int authWhatsappInput = 2131361894;
        public static int backToPhoneBtn = 2131361899;
        public static int disclaimerBackBtn = 2131361961;
        public static int disclaimerBtn = 2131361962;
        public static int disclaimerImage = 2131361963;
        public static int emailAgeInput = 2131361979;
        public static int emailLocationSpinner = 2131361980;
        public static int emailLoginContainer = 2131361981;
        public static int emailNameInput = 2131361982;
        public static int emailRegisterFields = 2131361983;
        public static int emailWhatsappInput = 2131361984;
        public static int footerGroup = 2131362007;
        public static int forgotPasswordBtn = 2131362009;
        public static int logoGroup = 2131362051;
        public static int mainLoginEmailLink = 2131362053;
        public static int mainLoginPhoneBtn = 2131362054;
        public static int mainSelectionContainer = 2131362055;
        public static int mainSelectionLogo = 2131362056;
        public static int otpBackBtn = 2131362145;
        public static int otpSection = 2131362146;
        public static int phoneBackBtn = 2131362160;
        public static int phoneLoginContainer = 2131362161;
        public static int privacyPolicyBackBtn = 2131362166;
        public static int privacyPolicyBtn = 2131362167;
        public static int privacyPolicyImage = 2131362168;
        public static int registerFields = 2131362174;
        public static int sendOtpBtn = 2131362206;
        public static int splashLogo = 2131362220;
        public static int splashRoot = 2131362221;
        public static int splashTagline = 2131362222;
        public static int splashUnderline = 2131362223;
        public static int splashVersion = 2131362224;
        public static int starLeft = 2131362235;
        public static int starRight = 2131362236;
        public static int tmLoaderStatusText = 2131362281;
        public static int verifyOtpBtn = 2131362302;
        public static int webView = 2131362310;

        private id() {}
    }

    public static final class layout {
        public static int activity_disclaimer = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_native_auth = 2131558430;
        public static int activity_privacy_policy = 2131558431;
        public static int activity_splash = 2131558432;
        public static int item_auth_spinner_dropdown = 2131558453;
        public static int item_auth_spinner_selected = 2131558454;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int admin_message_5s = 2131820544;
        public static int beep_beep = 2131820545;
        public static int notification_sound = 2131820547;
        public static int tada = 2131820548;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886110;
        public static int gcm_defaultSenderId = 2131886157;
        public static int google_api_key = 2131886158;
        public static int google_app_id = 2131886159;
        public static int google_crash_reporting_api_key = 2131886160;
        public static int google_storage_bucket = 2131886161;
        public static int native_auth_admin_email_hint = 2131886265;
        public static int native_auth_admin_email_title = 2131886266;
        public static int native_auth_admin_invalid_email = 2131886267;
        public static int native_auth_admin_logging_in = 2131886268;
        public static int native_auth_admin_login_btn = 2131886269;
        public static int native_auth_admin_login_success = 2131886270;
        public static int native_auth_admin_only = 2131886271;
        public static int native_auth_admin_password_hint = 2131886272;
        public static int native_auth_admin_password_required = 2131886273;
        public static int native_auth_admin_register_btn = 2131886274;
        public static int native_auth_admin_registering = 2131886275;
        public static int native_auth_age_hint = 2131886276;
        public static int native_auth_age_required = 2131886277;
        public static int native_auth_back_to_main = 2131886278;
        public static int native_auth_disclaimer = 2131886279;
        public static int native_auth_email_exists = 2131886280;
        public static int native_auth_email_invalid_credentials = 2131886281;
        public static int native_auth_email_network_error = 2131886282;
        public static int native_auth_email_register_success = 2131886283;
        public static int native_auth_email_section_title = 2131886284;
        public static int native_auth_forgot_password = 2131886285;
        public static int native_auth_invalid_cert = 2131886286;
        public static int native_auth_invalid_otp = 2131886287;
        public static int native_auth_invalid_phone = 2131886288;
        public static int native_auth_location_hint = 2131886289;
        public static int native_auth_location_required = 2131886290;
        public static int native_auth_login_with_phone = 2131886291;
        public static int native_auth_missing_registration_data = 2131886292;
        public static int native_auth_mode_login = 2131886293;
        public static int native_auth_mode_register = 2131886294;
        public static int native_auth_name_hint = 2131886295;
        public static int native_auth_name_required = 2131886296;
        public static int native_auth_otp_back = 2131886297;
        public static int native_auth_otp_hint = 2131886298;
        public static int native_auth_otp_sent = 2131886299;
        public static int native_auth_password_min_length = 2131886300;
        public static int native_auth_phone_hint = 2131886301;
        public static int native_auth_phone_section_title = 2131886302;
        public static int native_auth_play_integrity = 2131886303;
        public static int native_auth_privacy_policy = 2131886304;
        public static int native_auth_profile_not_found = 2131886305;
        public static int native_auth_quote = 2131886306;
        public static int native_auth_resend_in = 2131886307;
        public static int native_auth_reset_email_failed = 2131886308;
        public static int native_auth_reset_email_sent = 2131886309;
        public static int native_auth_select_location = 2131886310;
        public static int native_auth_send_first = 2131886311;
        public static int native_auth_send_otp = 2131886312;
        public static int native_auth_sending = 2131886313;
        public static int native_auth_small_back = 2131886314;
        public static int native_auth_subtitle = 2131886315;
        public static int native_auth_success = 2131886316;
        public static int native_auth_switch_to_email = 2131886317;
        public static int native_auth_switch_to_register_mode = 2131886318;
        public static int native_auth_title = 2131886319;
        public static int native_auth_too_many = 2131886320;
        public static int native_auth_unknown_failure = 2131886321;
        public static int native_auth_verify_login = 2131886322;
        public static int native_auth_verify_register = 2131886323;
        public static int native_auth_verifying = 2131886324;
        public static int native_auth_whatsapp_hint = 2131886325;
        public static int native_auth_whatsapp_required = 2131886326;
        public static int notification_sender_name = 2131886327;
        public static int project_id = 2131886333;
        public static int splash_version_format = 2131886340;
        public static int tm_loader_connecting_users = 2131886342;
        public static int tm_loader_finding_tasks = 2131886343;
        public static int tm_loader_initials = 2131886344;
        public static int tm_loader_matching_locations = 2131886345;

        private string() {}
    }

    public static final class style {
        public static int Theme_TaskMaster = 2131952256;
        public static int Theme_TaskMaster_Starting = 2131952257;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;

        private xml() {}
    }
}
