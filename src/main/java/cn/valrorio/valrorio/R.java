package cn.valrorio.valrorio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int color_000000 = 2131099704;
        public static int color_111111 = 2131099711;
        public static int color_272727 = 2131099713;
        public static int color_333333 = 2131099716;
        public static int color_454545 = 2131099717;
        public static int color_606060 = 2131099720;
        public static int color_8B8B8B = 2131099722;
        public static int color_A9A9A9 = 2131099728;
        public static int color_C4C4C4 = 2131099733;
        public static int color_DCDCDC = 2131099736;
        public static int color_F0F0F0 = 2131099738;
        public static int color_FFF6F6 = 2131099744;
        public static int color_FFFFFF = 2131099745;
        public static int color_pressed = 2131099750;
        public static int start_window_background = 2131100468;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689477;
        public static int ic_launcher_round = 2131689478;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;

        private xml() {
        }
    }

    public static final class string {
        public static int EntryAbility_desc = 2131886080;
        public static int EntryAbility_label = 2131886081;
        public static int app_name = 2131886115;
        public static int module_desc = 2131886387;
        public static int permission_reason_app_tracking_consent = 2131886457;

        private string() {
        }
    }

    public static final class drawable {
        public static int delete_white = 2131231033;
        public static int tabbar_book = 2131231773;
        public static int tabbar_book_active = 2131231774;
        public static int tabbar_book_dark = 2131231775;
        public static int tabbar_discover = 2131231777;
        public static int tabbar_discover_active = 2131231778;
        public static int tabbar_discover_dark = 2131231779;
        public static int tabbar_minishop = 2131231780;
        public static int tabbar_minishop_active = 2131231781;
        public static int tabbar_minishop_dark = 2131231782;
        public static int tabbar_msg = 2131231783;
        public static int tabbar_msg_active = 2131231784;
        public static int tabbar_msg_dark = 2131231785;
        public static int tabbar_ucenter = 2131231787;
        public static int tabbar_ucenter_active = 2131231788;
        public static int tabbar_ucenter_dark = 2131231789;
        public static int toggle_bg = 2131231809;
        public static int toggle_check = 2131231811;
        public static int splash = 2131231711;
        public static int launch_screen = 2131231383;
        public static int ic_launcher_background = 2131231219;
        public static int ic_launcher_logo = 2131231220;
        public static int start_icon = 2131231718;
        public static int start_icon_splash = 2131231719;
        public static int start_logo = 2131231720;
        public static int valrorio_logo = 2131230986;
        public static int phone = 2131231583;
        public static int code = 2131230996;
        public static int splash_icon_empty = 2131231712;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Appandroid = 2131952210;
        public static int Theme_Appandroid_Start = 2131952211;

        private style() {
        }
    }
}
