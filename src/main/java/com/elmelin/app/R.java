package com.elmelin.app;

/**
 * Resource ids of the app's resources.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int title_activity_main = 0x7f100075;
        public static int package_name = 0x7f100072;
        public static int custom_url_scheme = 0x7f100024;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f080050;
        public static int cmtv_banner = 0x7f080059;
        public static int cmtv_notif = 0x7f08005a;
        public static int ic_launcher_background = 0x7f0800b4;
        public static int ic_launcher_foreground = 0x7f0800b5;
        public static int splash = 0x7f080110;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int cmtv_launcher = 0x7f0e0000;
        public static int cmtv_launcher_bg = 0x7f0e0001;
        public static int cmtv_launcher_fg = 0x7f0e0002;
        public static int cmtv_launcher_mono = 0x7f0e0003;
        public static int cmtv_launcher_round = 0x7f0e0004;
        public static int ic_launcher = 0x7f0e0005;
        public static int ic_launcher_foreground = 0x7f0e0006;
        public static int ic_launcher_round = 0x7f0e0007;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int cmtv_player_texture = 0x7f0d001e;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
    }

    public static final class color {
        private color() {}
        public static int cmtv_icon_bg = 0x7f06002b;
        public static int ic_launcher_background = 0x7f060040;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
    }
}
