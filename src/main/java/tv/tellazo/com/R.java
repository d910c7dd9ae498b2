package tv.tellazo.com;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int tv_banner = 0x7f040014;
        public static int ic_launcher_background = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080005;
        public static int ic_launcher_foreground = 0x7f080003;
        public static int ic_launcher_monochrome = 0x7f080004;
        public static int ic_launcher_auto = 0x7f080001;
        public static int ic_launcher_auto_round = 0x7f080002;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int web_url = 0x7f090030;
        public static int offline_page = 0x7f09002d;
        public static int notification_channel_name = 0x7f09002b;
        public static int notification_channel_description = 0x7f09002a;
        public static int notification_playing_default = 0x7f09002c;
        public static int menu = 0x7f090013;
        public static int menu_title = 0x7f090026;
        public static int menu_resolution_heading = 0x7f090024;
        public static int menu_resolution_4k = 0x7f090023;
        public static int menu_resolution_2k = 0x7f090022;
        public static int menu_resolution_1080 = 0x7f090021;
        public static int menu_resolution_standard = 0x7f090025;
        public static int menu_close = 0x7f090015;
        public static int menu_dim_heading = 0x7f090018;
        public static int menu_dim_off = 0x7f09001a;
        public static int menu_dim_minutes = 0x7f090019;
        public static int menu_dim_saved = 0x7f09001b;
        public static int menu_dim_strength_heading = 0x7f09001d;
        public static int menu_dim_strength_light = 0x7f09001e;
        public static int menu_dim_strength_normal = 0x7f09001f;
        public static int menu_dim_strength_strong = 0x7f090020;
        public static int menu_dim_strength_black = 0x7f09001c;
        public static int menu_columns_heading = 0x7f090016;
        public static int menu_columns_value = 0x7f090017;
        public static int menu_version_heading = 0x7f090027;
        public static int menu_version_value = 0x7f090028;
        public static int menu_version_value2 = 0x7f090029;
        public static int menu_cancel = 0x7f090014;
        public static int stop_and_exit = 0x7f09002f;
        public static int desktop_user_agent = 0x7f090009;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Web2App = 0x7f0a0005;
    }
}
