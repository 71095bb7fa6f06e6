package cn.valrorio.discover;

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

        public static int color_0000FF = 0x7f060039;

        public static int color_008000 = 0x7f06003b;

        public static int color_00B26A = 0x7f06003d;

        public static int color_00C400 = 0x7f06003e;

        public static int color_111111 = 0x7f06003f;

        public static int color_272727 = 0x7f060041;

        public static int color_333333 = 0x7f060044;

        public static int color_454545 = 0x7f060045;

        public static int color_606060 = 0x7f060048;

        public static int color_8B8B8B = 0x7f06004a;

        public static int color_969696 = 0x7f06004b;

        public static int color_999999 = 0x7f06004c;

        public static int color_A40A0A = 0x7f06004d;

        public static int color_A9A9A9 = 0x7f060050;

        public static int color_B7B7B7 = 0x7f0600a0;

        public static int color_BF2222 = 0x7f060052;

        public static int color_C40000 = 0x7f060053;

        public static int color_C4C4C4 = 0x7f060055;

        public static int color_CE1313 = 0x7f060056;

        public static int color_DCDCDC = 0x7f060058;

        public static int color_EDEDED = 0x7f060059;

        public static int color_F0F0F0 = 0x7f06005a;

        public static int color_F5F5F5 = 0x7f06005b;

        public static int color_F68B00 = 0x7f06005c;

        public static int color_FA5E0E_10 = 0x7f06005d;

        public static int color_FFF6F6 = 0x7f060060;

        public static int color_FFFFFF = 0x7f060061;

        public static int color_pressed = 0x7f060066;

        public static int color_static_000000 = 0x7f06006c;

        public static int color_static_FFFFFF = 0x7f06006d;
    }

    public static final class drawable {
        private drawable() {}

        public static int add = 0x7f080077;

        public static int add2store = 0x7f080078;

        public static int add_bill = 0x7f08007a;

        public static int add_member = 0x7f08007e;

        public static int arrow = 0x7f08008e;

        public static int arrow_black = 0x7f080093;

        public static int arrow_br = 0x7f080094;

        public static int audio_play = 0x7f080099;

        public static int battery = 0x7f0800a6;

        public static int battery_battery = 0x7f0800a7;

        public static int book_core = 0x7f0800bd;

        public static int book_down = 0x7f0800be;

        public static int book_manager = 0x7f0800bf;

        public static int book_member = 0x7f0800c0;

        public static int book_msg = 0x7f0800c1;

        public static int book_partner = 0x7f0800c4;

        public static int book_root = 0x7f0800c5;

        public static int bookset = 0x7f0800c6;

        public static int break_rules_icon = 0x7f0800cc;

        public static int buy = 0x7f0800d6;

        public static int buy_icon = 0x7f0800d8;

        public static int calc_del = 0x7f0800d9;

        public static int calculator = 0x7f0800da;

        public static int call = 0x7f0800db;

        public static int car_insurance = 0x7f0800e9;

        public static int chat = 0x7f0800ef;

        public static int citywide_icon = 0x7f080110;

        public static int close = 0x7f080112;

        public static int coin = 0x7f080115;

        public static int common_xin = 0x7f080119;

        public static int copy = 0x7f080122;

        public static int cursor = 0x7f080128;

        public static int daizhengbei = 0x7f08012e;

        public static int default_car = 0x7f080130;

        public static int default_img = 0x7f080131;

        public static int default_portrait = 0x7f080132;

        public static int delete_old = 0x7f080137;

        public static int delete_red = 0x7f080138;

        public static int delete_white = 0x7f080139;

        public static int download_btn = 0x7f08014d;

        public static int empty = 0x7f080155;

        public static int empty3 = 0x7f080156;

        public static int empty_img = 0x7f080158;

        public static int fail_icon = 0x7f0801ae;

        public static int head = 0x7f0801bb;

        public static int hot = 0x7f0801c1;

        public static int icon_noauth_tip2 = 0x7f080203;

        public static int icon_rotate = 0x7f080204;

        public static int icon_wholesale = 0x7f080206;

        public static int insurance_1 = 0x7f080210;

        public static int insurance_10 = 0x7f080211;

        public static int insurance_2 = 0x7f080212;

        public static int insurance_21 = 0x7f080213;

        public static int insurance_22 = 0x7f080214;

        public static int insurance_23 = 0x7f080215;

        public static int insurance_24 = 0x7f080216;

        public static int insurance_3 = 0x7f080217;

        public static int insurance_31 = 0x7f080218;

        public static int insurance_32 = 0x7f080219;

        public static int insurance_33 = 0x7f08021a;

        public static int insurance_34 = 0x7f08021b;

        public static int insurance_35 = 0x7f08021c;

        public static int insurance_36 = 0x7f08021d;

        public static int insurance_37 = 0x7f08021e;

        public static int insurance_38 = 0x7f08021f;

        public static int insurance_4 = 0x7f080220;

        public static int insurance_5 = 0x7f080221;

        public static int insurance_6 = 0x7f080222;

        public static int insurance_7 = 0x7f080223;

        public static int insurance_8 = 0x7f080224;

        public static int insurance_9 = 0x7f080225;

        public static int jia = 0x7f080271;

        public static int license_ext = 0x7f080299;

        public static int living_gif = 0x7f08029d;

        public static int loading = 0x7f08029f;

        public static int loading2 = 0x7f0802a0;

        public static int loan_calc = 0x7f0802a2;

        public static int maintain_icon = 0x7f0802bc;

        public static int maintenance_icon = 0x7f0802bd;

        public static int market_icon = 0x7f0802be;

        public static int menu_shop = 0x7f0802f8;

        public static int mileagerecord = 0x7f080304;

        public static int my_services = 0x7f08032e;

        public static int new_add = 0x7f080330;

        public static int no_car = 0x7f08033a;

        public static int no_data = 0x7f08033b;

        public static int no_identity = 0x7f08033e;

        public static int no_info = 0x7f08033f;

        public static int no_wholesale = 0x7f080344;

        public static int noauth_tip = 0x7f080345;

        public static int noauth_tip2 = 0x7f080346;

        public static int portrait = 0x7f080368;

        public static int portrait_bg = 0x7f080369;

        public static int pyq = 0x7f08037d;

        public static int qimoyi = 0x7f08038f;

        public static int qq = 0x7f080390;

        public static int report_tip = 0x7f08039f;

        public static int report_tip2 = 0x7f0803a0;

        public static int report_tip3 = 0x7f0803a1;

        public static int return_left_black = 0x7f0803a7;

        public static int return_left_white = 0x7f0803a8;

        public static int search = 0x7f0803ad;

        public static int send_book = 0x7f0803ba;

        public static int share = 0x7f0803c2;

        public static int share1 = 0x7f0803c3;

        public static int share_w = 0x7f0803c6;

        public static int share_white = 0x7f0803c7;

        public static int shihui = 0x7f0803c9;

        public static int shop_manager = 0x7f0803d0;

        public static int shop_member = 0x7f0803d1;

        public static int shop_root = 0x7f0803d3;

        public static int success = 0x7f0803fc;

        public static int success_icon = 0x7f0803fd;

        public static int tabbar_minishop = 0x7f080424;

        public static int tip = 0x7f08043a;

        public static int tip_btn = 0x7f08043b;

        public static int title_arr = 0x7f08043e;

        public static int toggle1 = 0x7f08043f;

        public static int toggle2 = 0x7f080440;

        public static int toggle_bg = 0x7f080441;

        public static int toggle_check = 0x7f080443;

        public static int toggle_gray = 0x7f080446;

        public static int toggle_red = 0x7f080448;

        public static int totop = 0x7f080452;

        public static int trafficinsurance1 = 0x7f080453;

        public static int trafficinsurance2 = 0x7f080454;

        public static int trafficinsurance3 = 0x7f080455;

        public static int trafficinsurance4 = 0x7f080456;

        public static int ucenter_no_realname = 0x7f08045a;

        public static int ucenter_realname = 0x7f08045c;

        public static int upload_img = 0x7f08046f;

        public static int vin_icon = 0x7f080471;

        public static int vin_scan = 0x7f080472;

        public static int vin_search = 0x7f080473;

        public static int wbuy = 0x7f080479;

        public static int wholesale = 0x7f08047c;

        public static int wholesale_gif = 0x7f08047d;

        public static int wholesale_icon = 0x7f08047e;

        public static int wx = 0x7f080480;

        public static int wxwork = 0x7f080482;

        public static int yuekan_status = 0x7f0804cc;
    }
}
