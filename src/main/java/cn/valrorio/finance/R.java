package cn.valrorio.finance;

@SuppressWarnings("all")
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int permission_reason_app_tracking_consent = 0x7f120179;

        public static int shared_desc = 0x7f120184;

        public static int agree = 0x7f120e00;

        public static int already_agreed = 0x7f120e01;

        public static int apply_date = 0x7f120e02;

        public static int import_contact = 0x7f120e03;

        public static int reject = 0x7f120e04;

        public static int rejected = 0x7f120e05;
    }

    public static final class color {
        private color() {}

        public static int color_000000 = 0x7f060038;

        public static int color_111111 = 0x7f06003f;

        public static int color_272727 = 0x7f060041;

        public static int color_279F45 = 0x7f060042;

        public static int color_333333 = 0x7f060044;

        public static int color_454545 = 0x7f060045;

        public static int color_5496ED = 0x7f060046;

        public static int color_606060 = 0x7f060048;

        public static int color_8B8B8B = 0x7f06004a;

        public static int color_A9A9A9 = 0x7f060050;

        public static int color_AE0000 = 0x7f060051;

        public static int color_C40000 = 0x7f060053;

        public static int color_C4A900 = 0x7f060054;

        public static int color_C4C4C4 = 0x7f060055;

        public static int color_DCDCDC = 0x7f060058;

        public static int color_F0F0F0 = 0x7f06005a;

        public static int color_F68B00 = 0x7f06005c;

        public static int color_FFE5E5 = 0x7f06005f;

        public static int color_FFF6F6 = 0x7f060060;

        public static int color_FFFFFF = 0x7f060061;

        public static int color_checkout_disabled_overlay = 0x7f060062;

        public static int color_keyboard_confirm_text = 0x7f060064;

        public static int color_keyboard_mask = 0x7f060065;

        public static int color_pressed = 0x7f060066;

        public static int color_save_text = 0x7f060068;

        public static int color_voucher_bill_record_bg = 0x7f06006e;

        public static int black_242424_alpha = 0x7f060e00;

        public static int c_1677FF = 0x7f060e01;

        public static int colorWhite = 0x7f060e02;

        public static int color_009788 = 0x7f060e03;

        public static int color_0F0F0F = 0x7f060e04;

        public static int color_1D1615 = 0x7f060e05;

        public static int color_1E1E1E = 0x7f060e06;

        public static int color_2B2B2B = 0x7f060e07;

        public static int color_2DA6B2 = 0x7f060e08;

        public static int color_323232 = 0x7f060e09;

        public static int color_48A62B = 0x7f060e0a;

        public static int color_555E7A = 0x7f060e0b;

        public static int color_5662FF = 0x7f060e0c;

        public static int color_5BBD26 = 0x7f060e0d;

        public static int color_797979 = 0x7f060e0e;

        public static int color_7A7A7A = 0x7f060e0f;

        public static int color_90E4FF = 0x7f060e10;

        public static int color_969696 = 0x7f06004b;

        public static int color_989898 = 0x7f060e11;

        public static int color_999999 = 0x7f06004c;

        public static int color_A5A5A5 = 0x7f060e12;

        public static int color_A8A8A8 = 0x7f060e13;

        public static int color_D8D8D8 = 0x7f060e14;

        public static int color_E41313 = 0x7f060e15;

        public static int color_E9FFE0 = 0x7f060e16;

        public static int color_EE6036 = 0x7f060e17;

        public static int color_F2F2F2 = 0x7f060e18;

        public static int color_F2FDFF = 0x7f060e19;

        public static int color_FF7D07 = 0x7f060e1a;

        public static int color_FFE2C2 = 0x7f060e1b;

        public static int color_FFE6E6 = 0x7f060e1c;

        public static int color_transparent = 0x7f060e1d;

        public static int white = 0x7f060e1e;

        public static int white_f1f1f1_alpha = 0x7f060e1f;

        public static int color_e8c204 = 0x7f060e20;
    }

    public static final class drawable {
        private drawable() {}

        public static int add_item = 0x7f08007d;

        public static int add_member = 0x7f08007e;

        public static int appr = 0x7f080088;

        public static int appr_bg = 0x7f080089;

        public static int arrow = 0x7f08008e;

        public static int book = 0x7f0800b9;

        public static int book_code_bg = 0x7f0800bc;

        public static int book_core = 0x7f0800bd;

        public static int book_down = 0x7f0800be;

        public static int book_manager = 0x7f0800bf;

        public static int book_member = 0x7f0800c0;

        public static int book_overview = 0x7f0800c3;

        public static int book_partner = 0x7f0800c4;

        public static int book_root = 0x7f0800c5;

        public static int bookset = 0x7f0800c6;

        public static int bookset_link = 0x7f0800c7;

        public static int bookset_member = 0x7f0800c8;

        public static int bookset_root = 0x7f0800c9;

        public static int call_phone = 0x7f0800dc;

        public static int check = 0x7f080100;

        public static int checkout = 0x7f080104;

        public static int valrorio = 0x7f080109;

        public static int close = 0x7f080112;

        public static int count_bg = 0x7f080126;

        public static int cursor = 0x7f080128;

        public static int dai = 0x7f08012c;

        public static int dai_toggle = 0x7f08012d;

        public static int default_img = 0x7f080131;

        public static int del = 0x7f080133;

        public static int delete_old = 0x7f080137;

        public static int delete_red = 0x7f080138;

        public static int drop_btn = 0x7f080150;

        public static int empty = 0x7f080155;

        public static int invite = 0x7f08026e;

        public static int jie = 0x7f080276;

        public static int jie_toggle = 0x7f080277;

        public static int keyboard_arrowdown_dark = 0x7f08027b;

        public static int keyboard_arrowdown_light = 0x7f08027c;

        public static int keyboard_del_dark = 0x7f08027d;

        public static int keyboard_del_light = 0x7f08027e;

        public static int link = 0x7f08029b;

        public static int link2 = 0x7f08029c;

        public static int loading2 = 0x7f0802a0;

        public static int no_info = 0x7f08033f;

        public static int portrait_bg = 0x7f080369;

        public static int search = 0x7f0803ad;

        public static int sort = 0x7f0803dd;

        public static int sort_icon = 0x7f0803de;

        public static int status_appr = 0x7f0803f8;

        public static int status_ck = 0x7f0803f9;

        public static int status_wait = 0x7f0803fa;

        public static int success = 0x7f0803fc;

        public static int t40 = 0x7f080413;

        public static int t41 = 0x7f080414;

        public static int tip_btn = 0x7f08043b;

        public static int toggle1 = 0x7f08043f;

        public static int toggle2 = 0x7f080440;

        public static int toggle_bg = 0x7f080441;

        public static int toggle_check = 0x7f080443;

        public static int totop = 0x7f080452;

        public static int used = 0x7f080470;

        public static int wx = 0x7f080480;

        public static int wx_moments = 0x7f080481;

        public static int xzbj = 0x7f080484;

        public static int agree_icon = 0x7f080e00;

        public static int caiwubiao_related = 0x7f080e01;

        public static int ic_common_right_arrow_gray = 0x7f080e02;

        public static int icon_service_normal = 0x7f080e03;

        public static int icon_service_selected = 0x7f080e04;

        public static int news_check_selected = 0x7f080e05;

        public static int news_check_selected_d = 0x7f080e06;

        public static int news_check_unselect = 0x7f080e07;

        public static int reject_icon = 0x7f080e08;

        public static int share_contact_normal = 0x7f080e09;

        public static int share_contact_pressed = 0x7f080e0a;

        public static int cross = 0x7f080e0b;
    }
}
