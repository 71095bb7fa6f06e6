package cn.valrorio.core;

@SuppressWarnings("all")
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int permission_reason_app_tracking_consent = 0x7f120179;

        public static int shared_desc = 0x7f120184;
    }

    public static final class color {
        private color() {}

        public static int color_000000 = 0x7f060038;

        public static int color_111111 = 0x7f06003f;

        public static int color_272727 = 0x7f060041;

        public static int color_333333 = 0x7f060044;

        public static int color_454545 = 0x7f060045;

        public static int color_606060 = 0x7f060048;

        public static int color_8B8B8B = 0x7f06004a;

        public static int color_A9A9A9 = 0x7f060050;

        public static int color_C4C4C4 = 0x7f060055;

        public static int color_DCDCDC = 0x7f060058;

        public static int color_F0F0F0 = 0x7f06005a;

        public static int color_FFF6F6 = 0x7f060060;

        public static int color_FFFFFF = 0x7f060061;

        public static int color_pressed = 0x7f060066;
    }
}
