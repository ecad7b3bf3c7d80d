package net.zenvotro.component.protocol;

public final class R
{
    public static final class dimen
    {
        public static final int activity_horizontal_margin =2131492864;
        public static final int activity_vertical_margin = 2131492865;
        public static final int button      = 2131492866;
        public static final int button_sign = 2131492867;
        public static final int call_button_padding_left    = 2131492868;
        public static final int call_button_padding_right   = 2131492869;
        public static final int call_button_padding_vertical= 2131492870;
        public static final int choice_img_height           = 2131492871;
        public static final int choice_img_width             = 2131492872;
        public static final int default_alert_dlg_msg_size   = 2131492873;
        public static final int default_alert_dlg_title_size = 2131492874;
        public static final int default_titlebar_btn_marginLR = 2131492880;
        public static final int default_titlebar_btn_marginTB = 2131492881;
        public static final int default_titlebar_btn_padding = 2131492882;
        public static final int default_titlebar_btn_size    = 2131492883;
        public static final int default_titlebar_height      = 2131492884;
        public static final int default_titlebar_title_size  = 2131492885;
        public static final int desired_pace                 = 2131492886;
        public static final int desired_pace_width           = 2131492887;
        public static final int distance                     = 2131492888;
        public static final int documentfv_ratiobar_leftmargin = 2131492889;
        public static final int fc_3150_prod_name_txt_size     = 2131492890;
        public static final int fc_3150_prod_price_txt_size    = 2131492891;
        public static final int fc_3150_prod_sub_txt_size      = 2131492892;
        public static final int fc_3150_prod_title_size        = 2131492893;
        public static final int fc_4200_leftdraw_txt_size      = 2131492894;
        public static final int fc_4200_leftdraw_width         = 2131492895;
        public static final int field_margin_right             = 2131492896;
        public static final int field_textsize                 = 2131492897;
        public static final int half_padding                   = 2131492906;
        public static final int headpic_width_me               = 2131492907;
        public static final int headpic_width_myinfo           = 2131492908;
        public static final int headpic_width_padding_me       = 2131492909;
        public static final int headpic_width_padding_myinfo   = 2131492910;
        public static final int height_row_weixin              = 2131492911;
        public static final int height_top_bar                 = 2131492912;
        public static final int ibeacon_mgr_detail_item_label  = 2131492913;
        public static final int icontext_icon_brand_downloadbar_padding = 2131492914;
        public static final int icontext_icon_brand_downloadbar_width  = 2131492915;
        public static final int icontext_icon_brand_normal_img_paddbottom  = 2131492916;
        public static final int icontext_icon_brand_normal_img_paddleft    = 2131492917;
        public static final int icontext_icon_brand_normal_img_paddtop     = 2131492918;
        public static final int icontext_icon_brand_normal_imgsize         = 2131492919;
        public static final int image_thumbnail_size                       = 2131492920;
        public static final int image_thumbnail_spacing                    = 2131492921;
        public static final int item_choice_img_height                     = 2131492922;
        public static final int item_choice_img_width                      = 2131492923;
        public static final int item_day_content_height                    = 2131492924;
        public static final int item_day_content_width                     = 2131492925;
        public static final int item_day_img_height                        = 2131492926;
        public static final int item_day_img_width                         = 2131492927;
        public static final int item_day_item_height                       = 2131492928;
        public static final int item_day_item_width                        = 2131492929;
        public static final int item_day_teng_heighth                      = 2131492930;
        public static final int item_day_teng_heightl                      = 2131492931;
        public static final int item_day_teng_width                        = 2131492932;
        public static final int item_head_photo_height                     = 2131492933;
        public static final int item_head_photo_marginLeft                 = 2131492934;
        public static final int item_head_photo_marginTop                  = 2131492935;
        public static final int item_head_photo_widtht                     = 2131492936;
        public static final int item_head_sun_height                       = 2131492937;
        public static final int item_head_sun_width                        = 2131492938;
        public static final int item_margin_es                             = 2131492939;
        public static final int item_margin_ew                             = 2131492940;
        public static final int item_margin_ffive                          = 2131492941;
        public static final int item_margin_five                           = 2131492942;
        public static final int item_margin_ften                           = 2131492943;
        public static final int item_margin_left                           = 2131492944;
        public static final int item_margin_right                          = 2131492945;
        public static final int item_margin_ss                             = 2131492946;
        public static final int item_margin_sw                             = 2131492947;
        public static final int item_margin_ten                            = 2131492948;
        public static final int item_margin_top                            = 2131492949;
        public static final int item_margin_two                            = 2131492950;
        public static final int item_margin_ws                             = 2131492951;
        public static final int item_margin_yll                            = 2131492952;
        public static final int item_padding_left                          = 2131492953;
        public static final int item_pading_five                           = 2131492954;
        public static final int item_pading_ten                            = 2131492955;
        public static final int item_paopao_img_height                     = 2131492956;
        public static final int item_paopao_img_width                      = 2131492957;
        public static final int item_record_img_height                     = 2131492958;
        public static final int item_record_img_size                       = 2131492959;
        public static final int item_record_img_width                      = 2131492960;
        public static final int item_record_pk_height                      = 2131492961;
        public static final int large_half                                 = 2131492962;
        public static final int line_width                                 = 2131492963;
        public static final int list_item_icon_height                      = 2131492964;
        public static final int list_item_icon_width                       = 2131492965;
        public static final int list_title_txt_size                        = 2131492966;
        public static final int login_button_login_txt_size                = 2131492967;
        public static final int login_button_marginbottom                  = 2131492968;
        public static final int login_margintop                            = 2131492969;
        public static final int login_pas_margintop                        = 2131492970;
        public static final int margin             = 2131492993;
        public static final int margin_chat_activity = 2131492994;
        public static final int marginleft           = 2131492995;
        public static final int pace                 = 2131493001;
        public static final int padding              = 2131493002;
        public static final int padding_search_bar   = 2131493003;
        public static final int pas_to_name_margintop = 2131493004;
        public static final int personal_info_margin = 2131493005;
        public static final int personal_info_padding = 2131493006;
        public static final int personal_info_txt_size = 2131493007;
        public static final int product_title_txt_size = 2131493008;
        public static final int row_spacing          = 2131493009;
        public static final int sidebar_text_size    = 2131493010;
        public static final int size_avatar          = 2131493011;
        public static final int standard_padding     = 2131493012;
        public static final int step_count           = 2131493013;
        public static final int text_size_l          = 2131493014;
        public static final int text_size_m          = 2131493015;
        public static final int text_size_s          = 2131493016;
        public static final int text_size_t          = 2131493017;
        public static final int text_size_xl         = 2131493018;
        public static final int text_size_xxl        = 2131493019;
        public static final int title_text_maxWidth  = 2131493020;
        public static final int titlebar_btn_txt_size = 2131493021;
        public static final int titlebar_title_txt_size= 2131493022;
        public static final int wincrm_item_txt_size = 2131493023;
        public static final int wincrm_txt_size      = 2131493024;
    }

	public static final class style{
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int Theme_UPPay = 2131230723;
    }

	public static final class string{
		public static final int activate_app = 2131165860;
		public static final int load_acvt_no_nw = 2131166737;
		public static final int server_err_nw_failed = 2131165186;
		public static final int alipay_callback_address = 2131165953;
		
		public static final int alert_title = 2131165952;
		public static final int s_name = 2131167794;
		public static final int g_name = 2131166617;
		public static final int p_name = 2131167556;
		public static final int info_start_time = 2131166704;
		public static final int input_password = 2131166706;
		public static final int timeout_msg1 = 2131167991;
		public static final int timeout_msg2 = 2131167992;
		public static final int timeout_msg3 = 2131167993;
	
		public static final int server_err_unkonw = 2131165613;
		public static final int server_err_nw_failed_desc = 2131165612;
		public static final int server_err_failed_getoilprice = 2131165610;
		public static final int server_err_failed_getweather = 2131165611;

		public static final int server_err_code_102100 = 2131165533;
		public static final int server_err_code_102201 = 2131165534;
		public static final int server_err_code_102202 = 2131165535;
		public static final int server_err_code_102203 = 2131165536;
		public static final int server_err_code_102210 = 2131165537;
		public static final int server_err_code_102211 = 2131165538;
		public static final int server_err_code_102800 = 2131165539;
		public static final int server_err_code_102900 = 2131165540;
		public static final int server_err_code_103100 = 2131165541;
		public static final int server_err_code_103101 = 2131165542;
		public static final int server_err_code_103231 = 2131165543;
		public static final int server_err_code_103232 = 2131165544;
		public static final int server_err_code_103800 = 2131165545;
		public static final int server_err_code_103900 = 2131165546;
		public static final int server_err_code_104001 = 2131165547;
		public static final int server_err_code_104002 = 2131165548;
		public static final int server_err_code_104900 = 2131165549;
		public static final int server_err_code_107100 = 2131165550;
		public static final int server_err_code_107104 = 2131165551;
		public static final int server_err_code_107800 = 2131165552;
		public static final int server_err_code_110100 = 2131165553;
		public static final int server_err_code_110109 = 2131165554;
		public static final int server_err_code_110200 = 2131165555;
		public static final int server_err_code_110201 = 2131165556;
		public static final int server_err_code_110241 = 2131165557;
		public static final int server_err_code_110800 = 2131165558;
		public static final int server_err_code_113003 = 2131165559;
		public static final int server_err_code_113100 = 2131165560;
		public static final int server_err_code_113800 = 2131165561;
		public static final int server_err_code_115100 = 2131165562;
		public static final int server_err_code_115101 = 2131165563;
		public static final int server_err_code_115201 = 2131165564;
		public static final int server_err_code_115252 = 2131165565;
		public static final int server_err_code_115800 = 2131165566;
		public static final int server_err_code_115900 = 2131165567;
		public static final int server_err_code_122100 = 2131165568;
		public static final int server_err_code_122101 = 2131165569;
		public static final int server_err_code_122220 = 2131165570;
		public static final int server_err_code_122221 = 2131165571;
		public static final int server_err_code_122230 = 2131165572;
		public static final int server_err_code_122800 = 2131165573;
		public static final int server_err_code_0 = 2131165532;
		public static final int server_err_code_158900 = 2131165574;
		public static final int server_err_code_158901 = 2131165575;
		public static final int server_err_code_158902 = 2131165576;
		public static final int server_err_code_416000 = 2131165583;
		public static final int server_err_code_416100 = 2131165584;
		public static final int server_err_code_416101 = 2131165585;
		public static final int server_err_code_416102 = 2131165586;
		public static final int server_err_code_416107 = 2131165587;
		public static final int server_err_code_416108 = 2131165588;
		public static final int server_err_code_416109 = 2131165589;
		public static final int server_err_code_416113 = 2131165590;
		public static final int server_err_code_416541 = 2131165591;
		public static final int server_err_code_416542 = 2131165592;
		public static final int server_err_code_416543 = 2131165593;
		public static final int server_err_code_416702 = 2131165594;
		public static final int server_err_code_416900 = 2131165595;
		public static final int server_err_code_417000 = 2131165596;
		public static final int server_err_code_417100 = 2131165597;
		public static final int server_err_code_417601 = 2131165598;
		public static final int server_err_code_417602 = 2131165599;
		public static final int server_err_code_417603 = 2131165600;
		public static final int server_err_code_417604 = 2131165601;
		public static final int server_err_code_417701 = 2131165602;
		public static final int server_err_code_417702 = 2131165603;
		public static final int server_err_code_417900 = 2131165604;
		public static final int server_err_code_43602 = 2131165605;
		public static final int server_err_code_43603 = 2131165606;
		public static final int server_err_code_43604 = 2131165607;
		public static final int server_err_code_341001 = 2131165577;
		public static final int server_err_code_341002 = 2131165578;
		public static final int server_err_code_341003 = 2131165579;
		public static final int server_err_code_39201 = 2131165581;
		public static final int server_err_code_39202 = 2131165582;
		public static final int server_err_code_47601 = 2131165608;
		public static final int server_err_code_47602 = 2131165609;
		public static final int server_err_code_38701 = 2131165580;
		public static final int reminder_time_out = 2131167752;

		public static final int confirm_install =  2131166304;
		public static final int confirm_install_hint =  2131166305;
		public static final int update =  2131168014;
		public static final int download_img_ticker =  2131166487;
		public static final int download_app_ticker =  2131166475;
		public static final int download_app_now =  2131166474;
		public static final int download_video_ticker =  2131166506;
		public static final int download_audio_ticker =  2131166477;
		public static final int download_other_ticker =  2131166496;
		public static final int exsit_app =  2131166540;

		public static final int dis_box_msg1 = 2131166443;
		public static final int dis_box_msg2= 2131166444;
		public static final int dis_box_msg3= 2131166445;
		public static final int dis_box_msg4= 2131166446;
		public static final int server_error_code_358001=2131165614;
		public static final int server_error_code_358002=2131165615;
		public static final int server_error_code_358003=2131165616;
		public static final int server_error_code_42901=2131165617;
		public static final int server_error_code_42902=2131165618;
		public static final int server_error_code_42903=2131165619;
		public static final int server_error_code_42904=2131165620;
		public static final int server_error_code_42905=2131165621;
		public static final int server_error_code_42906=2131165622;
		public static final int server_error_code_44701=2131165623;
		public static final int server_error_code_44703=2131165624;
		public static final int server_error_code_44704=2131165625;
		public static final int server_error_code_44705=2131165626;
		public static final int server_error_code_44706=2131165627;
		public static final int server_error_code_44707=2131165628;
		public static final int server_error_code_44708=2131165629;
		public static final int select_one_plat_at_least = 2131167882;
		public static final int share_failed_twice = 2131167904;
		public static final int share = 2131167892;
		public static final int share_canceled = 2131167898;
		public static final int multi_share = 2131167454;
		public static final int share_to = 2131167908;
		public static final int refreshing = 2131167721;
		public static final int pull_to_refresh = 2131167693;
		public static final int sharing = 2131167925;
		public static final int release_to_refresh = 2131167751;
		public static final int list_friends = 2131166736;
		public static final int menu_settings = 2131167154;

        public static final int paying = 2131167566;
        public static final int cancel = 2131166184;
        public static final int pay_success = 2131167565;
        public static final int pay_request = 2131167564;
        public static final int finish = 2131166585;
        public static final int nw_failed = 2131167541;
        public static final int check_sign_failed = 2131166277;
        public static final int confirm = 2131166303;
        public static final int format_order_num = 2131166605;
        
        public static final int password_continually_wrong_input_five = 2131167561;
        public static final int password_error_pls_input_repeat = 2131167562;
        
        public static final int chinatelecom = 2131166283;
        public static final int chinamobile = 2131166282;
        public static final int chinaunicom = 2131166284;

        public static final int sdk_no_active_network = 2131167871;
        public static final int sdk_network_fail = 2131167870;
        public static final int sdk_need_navi_first = 2131167869;
        public static final int server_error_code_29101 = 2131167889;
        
        public static final int server_error_code_29103 = 2131167890;
        public static final int server_error_code_29104 = 2131167891;

        public static final int remote_call_failed = 2131167753;
        
        public static final int box_conn_msg = 2131166038;
        public static final int box_conn_msg1 = 2131166039;
        public static final int box_switch_msg = 2131166041;
        public static final int box_switch_ok_msg = 2131166042;
        public static final int box_switch_failed_msg = 2131166040;
    }
    
    public static final class layout
    {
        public static final int winsdk_ali_pay_wap_layout = 2130903637;
        public static final int winsdk_download_progress = 2130903638;
        public static final int winsdk_win_toast_layout = 2130903639;
    }

    public static final class id
    {
        public static final int icon = 2131560234;
        public static final int progress = 2131560451;
        public static final int progress_txt = 2131560452;
        public static final int textView1 = 2131558881;
        public static final int webView1 = 2131560450;
        public static final int winsdk_toast_iv = 2131560453;
        public static final int winsdk_toast_tv = 2131560454;
    }

    public static final class anim
    {
        public static final int component_alpha_in = 2130968576;
        public static final int component_alpha_out = 2130968577;
        public static final int component_alpha_score_in = 2130968578;
        public static final int component_alpha_score_out = 2130968579;
        public static final int component_img_scale_in = 2130968580;
        public static final int component_img_scale_out = 2130968581;
        public static final int component_in_from_top = 2130968582;
        public static final int component_in_to_top = 2130968583;
        public static final int component_indoornavi_popup_btm2up = 2130968584;
        public static final int component_indoornavi_popup_up2btm = 2130968585;
        public static final int component_out_to_top = 2130968586;
        public static final int component_pophidden_anim = 2130968587;
        public static final int component_popshow_anim = 2130968588;
        public static final int component_popup_arc_in = 2130968589;
        public static final int component_popup_arc_out = 2130968590;
        public static final int component_popup_buttom_enter = 2130968591;
        public static final int component_popup_buttom_exit = 2130968592;
        public static final int component_popup_fade_ins = 2130968593;
        public static final int component_popup_left_enter = 2130968594;
        public static final int component_popup_left_exit = 2130968595;
        public static final int component_popup_right_enter = 2130968596;
        public static final int component_popup_right_exit = 2130968597;
        public static final int component_popup_thin_enter = 2130968598;
        public static final int component_popup_thin_exit = 2130968599;
        public static final int component_progress_rotate = 2130968600;
        public static final int component_push_bottom_in = 2130968601;
        public static final int component_push_bottom_in_photo = 2130968602;
        public static final int component_push_bottom_out = 2130968603;
        public static final int component_push_left_in = 2130968604;
        public static final int component_push_left_out = 2130968605;
        public static final int component_push_out = 2130968606;
        public static final int component_push_right_in = 2130968607;
        public static final int component_push_right_out = 2130968608;
        public static final int component_push_top_in2 = 2130968609;
        public static final int component_push_top_out2 = 2130968610;
        public static final int component_scale_in = 2130968611;
        public static final int component_slide_in_right = 2130968612;
        public static final int component_slide_out_left = 2130968613;
        public static final int component_treasure_radar_rotate = 2130968614;
    }
    
    public static final class drawable
    {
        public static final int ic_launcher = 2130837809;
        public static final int winsdk_bg_win_toast = 2130838705;
        public static final int winsdk_info = 2130838706;
        public static final int winsdk_infoicon = 2130838707;
    }

}
