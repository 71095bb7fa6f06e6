package cn.valrorio.common;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int hide_to_bottom = 2130771999;
        public static int show_from_bottom = 2130772015;
        public static int top_in = 2130772016;
        public static int top_out = 2130772017;

        private anim() {
        }
    }

    public static final class attr {
        public static int cropBorderColor = 2130968915;
        public static int cropBorderWidth = 2130968916;
        public static int cropFocusHeight = 2130968917;
        public static int cropFocusWidth = 2130968918;
        public static int cropMaskColor = 2130968919;
        public static int cropStyle = 2130968920;

        private attr() {
        }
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
        public static int ip_back_press = 2131099817;
        public static int ip_camera_pre = 2131099818;
        public static int ip_color_accent = 2131099819;
        public static int ip_color_press = 2131099820;
        public static int ip_color_primary = 2131099821;
        public static int ip_color_primary_dark = 2131099822;
        public static int ip_color_primary_trans = 2131099823;
        public static int ip_color_top_bar = 2131099824;
        public static int ip_text_primary_inverted = 2131099825;
        public static int ip_text_secondary_inverted = 2131099826;

        private color() {
        }
    }

    public static final class drawable {
        public static int alarm_tip = 2131230853;
        public static int annualinspection_tip = 2131230855;
        public static int approval = 2131230858;
        public static int approval2 = 2131230859;
        public static int approval_record = 2131230861;
        public static int arrow4 = 2131230864;
        public static int arrow_white = 2131230872;
        public static int audio_play = 2131230873;
        public static int back_btn = 2131230882;
        public static int bg_album_cover_round = 2131230892;
        public static int bg_btn_dis = 2131230893;
        public static int bg_btn_nor = 2131230894;
        public static int bg_btn_pre = 2131230895;
        public static int bg_folder_item = 2131230896;
        public static int bg_folder_panel_top_round = 2131230897;
        public static int bg_grid_selected_index = 2131230898;
        public static int bg_grid_unselected_index = 2131230899;
        public static int bg_image_folder = 2131230900;
        public static int bg_photo_editor_delete_handle = 2131230901;
        public static int bg_photo_editor_scale_handle = 2131230902;
        public static int bg_video_duration = 2131230903;
        public static int biaojia = 2131230904;
        public static int book_core = 2131230909;
        public static int book_down = 2131230910;
        public static int book_manager = 2131230911;
        public static int book_member = 2131230912;
        public static int book_partner = 2131230916;
        public static int book_root = 2131230917;
        public static int check = 2131230976;
        public static int valrorio = 2131230985;
        public static int churu_status1 = 2131230988;
        public static int churu_status2 = 2131230989;
        public static int churu_status3 = 2131230990;
        public static int churu_status4 = 2131230991;
        public static int close = 2131230994;
        public static int closed_acct = 2131230995;
        public static int compulsoryinsurance_tip = 2131231006;
        public static int daizhengbei = 2131231022;
        public static int del = 2131231027;
        public static int del2 = 2131231028;
        public static int delete_old = 2131231031;
        public static int download_btn = 2131231053;
        public static int drop_btn = 2131231056;
        public static int earnest_money = 2131231059;
        public static int empty = 2131231061;
        public static int fail_icon = 2131231150;
        public static int floor_price = 2131231158;
        public static int fp_icon = 2131231159;
        public static int home_name_arrow = 2131231168;
        public static int ic_arrow_back = 2131231194;
        public static int ic_cover_shade = 2131231205;
        public static int ic_crop_cancel = 2131231206;
        public static int ic_crop_done = 2131231207;
        public static int ic_crop_reset = 2131231208;
        public static int ic_crop_rotate = 2131231209;
        public static int ic_default_image = 2131231210;
        public static int ic_file_picker_doc = 2131231211;
        public static int ic_file_picker_generic = 2131231212;
        public static int ic_file_picker_menu = 2131231213;
        public static int ic_file_picker_pdf = 2131231214;
        public static int ic_file_picker_search = 2131231215;
        public static int ic_file_picker_txt = 2131231216;
        public static int ic_file_picker_xls = 2131231217;
        public static int ic_notification = 2131231228;
        public static int ic_vector_check = 2131231232;
        public static int ic_vector_delete = 2131231233;
        public static int icon_rotate = 2131231236;
        public static int img_edit_brush = 2131231241;
        public static int img_edit_brush_active = 2131231242;
        public static int img_edit_color = 2131231243;
        public static int img_edit_color_active = 2131231244;
        public static int img_edit_reset = 2131231245;
        public static int img_edit_reset_draw = 2131231246;
        public static int img_edit_return = 2131231247;
        public static int keyboard_arrowdown = 2131231354;
        public static int keyboard_arrowdown_dark = 2131231355;
        public static int keyboard_arrowdown_light = 2131231356;
        public static int keyboard_del_dark = 2131231357;
        public static int keyboard_del_light = 2131231358;
        public static int letter_show = 2131231384;
        public static int lingshou = 2131231386;
        public static int loading = 2131231391;
        public static int ly_map_center = 2131231406;
        public static int ly_map_location = 2131231407;
        public static int menu_alarm = 2131231439;
        public static int menu_car_diya = 2131231449;
        public static int menu_car_ershou = 2131231450;
        public static int menu_car_xin = 2131231451;
        public static int menu_motor = 2131231464;
        public static int menu_truck_ershou = 2131231488;
        public static int menu_truck_xin = 2131231489;
        public static int new_add = 2131231536;
        public static int no_data = 2131231547;
        public static int pic = 2131231584;
        public static int pifa = 2131231585;
        public static int popularize_btn = 2131231589;
        public static int procedure_tip = 2131231605;
        public static int profit_status1 = 2131231607;
        public static int profit_status2 = 2131231608;
        public static int profit_status3 = 2131231609;
        public static int profit_status4 = 2131231610;
        public static int profit_status5 = 2131231611;
        public static int profit_status6 = 2131231612;
        public static int pyq = 2131231613;
        public static int qrcode = 2131231633;
        public static int report_tip = 2131231647;
        public static int reported = 2131231650;
        public static int return_btn = 2131231653;
        public static int rounded_border_tv = 2131231657;
        public static int saleperiod_tip = 2131231660;
        public static int search = 2131231661;
        public static int selector_back_press = 2131231665;
        public static int selector_grid_camera_bg = 2131231666;
        public static int selector_grid_item_checked = 2131231667;
        public static int selector_grid_selection_index = 2131231668;
        public static int selector_item_checked = 2131231669;
        public static int selector_top_ok = 2131231670;
        public static int setting_tutorials = 2131231681;
        public static int sms_login = 2131231707;
        public static int star3 = 2131231715;
        public static int store_sold = 2131231739;
        public static int success = 2131231740;
        public static int success_icon = 2131231741;
        public static int tabbar_cashbook_active = 2131231776;
        public static int tabbar_position = 2131231786;
        public static int tag_lb = 2131231790;
        public static int tag_lt = 2131231791;
        public static int tag_rt = 2131231794;
        public static int toggle_bg = 2131231809;
        public static int toggle_check = 2131231811;
        public static int toggle_check2 = 2131231812;
        public static int toggle_gray = 2131231814;
        public static int toggle_red = 2131231816;
        public static int toggle_x = 2131231820;
        public static int uncleared_seal = 2131231845;
        public static int uni_toast_fail = 2131231846;
        public static int uni_toast_success = 2131231847;
        public static int upgrade_top = 2131231852;
        public static int voice = 2131231862;
        public static int voice_off = 2131231863;
        public static int wx = 2131231872;
        public static int wxwork = 2131231874;
        public static int yishou = 2131231879;
        public static int yuekan_status = 2131231948;
        public static int zhengbeizhong = 2131231951;

        private drawable() {
        }
    }

    public static final class font {
        public static int iconfont = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static int bottom_action_bar = 2131361890;
        public static int bottom_bar = 2131361891;
        public static int btn_back = 2131361893;
        public static int btn_confirm = 2131361894;
        public static int btn_crop_cancel = 2131361895;
        public static int btn_crop_done = 2131361896;
        public static int btn_crop_reset = 2131361897;
        public static int btn_crop_rotate = 2131361898;
        public static int btn_del = 2131361899;
        public static int btn_edit = 2131361900;
        public static int btn_file_menu = 2131361901;
        public static int btn_ok = 2131361902;
        public static int btn_permission_settings = 2131361903;
        public static int btn_preview = 2131361904;
        public static int btn_redo = 2131361905;
        public static int btn_undo = 2131361906;
        public static int camera = 2131361908;
        public static int cb_check = 2131361911;
        public static int cb_origin = 2131361912;
        public static int checkView = 2131361920;
        public static int circle = 2131361924;
        public static int content = 2131361941;
        public static int crop_bottom_bar = 2131361950;
        public static int crop_margin_bottom = 2131361951;
        public static int cv_crop_image = 2131361956;
        public static int edit_margin_bottom = 2131361988;
        public static int edit_tool_group = 2131361991;
        public static int editor_zoom_container = 2131361992;
        public static int et_search = 2131362002;
        public static int file_picker_top_bar = 2131362059;
        public static int folder_panel = 2131362082;
        public static int footer_bar = 2131362083;
        public static int frmBorder = 2131362086;
        public static int grid_margin_bottom = 2131362093;
        public static int imgPhotoEditorClose = 2131362111;
        public static int imgPhotoEditorScale = 2131362113;
        public static int iv_cover = 2131362122;
        public static int iv_file_check = 2131362123;
        public static int iv_file_icon = 2131362124;
        public static int iv_folder_check = 2131362125;
        public static int iv_thumb = 2131362126;
        public static int listView = 2131362140;
        public static int ll_dir = 2131362142;
        public static int margin = 2131362147;
        public static int margin_bottom = 2131362148;
        public static int mask = 2131362150;
        public static int masker = 2131362152;
        public static int option_bar = 2131362244;
        public static int origin_box = 2131362245;
        public static int permission_guide = 2131362260;
        public static int photo_editor_view = 2131362261;
        public static int rectangle = 2131362274;
        public static int recycler = 2131362276;
        public static int recycler_files = 2131362277;
        public static int search_box = 2131362300;
        public static int sort_create_time = 2131362323;
        public static int sort_create_time_check = 2131362324;
        public static int sort_create_time_text = 2131362325;
        public static int sort_name_asc = 2131362326;
        public static int sort_name_asc_check = 2131362327;
        public static int sort_name_asc_text = 2131362328;
        public static int sort_name_desc = 2131362329;
        public static int sort_name_desc_check = 2131362330;
        public static int sort_name_desc_text = 2131362331;
        public static int sort_oldest_time = 2131362332;
        public static int sort_oldest_time_check = 2131362333;
        public static int sort_oldest_time_text = 2131362334;
        public static int sort_panel = 2131362335;
        public static int sort_recent_time = 2131362336;
        public static int sort_recent_time_check = 2131362337;
        public static int sort_recent_time_text = 2131362338;
        public static int sort_size_asc = 2131362339;
        public static int sort_size_asc_check = 2131362340;
        public static int sort_size_asc_text = 2131362341;
        public static int sort_size_desc = 2131362342;
        public static int sort_size_desc_check = 2131362343;
        public static int sort_size_desc_text = 2131362344;
        public static int tab_container = 2131362373;
        public static int tab_scroll = 2131362374;
        public static int tool_brush = 2131362412;
        public static int tool_crop = 2131362413;
        public static int tool_mosaic = 2131362414;
        public static int tool_text = 2131362415;
        public static int top_bar = 2131362419;
        public static int tvPhotoEditorText = 2131362432;
        public static int tv_des = 2131362435;
        public static int tv_dir = 2131362436;
        public static int tv_empty = 2131362437;
        public static int tv_file_meta = 2131362438;
        public static int tv_file_name = 2131362439;
        public static int tv_folder_name = 2131362440;
        public static int tv_image_count = 2131362441;
        public static int tv_origin_size = 2131362442;
        public static int tv_permission_message = 2131362443;
        public static int tv_selected_index = 2131362444;
        public static int tv_sort = 2131362445;
        public static int tv_title = 2131362446;
        public static int tv_video_duration = 2131362447;
        public static int viewpager = 2131362461;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_file_picker = 2131558429;
        public static int activity_image_crop = 2131558430;
        public static int activity_image_edit = 2131558431;
        public static int activity_image_grid = 2131558432;
        public static int activity_image_preview = 2131558433;
        public static int adapter_camera_item = 2131558436;
        public static int adapter_file_picker_item = 2131558437;
        public static int adapter_file_picker_no_more = 2131558438;
        public static int adapter_folder_list_item = 2131558439;
        public static int adapter_image_list_item = 2131558440;
        public static int include_top_bar = 2131558472;
        public static int pop_folder = 2131558535;
        public static int view_photo_editor_text = 2131558542;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int checkbox_checked = 2131689472;
        public static int checkbox_grid_checked = 2131689473;
        public static int checkbox_grid_normal = 2131689474;
        public static int checkbox_normal = 2131689475;
        public static int grid_camera = 2131689476;
        public static int text_indicator = 2131689479;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bfpkhtx = 2131820544;
        public static int cksq = 2131820545;
        public static int click = 2131820546;
        public static int cltx = 2131820547;
        public static int clzbtx = 2131820548;
        public static int didi = 2131820549;
        public static int ggkh = 2131820550;
        public static int gjtx = 2131820551;
        public static int htbjq = 2131820552;
        public static int htdsp = 2131820553;
        public static int htjj = 2131820554;
        public static int htqswc = 2131820555;
        public static int htrz = 2131820556;
        public static int httg = 2131820557;
        public static int mckh = 2131820570;
        public static int qjbjj = 2131820571;
        public static int qjdsp = 2131820572;
        public static int qjytg = 2131820573;
        public static int rksq = 2131820574;
        public static int sqbxjj = 2131820576;
        public static int sqbxtg = 2131820577;
        public static int sqbxtx = 2131820578;
        public static int srtx = 2131820579;
        public static int xdjkh = 2131820580;

        private raw() {
        }
    }

    public static final class string {
        public static int ip_all_images = 2131886242;
        public static int ip_all_videos = 2131886243;
        public static int ip_folder_image_count = 2131886245;
        public static int ip_folder_video_count = 2131886246;
        public static int ip_origin = 2131886247;
        public static int ip_origin_size = 2131886248;
        public static int ip_photo_crop = 2131886249;
        public static int ip_preview = 2131886250;
        public static int ip_preview_count = 2131886251;
        public static int ip_preview_image_count = 2131886252;
        public static int ip_select_complete = 2131886253;
        public static int ip_select_limit = 2131886254;
        public static int ip_select_video_limit = 2131886255;
        public static int ip_complete = 2131886244;
        public static int shared_desc = 2131886468;
        public static int permission_reason_app_tracking_consent = 2131886457;

        private string() {
        }
    }

    public static final class style {
        public static int ImagePickerTheme = 2131951950;
        public static int ImagePickerThemeFullScreen = 2131951951;
        public static int SuperCheckboxTheme = 2131952067;
        public static int popupwindow_anim_style = 2131952787;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CropImageView = {2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920};
        public static int CropImageView_cropBorderColor = 0;
        public static int CropImageView_cropBorderWidth = 1;
        public static int CropImageView_cropFocusHeight = 2;
        public static int CropImageView_cropFocusWidth = 3;
        public static int CropImageView_cropMaskColor = 4;
        public static int CropImageView_cropStyle = 5;

        private styleable() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132082691;

        private xml() {
        }
    }
}
