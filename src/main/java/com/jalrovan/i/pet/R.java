package com.jalrovan.i.pet;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int antilost = 2130837504;
        public static final int antilost_red = 2130837505;
        public static final int antilosttab2x = 2130837506;
        public static final int antilosttab2x_n = 2130837507;
        public static final int blue_striped_bg = 2130837508;
        public static final int bottom_and_top_round = 2130837509;
        public static final int bottom_round = 2130837510;
        public static final int button_select_circle_background = 2130837511;
        public static final int button_select_circle_normal = 2130837512;
        public static final int button_select_circle_press = 2130837513;
        public static final int fencebg = 2130837514;
        public static final int fencebg2x = 2130837515;
        public static final int fencebg2x2 = 2130837516;
        public static final int fencebg2x3 = 2130837517;
        public static final int ic_launcher = 2130837518;
        public static final int imagebtnipetdef = 2130837519;
        public static final int imagebtnleft = 2130837520;
        public static final int imagebtnleftdef = 2130837521;
        public static final int imagebtnleftsel = 2130837522;
        public static final int imagebtnright = 2130837523;
        public static final int imagebtnrightdef = 2130837524;
        public static final int imagebtnrightsel = 2130837525;
        public static final int imagebtnsbdef = 2130837526;
        public static final int imagebtnshakedef = 2130837527;
        public static final int imagebtnvibratedef = 2130837528;
        public static final int ipetbtn = 2130837529;
        public static final int ipetbtnsel = 2130837530;
        public static final int listtab2x = 2130837531;
        public static final int listtab2x_n = 2130837532;
        public static final int nav_left = 2130837533;
        public static final int no_round = 2130837534;
        public static final int phonebottombar_bg = 2130837535;
        public static final int phonetitlebar_bg = 2130837536;
        public static final int phonetitlebar_blue = 2130837537;
        public static final int sbtn = 2130837538;
        public static final int sbtnsel = 2130837539;
        public static final int selectbg2x = 2130837540;
        public static final int selectbgsencond2x = 2130837541;
        public static final int settingtab2x = 2130837542;
        public static final int settingtab2x_n = 2130837543;
        public static final int shakebtn = 2130837544;
        public static final int shakebtnsel = 2130837545;
        public static final int shape = 2130837546;
        public static final int slidebg = 2130837547;
        public static final int split_1 = 2130837548;
        public static final int split_left_1 = 2130837549;
        public static final int split_right_1 = 2130837550;
        public static final int tabview_bg = 2130837551;
        public static final int top_round = 2130837552;
        public static final int trainingtab2x = 2130837553;
        public static final int trainingtab2x_n = 2130837554;
        public static final int vibratebtn = 2130837555;
        public static final int vibratebtnsel = 2130837556;
    }

    public static final class id {
        public static final int RelativeLayout1 = 2131296269;
        public static final int antilostTitleText1 = 2131296272;
        public static final int antilostTitleText2 = 2131296274;
        public static final int back = 2131296284;
        public static final int btnipet = 2131296297;
        public static final int btns = 2131296298;
        public static final int btnshake = 2131296299;
        public static final int btnvibrate = 2131296296;
        public static final int button_select_circle = 2131296271;
        public static final int channel1 = 2131296257;
        public static final int channel2 = 2131296260;
        public static final int channel3 = 2131296263;
        public static final int channel4 = 2131296266;
        public static final int collarsTitleText = 2131296283;
        public static final int imageBtn_left = 2131296293;
        public static final int imageBtn_right = 2131296295;
        public static final int imageView1 = 2131296258;
        public static final int imageView2 = 2131296261;
        public static final int imageView3 = 2131296264;
        public static final int imageView4 = 2131296267;
        public static final int ipetTextView = 2131296292;
        public static final int ipetTitleButton = 2131296300;
        public static final int ipetTitleText = 2131296289;
        public static final int item_relative = 2131296279;
        public static final int item_sb = 2131296280;
        public static final int linearLayout1 = 2131296291;
        public static final int list_listview = 2131296276;
        public static final int list_listview_button = 2131296282;
        public static final int list_listview_text = 2131296281;
        public static final int roundList = 2131296288;
        public static final int s_bar = 2131296286;
        public static final int s_textView = 2131296287;
        public static final int save = 2131296285;
        public static final int sectionHeader = 2131296277;
        public static final int seekBar1 = 2131296294;
        public static final int slipButton1 = 2131296273;
        public static final int slipButton2 = 2131296275;
        public static final int surfaceView1 = 2131296270;
        public static final int surfaceView12 = 2131296256;
        public static final int text1 = 2131296290;
        public static final int textValue = 2131296278;
        public static final int textView1 = 2131296259;
        public static final int textView2 = 2131296262;
        public static final int textView3 = 2131296265;
        public static final int textView4 = 2131296268;
    }

    public static final class anim {
        public static final int gallery_in = 2130968576;
        public static final int left_in = 2130968577;
        public static final int left_out = 2130968578;
        public static final int right_in = 2130968579;
        public static final int right_out = 2130968580;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int activity_pet = 2130903041;
        public static final int antilost_activity = 2130903042;
        public static final int antilost_title = 2130903043;
        public static final int list_activity = 2130903044;
        public static final int list_item = 2130903045;
        public static final int list_itemwith_slipbutton = 2130903046;
        public static final int list_listview = 2130903047;
        public static final int list_title = 2130903048;
        public static final int object_setting = 2130903049;
        public static final int preference_setting = 2130903050;
        public static final int preference_title = 2130903051;
        public static final int seekbar_preference = 2130903052;
        public static final int setting_activity = 2130903053;
        public static final int setting_title = 2130903054;
        public static final int single_sel_dialog = 2130903055;
        public static final int training_activity = 2130903056;
        public static final int training_progress = 2130903057;
        public static final int training_test = 2130903058;
        public static final int training_title = 2130903059;
    }

    public static final class string {
        public static final int AntiLost = 2131165203;
        public static final int AntiLostfence = 2131165201;
        public static final int Cancel = 2131165195;
        public static final int Collars = 2131165191;
        public static final int ConnectionWait = 2131165192;
        public static final int DistanceOfLost = 2131165211;
        public static final int Enter = 2131165196;
        public static final int EnterPswd = 2131165194;
        public static final int FailureReset = 2131165218;
        public static final int Fence = 2131165204;
        public static final int Goback = 2131165209;
        public static final int Hardw = 2131165216;
        public static final int List = 2131165188;
        public static final int Model = 2131165214;
        public static final int Name = 2131165207;
        public static final int OFF = 2131165190;
        public static final int OK = 2131165199;
        public static final int Password = 2131165208;
        public static final int PetInfo = 2131165213;
        public static final int Save = 2131165210;
        public static final int Select = 2131165205;
        public static final int SetPswd = 2131165193;
        public static final int Setting = 2131165206;
        public static final int SettingNoChange = 2131165220;
        public static final int SettingSucc = 2131165219;
        public static final int SettingWait = 2131165217;
        public static final int SoftW = 2131165215;
        public static final int Sound = 2131165212;
        public static final int Training = 2131165197;
        public static final int app_name = 2131165189;
        public static final int barkContent = 2131165200;
        public static final int notCollar = 2131165221;
        public static final int popup_message = 2131165185;
        public static final int popup_no = 2131165187;
        public static final int popup_title = 2131165184;
        public static final int popup_yes = 2131165186;
        public static final int selTrainCollar = 2131165198;
        public static final int selectCollars = 2131165202;
    }

    public static final class xml {
        public static final int preferencescategory = 2131034112;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int list_activity_title_text = 2131230723;
        public static final int main_tab_but_linear = 2131230722;
    }
}
