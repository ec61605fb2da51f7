package io.obnotro.player;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int overlay_permission_title = 2131755099;
        public static int overlay_permission_message = 2131755098;
        public static int overlay_open_settings = 2131755097;
        public static int overlay_dont_ask_again = 2131755096;
        public static int overlay_skip_countdown = 2131755100;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground = 2131230896;
        public static int overlay_pill = 2131230910;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int banner = 2131623936;
        public static int ic_launcher = 2131623937;
    }

    public static final class dimen {
        private dimen() {}
        public static int overlay_margin = 2131165338;
        public static int overlay_padding = 2131165339;
        public static int overlay_text_size = 2131165340;
        public static int dialog_padding = 2131165272;
    }

    public static final class style {
        private style() {}
        public static int Theme_ObnotroPlayer = 2131820847;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951617;
        public static int device_admin = 2131951616;
    }
}
