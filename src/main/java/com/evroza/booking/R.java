package com.evroza.booking;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int code_screen_text_color = 2131099695;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int go_button_color = 2131099763;
        public static int green = 2131099764;
        public static int grey = 2131099765;
        public static int purple_200 = 2131100251;
        public static int purple_700 = 2131100252;
        public static int red = 2131100254;
        public static int teal_200 = 2131100267;
        public static int teal_700 = 2131100268;
        public static int white = 2131100275;
        public static int water_mark_color = 2131100274;
    }

    public static final class anim {
        private anim() {}

        public static int bounce = 2130837516;
        public static int slide_left_in = 2130837537;
        public static int slide_left_out = 2130837538;
        public static int slide_right_in = 2130837539;
        public static int slide_right_out = 2130837540;
        public static int spin = 2130837541;
        public static int zoom_in = 2130837542;
    }

    public static final class string {
        private string() {}

        public static int add_playlist_label = 2131820571;
        public static int app_name = 2131820573;
        public static int check_internet_connection = 2131820580;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820583;
        public static int default_web_client_id = 2131820602;
        public static int enter_screen_code = 2131820603;
        public static int enter_valid_code = 2131820604;
        public static int existing_screen_code = 2131820606;
        public static int existing_screen_code_label = 2131820607;
        public static int gcm_defaultSenderId = 2131820663;
        public static int go_btn = 2131820664;
        public static int google_api_key = 2131820665;
        public static int google_app_id = 2131820666;
        public static int google_crash_reporting_api_key = 2131820667;
        public static int google_storage_bucket = 2131820668;
        public static int please_check_channel = 2131820749;
        public static int please_check_playlist = 2131820750;
        public static int project_id = 2131820751;
        public static int screen_code_label = 2131820752;
        public static int thank_you_for_your_feedback = 2131820755;
    }

    public static final class dimen {
        private dimen() {}

        public static int paring_code_text_size = 2131165786;
        public static int qr_code_height_width = 2131165787;
    }

    public static final class drawable {
        private drawable() {}

        public static int background = 2131230807;
        public static int banner = 2131230808;
        public static int drawable_circle_dark_blue = 2131230841;
        public static int drawable_circle_grey = 2131230842;
        public static int go_button_background = 2131230924;
        public static int go_button_bg = 2131230925;
        public static int go_button_bg_2x_border = 2131230926;
        public static int ic_happy = 2131230930;
        public static int ic_launcher = 2131230932;
        public static int ic_launcher_round = 2131230933;
        public static int ic_neutral = 2131230941;
        public static int ic_sad = 2131230942;
        public static int red_dot = 2131230984;
        public static int roundbgwhite = 2131230985;
        public static int roundbgwhite_2x_border = 2131230986;
        public static int roundbgwhite_5xradius = 2131230987;
        public static int screen_code_bg = 2131230988;
    }

    public static final class style {
        private style() {}

        public static int Theme_PosterBooking = 2131886717;
    }

    public static final class id {
        private id() {}

        public static int background = 2131361881;
        public static int bitmapGroup = 2131361887;
        public static int bitmapPreview = 2131361888;
        public static int bitmapView = 2131361889;
        public static int bitmap_lable = 2131361890;
        public static int buffering_dialog = 2131361897;
        public static int code = 2131361925;
        public static int dividerGuideLine = 2131361963;
        public static int dividerGuideLine_footer = 2131361964;
        public static int feedback = 2131362042;
        public static int image = 2131362084;
        public static int inputcode = 2131362088;
        public static int instagramBackground = 2131362089;
        public static int logo = 2131362108;
        public static int main_constrainLayout = 2131362109;
        public static int main_constrainLayout_footer = 2131362110;
        public static int main_fragment_container = 2131362111;
        public static int main_fragment_container_footer = 2131362112;
        public static int message_description = 2131362137;
        public static int no_internet = 2131362183;
        public static int no_internet_footer = 2131362184;
        public static int no_internet_icon = 2131362185;
        public static int no_internet_imageFragment = 2131362186;
        public static int no_internet_playlist_screen = 2131362187;
        public static int no_internet_question = 2131362188;
        public static int no_internet_video = 2131362189;
        public static int no_internet_webview = 2131362190;
        public static int no_playlist_view = 2131362191;
        public static int overlay = 2131362204;
        public static int overlay_footer = 2131362205;
        public static int playlist_ui = 2131362219;
        public static int preview_watermark = 2131362223;
        public static int preview_watermark_footer = 2131362224;
        public static int preview_watermark_image = 2131362225;
        public static int preview_watermark_question = 2131362226;
        public static int preview_watermark_video = 2131362227;
        public static int preview_watermark_webview = 2131362228;
        public static int progressBarCircle = 2131362229;
        public static int qrDivider = 2131362232;
        public static int question = 2131362233;
        public static int registration_view = 2131362237;
        public static int scrconected = 2131362249;
        public static int secondary_fragment_container = 2131362266;
        public static int secondary_fragment_container_footer = 2131362267;
        public static int smiley_happy = 2131362281;
        public static int smiley_neutral = 2131362282;
        public static int smiley_sad = 2131362283;
        public static int surface = 2131362313;
        public static int textView = 2131362340;
        public static int textView2 = 2131362341;
        public static int ui = 2131362368;
        public static int validate = 2131362374;
        public static int view_timer = 2131362378;
        public static int webview = 2131362385;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int exoplayer_fragment = 2131558455;
        public static int image_fragment = 2131558456;
        public static int message_fragment = 2131558475;
        public static int no_playlist_view = 2131558506;
        public static int playerscreen = 2131558513;
        public static int playerscreen_mainfooter = 2131558514;
        public static int question_fragment = 2131558515;
        public static int webview_fragment = 2131558536;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class font {
        private font() {}

        public static int cabin_bold = 2131296256;
        public static int cabin_bolditalic = 2131296257;
        public static int cabin_italic = 2131296258;
        public static int cabin_medium = 2131296259;
        public static int cabin_mediumitalic = 2131296260;
        public static int cabin_regular = 2131296261;
        public static int cabin_semibold = 2131296262;
        public static int cabin_semibolditalic = 2131296263;
        public static int cabincondensed_bold = 2131296264;
        public static int cabincondensed_bolditalic = 2131296265;
        public static int cabincondensed_italic = 2131296266;
        public static int cabincondensed_medium = 2131296267;
        public static int cabincondensed_mediumitalic = 2131296268;
        public static int cabincondensed_regular = 2131296269;
        public static int cabincondensed_semibold = 2131296270;
        public static int cabincondensed_semibolditalic = 2131296271;
        public static int cabinsemicondensed_bold = 2131296272;
        public static int cabinsemicondensed_bolditalic = 2131296273;
        public static int cabinsemicondensed_italic = 2131296274;
        public static int cabinsemicondensed_medium = 2131296275;
        public static int cabinsemicondensed_mediumitalic = 2131296276;
        public static int cabinsemicondensed_regular = 2131296277;
        public static int cabinsemicondensed_semibold = 2131296278;
        public static int cabinsemicondensed_semibolditalic = 2131296279;
        public static int proximanovaregular = 2131296280;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132017153;
    }
}
