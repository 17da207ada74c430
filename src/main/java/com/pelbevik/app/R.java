package com.pelbevik.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class layout {
        private layout() {}
        public static int activity_permission_guide = 2131427356;
        public static int notif_message = 2131427407;
        public static int notif_status = 2131427408;
    }

    public static final class id {
        private id() {}
        public static int step1_state = 2131231025;
        public static int step2_state = 2131231027;
        public static int step3_hint = 2131231029;
        public static int step1_btn = 2131231024;
        public static int step2_btn = 2131231026;
        public static int step3_btn = 2131231028;
        public static int done_btn = 2131230880;
        public static int iv_logo = 2131230921;
        public static int tv_golden = 2131231074;
        public static int tv_event = 2131231073;
        public static int tv_perp = 2131231076;
        public static int lb_golden = 2131230925;
        public static int lb_event = 2131230924;
        public static int lb_perp = 2131230926;
        public static int step1_badge = 2131231023;
        public static int msg_title = 2131230947;
        public static int msg_icon = 2131230946;
        public static int msg_body = 2131230945;
    }

    public static final class color {
        private color() {}
        public static int splash_bg = 2131034217;
        public static int moai_bg = 2131034195;
        public static int ime_background = 2131034182;
    }

    public static final class style {
        private style() {}
        public static int MoaiSplashTheme = 2131689645;
        public static int DCloudActivityTheme = 2131689636;
        public static int MoaiTheme = 2131689646;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_moai = 2131165366;

        public static int ic_notif_color = 2131165365;
        public static int icon = 2131165367;

        public static int push = 2131165389;

        public static int splash = 2131165405;

        public static int splash_light = 2131165406;

        public static int window_background = 2131165412;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820546;
    }
}
