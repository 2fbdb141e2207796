package de.melrato.sbm;

public final class R {
    public static final class anim {
        /** Fading animation
         */
        public static final int fade_anim=0x7f040000;
        public static final int scale_rect_down=0x7f040001;
    }
    public static final class array {
        public static final int authetication=0x7f090000;
        public static final int key_format=0x7f090001;
        public static final int default_tx_key=0x7f090002;
        public static final int key_bits=0x7f090003;
        public static final int resolutions=0x7f090004;
        public static final int fpss=0x7f090005;
        public static final int modi=0x7f090006;
        public static final int network_DHCP=0x7f090007;
        public static final int wpa_wpa2=0x7f090008;
        public static final int algorithms=0x7f090009;
    }
    public static final class attr {
        /** style definition for the action bar title
         */
        public static final int actionbarCompatTitleStyle=0x7f010000;
        /** style definition for item layout, implicitly applied to every layout item
         */
        public static final int actionbarCompatItemStyle=0x7f010001;
        /** style definition for item layout, implicitly applied to the home item
         */
        public static final int actionbarCompatItemHomeStyle=0x7f010002;
        /** styling definition for the progress indicator
         */
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010003;
        /** Mask drawable to constrain the image.
         */
        public static final int maskDrawable=0x7f010004;
        /** A border drawable to overlay on top of the image.
         */
        public static final int borderDrawable=0x7f010005;
    }
    public static final class color {
        public static final int smb_blue=0x7f0a0000;
        public static final int smb_blue1=0x7f0a0001;
        public static final int smb_azure_blue=0x7f0a0002;
        public static final int smb_black=0x7f0a0003;
        public static final int smb_grey=0x7f0a0004;
        public static final int smb_lite_grey=0x7f0a0005;
        public static final int smb_transparent=0x7f0a0006;
        public static final int smb_white_background=0x7f0a0007;
        public static final int smb_white=0x7f0a0008;
        public static final int smb_gray_transparent=0x7f0a0009;
        public static final int smb_black_transparent=0x7f0a000a;
    }
    public static final class dimen {
        /** actionbar compat height
         */
        public static final int actionbar_compat_height=0x7f050000;
        /** actionbar compat normal button dimens
         */
        public static final int actionbar_compat_button_width=0x7f050001;
        /** actionbar compat home button dimens
         */
        public static final int actionbar_compat_button_home_width=0x7f050002;
        public static final int tmpImageSize=0x7f050003;
        public static final int bigTitleSize=0x7f050004;
        public static final int bigBigTitleSize=0x7f050005;
        public static final int normalTitleSize=0x7f050006;
        public static final int smallTitleSize=0x7f050007;
        public static final int smallSize=0x7f05000c;
        public static final int smallerSize=0x7f05000d;
        public static final int bigSize=0x7f050008;
        public static final int bigSizeBig=0x7f050009;
        public static final int normalSize=0x7f05000a;
        public static final int smallerSizeIntro=0x7f05000e;
        public static final int normalSizeSmall=0x7f05000b;
    }
    public static final class drawable {
        public static final int action_settings=0x7f020000;
        public static final int baby_background=0x7f020008;
        public static final int splash=0x7f02003e;
        public static final int splash_scren=0x7f02003f;
        public static final int background=0x7f020009;
        public static final int rounded_rect=0x7f020038;
        public static final int dpad=0x7f02000c;
        public static final int drei=0x7f02000d;
        public static final int eins=0x7f02000e;
        public static final int hold=0x7f02000f;
        public static final int ic_action_hear=0x7f020010;
        public static final int ic_action_hear_active=0x7f020011;
        public static final int ic_action_overflow=0x7f020012;
        public static final int ic_action_photo=0x7f020013;
        public static final int ic_action_record=0x7f020014;
        public static final int ic_action_record_active=0x7f020015;
        public static final int ic_action_speak=0x7f020016;
        public static final int ic_babymonitor=0x7f020017;
        public static final int ic_flip_horizontal=0x7f020019;
        public static final int ic_flip_vertical=0x7f02001a;
        public static final int ic_home=0x7f02001b;
        public static final int ic_led=0x7f02001c;
        public static final int ic_lightness=0x7f02001d;
        public static final int ic_menu_delete=0x7f02001e;
        public static final int ic_menu_edit=0x7f02001f;
        public static final int ic_contrast=0x7f020018;
        public static final int ic_sliderknob=0x7f020020;
        public static final int icon=0x7f020021;
        public static final int in1=0x7f020022;
        public static final int in2=0x7f020023;
        public static final int in3=0x7f020024;
        public static final int in4=0x7f020025;
        public static final int in5=0x7f020026;
        public static final int melrato_drei=0x7f020027;
        public static final int melrato_eins=0x7f020028;
        /** Editor longtap icon.
         */
        public static final int melrato_longtap_icon=0x7f020029;
        /** Editor textbox background
         */
        public static final int melrato_textbox=0x7f02002a;
        public static final int melrato_zwei=0x7f02002b;
        public static final int navigation_accept=0x7f020030;
        public static final int navigation_forward=0x7f020031;
        public static final int navigation_previous_item=0x7f020032;
        public static final int zwei=0x7f020046;
        public static final int setup_camera=0x7f020039;
        public static final int add_manually=0x7f020001;
        public static final int videoframework=0x7f020041;
        public static final int unmanaged_sbm_new=0x7f020040;
        public static final int arrow_right =0x7f020006;
        public static final int arrow_left =0x7f020005;
        public static final int arrow_up =0x7f020007;
        public static final int arrow_down=0x7f020004;
        public static final int content_new=0x7f02000b;
        public static final int content_discard=0x7f02000a;
        public static final int progressbar=0x7f020037;
        
        public static final int arrow_bidirectional_114=0x7f020002;
		public static final int arrow_bidirectional_114_white=0x7f020003;
		public static final int microphone_114=0x7f02002c;
		public static final int microphone_114_white=0x7f02002d;
		public static final int music_eighth_note_114=0x7f02002e;
		public static final int music_eighth_note_114_white=0x7f02002f;
		public static final int node_114=0x7f020033;
		public static final int node_114_white=0x7f020034;
		public static final int photography_114=0x7f020035;
		public static final int photography_114_white=0x7f020036;
		public static final int speaker_off_114=0x7f02003a;
		public static final int speaker_off_114_white=0x7f02003b;
		public static final int speaker_on_114=0x7f02003c;
		public static final int speaker_on_114_white=0x7f02003d;
		public static final int webcam_114=0x7f020042;
		public static final int webcam_114_green=0x7f020043;
		public static final int webcam_114_red=0x7f020044;
		public static final int webcam_114_white=0x7f020045;
    }
    public static final class id {
        public static final int TextView01=0x7f06004a;
        public static final int TextView02=0x7f06004b;
        public static final int seekBarAudioAlarm=0x7f06004c;
        public static final int TextView03=0x7f06004d;
        public static final int seekProgressTV=0x7f06004e;
        public static final int linearLayout1=0x7f06004f;
        public static final int textview_cam_aliase_name=0x7f060050;
        public static final int textview_cur_cam_name=0x7f060051;
        public static final int textview_new_cam_name=0x7f060052;
        public static final int edittext_new_sbm_name=0x7f060053;
        public static final int cam_aliasRL=0x7f060054;
        public static final int RelativeLayout01=0x7f06005d;
        public static final int textView2=0x7f060057;
        public static final int adressET=0x7f060058;
        public static final int RelativeLayout02=0x7f060059;
        public static final int TextView06=0x7f06005a;
        public static final int userET=0x7f06005e;
        public static final int RelativeLayout03=0x7f06005f;
        public static final int TextView04=0x7f060060;
        public static final int passET=0x7f060061;
        public static final int RelativeLayout04=0x7f060062;
        public static final int TextView05=0x7f06005b;
        public static final int portNRET=0x7f06005c;
        public static final int RelativeLayout05=0x7f06007f;
        public static final int aliasET=0x7f060056;
        public static final int textView_camAlias=0x7f060055;
        public static final int RelativeLayout06=0x7f060074;
        public static final int textView1=0x7f06003a;
        public static final int RelativeLayout07=0x7f060072;
        public static final int TextView07=0x7f060063;
        public static final int moutionRL=0x7f060049;
        public static final int SpinnerKeyFormat=0x7f0600bb;
        public static final int SpinnerDefaultTXKey=0x7f0600bd;
        public static final int SoundLevelRL=0x7f06003b;
        public static final int level1RL=0x7f06003c;
        public static final int level2RL=0x7f06003d;
        public static final int level3RL=0x7f06003e;
        public static final int level4RL=0x7f06003f;
        public static final int level5RL=0x7f060040;
        public static final int level6RL=0x7f060041;
        public static final int level7RL=0x7f060042;
        public static final int level8RL=0x7f060043;
        public static final int level9RL=0x7f060044;
        public static final int level10RL=0x7f060045;
        public static final int level11RL=0x7f060046;
        public static final int level12RL=0x7f060047;
        public static final int level13RL=0x7f060048;
        public static final int brightnessSB=0x7f06002f;
        public static final int contrastSB=0x7f060031;
        public static final int moreAdjustmentrsLL=0x7f060032;
        public static final int flipAdjustmentLL=0x7f060037;
        public static final int flipCheckBox=0x7f060038;
        public static final int toggleButton1=0x7f060039;
        public static final int ledAdjustmentLL=0x7f060033;
        public static final int ledCheckBox=0x7f060034;
        public static final int mirrorAdjustmentLL=0x7f060035;
        public static final int mirrorCheckBox=0x7f060036;
        public static final int cams_not_online=0x7f06000c;
        public static final int not_melrato_cam=0x7f060012;
        public static final int init_electic=0x7f06000d;
        public static final int init_customer=0x7f06000e;
        public static final int login_failed=0x7f06000f;
        public static final int login_success=0x7f060010;
        public static final int update=0x7f060008;
        public static final int connection_failed=0x7f060007;
        public static final int item_found=0x7f060005;
        public static final int no_items_found=0x7f060006;
        public static final int update_progress=0x7f060009;
        public static final int update_item=0x7f06000a;
        public static final int update_db=0x7f06000b;
        public static final int connect_via_internet=0x7f060013;
        public static final int hide_buttons=0x7f060011;
        public static final int notification_alarm=0x7f060014;
        public static final int videoView=0x7f060018;
        public static final int footerCamOneRL=0x7f060019;
        public static final int sbm_mainRL=0x7f060015;
        public static final int camsGridView=0x7f060016;
        public static final int oneCamRL=0x7f060017;
        public static final int headerButtonsRL=0x7f06001a;
        public static final int cam_name_smallTV=0x7f06001b;
        public static final int adjustmentsRL=0x7f06002d;
        public static final int brightnessLL=0x7f06002e;
        public static final int contrastLL=0x7f060030;
        public static final int buttonsGroupLL=0x7f06001c;
        public static final int speakRL=0x7f06001f;
        public static final int speakIV=0x7f060020;
        public static final int hearRL=0x7f06001d;
        public static final int hearIV=0x7f06001e;
        public static final int photoRL=0x7f060021;
        public static final int photoIV=0x7f060022;
        public static final int recordRL=0x7f060023;
        public static final int recordIV=0x7f060024;
        public static final int settingsRL=0x7f060026;
        public static final int settingsContainerRL=0x7f060025;
        public static final int settingsIV=0x7f060027;
        public static final int actionPanelRL=0x7f060028;
        public static final int recordingRL=0x7f06002a;
        public static final int recordProgressBar=0x7f06002c;
        public static final int aufnahmeTV=0x7f06002b;
        public static final int speakNowTV=0x7f060029;
        public static final int settings_arrow_next=0x7f060064;
        public static final int camInGridRL=0x7f060065;
        public static final int videoViewInGrid=0x7f060066;
        public static final int camNameRL=0x7f060067;
        public static final int cam_name_TV=0x7f060068;
        public static final int cam_name=0x7f060069;
        public static final int camImage=0x7f060078;
        public static final int relativeLayoutInset=0x7f06006a;
        public static final int videoview_thumb=0x7f06006b;
        public static final int dummy_cam=0x7f06006c;
        public static final int new_sbm_image=0x7f06006d;
        public static final int progressBar1=0x7f06006e;
        public static final int switch1=0x7f06006f;
        public static final int simpleListView=0x7f060070;
        public static final int RelativeLayout033=0x7f060079;
        public static final int headerRL=0x7f060077;
        public static final int modusTV=0x7f0600aa;
        public static final int Switch03=0x7f0600a1;
        public static final int TextView08=0x7f0600a2;
        public static final int RelativeLayout012=0x7f0600ab;
        public static final int Switch02=0x7f0600a3;
        public static final int TextView09=0x7f0600a5;
        public static final int TextView10=0x7f0600a8;
        public static final int SeekBar01=0x7f060071;
        public static final int TextView11=0x7f060075;
        public static final int resolutionTV=0x7f0600a4;
        public static final int fpsTV=0x7f0600a7;
        public static final int SeekBar02=0x7f060073;
        public static final int Switch04=0x7f060076;
        public static final int checkBox1=0x7f06008b;
        public static final int ImageView01=0x7f0600a6;
        public static final int splashRL=0x7f0600ac;
        public static final int ImageView02=0x7f0600a9;
        public static final int textTV=0x7f060099;
        public static final int llFrame1=0x7f060098;
        public static final int textView01=0x7f060096;
        public static final int relativeLayoutIntro2345=0x7f060097;
        public static final int step1IV=0x7f06008d;
        public static final int textView02=0x7f06008e;
        public static final int step2IV=0x7f060090;
        public static final int textView03=0x7f060091;
        public static final int step3IV=0x7f060093;
        public static final int llStep1=0x7f06008c;
        public static final int llStep2=0x7f06008f;
        public static final int llStep3=0x7f060092;
        public static final int text3TV=0x7f060089;
        public static final int relativeLayoutIntro1=0x7f06008a;
        public static final int llFrame2=0x7f060088;
        public static final int textView04=0x7f060094;
        public static final int textView05=0x7f060095;
        public static final int simpleGripView=0x7f0600ae;
        public static final int versionNumberTV=0x7f0600ad;
        public static final int item_name=0x7f0600b0;
        public static final int connectButton=0x7f0600b1;
        public static final int textview_wifi_one_title=0x7f0600b2;
        public static final int textview_wifi_security_lable=0x7f0600b3;
        public static final int textview_wifi_security=0x7f0600b4;
        public static final int spinnerSecurity=0x7f0600b5;
        public static final int spinnerAlgorithm=0x7f0600b6;
        public static final int wifisListView=0x7f0600b7;
        public static final int keyFormatRL=0x7f0600ba;
        public static final int deTCKeyRL=0x7f0600bc;
        public static final int key1RL=0x7f0600be;
        public static final int key1Spinner=0x7f0600bf;
        public static final int key1ET=0x7f0600c0;
        public static final int key2RL=0x7f0600c1;
        public static final int key2Spinner=0x7f0600c2;
        public static final int key2ET=0x7f0600c3;
        public static final int key3RL=0x7f0600c4;
        public static final int key3Spinner=0x7f0600c5;
        public static final int key3ET=0x7f0600c6;
        public static final int key4RL=0x7f0600c7;
        public static final int key4Spinner=0x7f0600c8;
        public static final int key4ET=0x7f0600c9;
        public static final int spinnerAuthetication=0x7f0600b9;
        public static final int authetisationRL=0x7f0600b8;
        public static final int pass=0x7f0600af;
        public static final int username=0x7f06009c;
        public static final int fingerIV=0x7f06009a;
        public static final int textview_username_label=0x7f06009b;
        public static final int textview_password_label=0x7f06009d;
        public static final int edittext_password=0x7f06009e;
        public static final int showPassCB=0x7f06007a;
        public static final int dhcpSpinner=0x7f06007b;
        public static final int wifiSwitch=0x7f06007e;
        public static final int wifiSetupTV=0x7f06007d;
        public static final int wifiTouchableLL=0x7f06007c;
        public static final int movementAlarmSwitch=0x7f060082;
        public static final int movementAlarmTV=0x7f060081;
        public static final int movementAlarmTouchableLL=0x7f060080;
        public static final int audioAlarmSwitch=0x7f060085;
        public static final int audioAlarmTV=0x7f060084;
        public static final int audioAlarmTouchableLL=0x7f060083;
        public static final int footer_versionTV=0x7f060086;
        public static final int relativeLayout1=0x7f060087;
        public static final int seekBarMoution=0x7f0600a0;
        public static final int checkbox_password_style=0x7f06009f;
        public static final int actionbar_compat=0x7f060000;
        public static final int actionbar_compat_title=0x7f060001;
        public static final int actionbar_compat_item_refresh_progress=0x7f060002;
        public static final int actionbar_compat_item_refresh=0x7f060003;
        public static final int menu_refresh=0x7f060004;
        public static final int menu_save=0x7f0600ca;
        public static final int menu_delete=0x7f0600cb;
        public static final int menu_edit=0x7f0600cc;
    }
    public static final class layout {
        public static final int actionbar_compat=0x7f030000;
        /** An indeterminate progress indicator for use in the action bar.
         */
        public static final int actionbar_indeterminate_progress=0x7f030001;
        public static final int activity_sbm=0x7f030002;
        public static final int audio_alarm_settings=0x7f030003;
        public static final int cam_aliasename_view=0x7f030004;
        public static final int cam_details=0x7f030005;
        public static final int cam_in_live_view_grid=0x7f030006;
        public static final int cam_item_cams=0x7f030007;
        public static final int cam_item_search=0x7f030008;
        public static final int cam_item_search_add=0x7f030009;
        public static final int cam_switch=0x7f03000a;
        public static final int cams=0x7f03000b;
        public static final int controlls=0x7f03000c;
        public static final int edit_cam=0x7f03000d;
        public static final int footer_appversion=0x7f03000e;
        public static final int header_progressbar=0x7f03000f;
        public static final int instructions_sbm=0x7f030010;
        public static final int login_view=0x7f030011;
        public static final int movement_alarm_setttings=0x7f030012;
        public static final int overview=0x7f030013;
        public static final int search_cams=0x7f030014;
        public static final int selector_abutons_main=0x7f030015;
        public static final int selector_layout_background=0x7f030016;
        public static final int selector_mic_icon=0x7f030017;
        public static final int selector_photo_icon=0x7f030018;
        public static final int selector_speaker_icon=0x7f030019;
        public static final int shape_live_screen_frame=0x7f03001a;
        public static final int shape_round_corners=0x7f03001b;
        public static final int shape_round_corners_gray=0x7f03001c;
        public static final int shape_round_transparent=0x7f03001d;
        public static final int wifi_enter_pass_view=0x7f03001e;
        public static final int wifi_item=0x7f03001f;
        public static final int wifi_one_setting_view=0x7f030020;
        public static final int wifi_reboot_progress=0x7f030021;
        public static final int wifi_settings=0x7f030022;
        public static final int wifi_wep_dialog=0x7f030023;
    }
    public static final class menu {
        public static final int cam_details_abar=0x7f0b0000;
        public static final int search_abar=0x7f0b0001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int app_crashed=0x7f070001;
        public static final int app_crashed_content=0x7f070002;
        public static final int app_crashed_content2=0x7f070003;
        public static final int cancel=0x7f070004;
        public static final int dont_send=0x7f070005;
        public static final int send_report=0x7f070006;
        public static final int restart_app=0x7f070007;
        public static final int not_connected=0x7f070008;
        public static final int ok=0x7f070009;
        public static final int connection_failed=0x7f07000a;
        public static final int IDS_10_FPS=0x7f07000b;
        public static final int IDS_5_FPS=0x7f07000c;
        public static final int IDS_ADD=0x7f07000d;
        public static final int IDS_ADD_A_CAMERA=0x7f07000e;
        public static final int IDS_ALARM=0x7f07000f;
        public static final int IDS_AUDIO_ALARM=0x7f070010;
        public static final int IDS_AUDIO_DETECTED=0x7f070011;
        public static final int IDS_BACK=0x7f070012;
        public static final int IDS_BRIGHTNESS=0x7f070013;
        public static final int IDS_CAMERA_ADDRESS=0x7f070014;
        public static final int IDS_CAMERA_ADDRESS_DESC=0x7f070015;
        public static final int IDS_CAMERA_ADVANCED_SETUP=0x7f070016;
        public static final int IDS_CAMERA_ALIAS=0x7f070017;
        public static final int IDS_CAMERA_NOT_CONNECTED=0x7f070018;
        public static final int IDS_CAMERA_PASSWORD=0x7f070019;
        public static final int IDS_CAMERA_PORT=0x7f07001a;
        public static final int IDS_CAMERA_PORT_DESC=0x7f07001b;
        public static final int IDS_CAMERA_SETUP=0x7f07001c;
        public static final int IDS_CAMERA_USERNAME=0x7f07001d;
        public static final int IDS_CAMERA=0x7f07001e;
        public static final int IDS_CAMERAS=0x7f07001f;
        public static final int IDS_CANCEL=0x7f070020;
        public static final int IDS_CONFIRM=0x7f070021;
        public static final int IDS_CONNECT=0x7f070022;
        public static final int IDS_CONNECTING_CAMERA=0x7f070023;
        public static final int IDS_CONNECTION_LOST=0x7f070024;
        public static final int IDS_CONTRAST=0x7f070025;
        public static final int IDS_CONTROLS=0x7f070026;
        public static final int IDS_EDIT=0x7f070027;
        public static final int IDS_ERROR=0x7f070028;
        public static final int IDS_ERROR_CAMERA_ADDRESS=0x7f070029;
        public static final int IDS_ERROR_CAMERA_LOGIN=0x7f07002a;
        public static final int IDS_ERROR_GENERIC=0x7f07002b;
        public static final int IDS_ERROR_INTERNET=0x7f07002c;
        public static final int IDS_ERROR_OCCURED=0x7f07002d;
        public static final int IDS_FADE_OUT=0x7f07002e;
        public static final int IDS_FADE_OUT_DESC=0x7f07002f;
        public static final int IDS_FAQ=0x7f070030;
        public static final int IDS_FLIP=0x7f070031;
        public static final int IDS_FLIP_DESC=0x7f070032;
        public static final int IDS_FPS=0x7f070033;
        public static final int IDS_FULL_SPEED=0x7f070034;
        public static final int IDS_HOLD_TO_TALK=0x7f070035;
        public static final int IDS_IS_NOT_CONNECTED=0x7f070036;
        public static final int IDS_LIVE_MODE=0x7f070037;
        public static final int IDS_MIRROR=0x7f070038;
        public static final int IDS_MIRROR_DESC=0x7f070039;
        public static final int IDS_MODE_50HZ=0x7f07003b;
        public static final int IDS_MODE_60HZ=0x7f07003c;
        public static final int IDS_MODE_OUTDOOR=0x7f07003d;
        public static final int IDS_MODE=0x7f07003a;
        public static final int IDS_MODIFY=0x7f07003e;
        public static final int IDS_MOTION_ALARM=0x7f07003f;
        public static final int IDS_MOTION_DETECTED=0x7f070040;
        public static final int IDS_MY_CAMERA=0x7f070041;
        public static final int IDS_NETWORK_CONFIGURATION=0x7f070042;
        public static final int IDS_NETWORK_SCAN=0x7f070043;
        public static final int IDS_START=0x7f070044;
        public static final int IDS_NEXT=0x7f070045;
        public static final int IDS_NO_CAMERA_CONFIGURED=0x7f070046;
        public static final int IDS_NO_DEVICES_FOUND=0x7f070047;
        public static final int IDS_OK=0x7f070048;
        public static final int IDS_PREVIOUS=0x7f070049;
        public static final int IDS_RES_QQVGA=0x7f07004a;
        public static final int IDS_RES_QVGA=0x7f07004b;
        public static final int IDS_RES_VGA=0x7f07004c;
        public static final int IDS_RESOLUTION=0x7f07004d;
        public static final int IDS_SAVE=0x7f07004e;
        public static final int IDS_SELECT=0x7f07004f;
        public static final int IDS_SCAN=0x7f070050;
        public static final int IDS_SCANNING_NETWORK=0x7f070051;
        public static final int IDS_SET_UP_CAMERA=0x7f070052;
        public static final int IDS_SETTINGS=0x7f070053;
        public static final int IDS_SHARE=0x7f070054;
        public static final int IDS_SHORT_ANSWER=0x7f070055;
        public static final int IDS_SHORT_QUESTION=0x7f070056;
        public static final int IDS_SNAPSHOT=0x7f070057;
        public static final int IDS_TALK_METHOD=0x7f070058;
        public static final int IDS_TALKBACK=0x7f070059;
        public static final int IDS_TALKBACK_DESC=0x7f07005a;
        public static final int IDS_TAP_TO_TALK=0x7f07005b;
        public static final int IDS_TOO_LONG_USERNAME=0x7f07005c;
        public static final int IDS_USER_SETUP=0x7f07005d;
        public static final int IDS_VIEW=0x7f07005e;
        public static final int IDS_CHECK_IT=0x7f07005f;
        public static final int IDS_ALARM_SETTINGS=0x7f070063;
        public static final int IDS_WIRELESS_NETWORK=0x7f070062;
        public static final int IDS_LED=0x7f070060;
        public static final int IDS_LED_DESC=0x7f070061;
        public static final int IDS_EASY_SETUP=0x7f07007b;
        public static final int IDS_NO_CAMERA_FOUND_TITLE=0x7f07007c;
        public static final int IDS_NO_CAM_FOUND_DESC=0x7f07007d;
        public static final int IDS_SEARCH_AGAIN=0x7f07007e;
        public static final int IDS_PASSWORD=0x7f07006f;
        public static final int IDS_LOGIN=0x7f07006e;
        public static final int IDS_PLEASE_ENTER_CAM_LOGIN=0x7f07006d;
        public static final int IDS_WEP_ENCRYPTED_NETWORK=0x7f07006b;
        public static final int IDS_REMOVE_CABLE_AND_WAIT=0x7f070069;
        public static final int IDS_WLAN=0x7f070065;
        public static final int IDS_MOVEMENT_ALARM=0x7f070066;
        public static final int IDS_ALARM_SOUND=0x7f070067;
        public static final int IDS_WIFI_SETTINGS=0x7f070068;
        public static final int IDS_ENTER_WIFI_PASSWORD=0x7f07006a;
        public static final int IDS_EASY_SETUP1=0x7f070074;
        public static final int IDS_EASY_SETUP2=0x7f070075;
        public static final int IDS_EASY_SETUP3=0x7f070076;
        public static final int IDS_EASY_SETUP4=0x7f070077;
        public static final int IDS_EASY_SETUP_CABLE=0x7f070078;
        public static final int IDS_EASY_SETUP_POWER=0x7f070079;
        public static final int IDS_EASY_SETUP_DONOT=0x7f07007a;
        public static final int IDS_INSTRUCTIONS=0x7f070073;
        public static final int IDS_IMPORTANT_NOTICE=0x7f070072;
        public static final int IDS_IMPORTANT=0x7f070071;
        public static final int IDS_SKIP_WIZARD=0x7f070070;
        public static final int IDS_CAMERA_LOGIN=0x7f07006c;
        public static final int IDS_CHOOSE_A_NETWORK=0x7f070064;
        public static final int IDS_SKIP_WLAN_SETUP=0x7f07007f;
        public static final int IDS_NWSVR_DDNS_QUESTION=0x7f070080;
        public static final int IDS_CONNECTION_ERROR=0x7f070081;
        public static final int IDS_YES=0x7f070082;
        public static final int IDS_NO=0x7f070083;
        public static final int IDS_WIZARD_WIFI_SCAN_TITLE=0x7f070084;
        public static final int IDS_WIZARD_WIFI_SCAN_DESC=0x7f070085;
        public static final int IDS_VERSION=0x7f070086;
        public static final int IDS_NEEDED_ADMINISTRATOR_ACCOUNT=0x7f070087;
        public static final int IDS_MOTION_SENSITIVITY=0x7f070088;
        public static final int IDS_SOUND_SENSITIVITY=0x7f070089;
        public static final int IDS_FULL_SCREEN=0x7f07008a;
        public static final int IDS_MAC_ADDRESS=0x7f07008b;
        public static final int IDS_MAC_ADDRESS_WIFI=0x7f07008c;
        public static final int IDS_WRONG_MANUFACTURER=0x7f07008d;
        public static final int IDS_NO_WIRELESS_NETWORKS_FOUND=0x7f07008e;
        public static final int IDS_SBM_PRODUCT_PAGE=0x7f07008f;
        public static final int IDS_SBM_MANAGER=0x7f070090;
        public static final int IDS_MENU_EDIT=0x7f070092;
        public static final int IDS_MENU_DELETE=0x7f070093;
        public static final int IDS_DELETE=0x7f070091;
        public static final int IDS_BUTTON_GO=0x7f070094;
        public static final int IDS_CAMERA_NAME_CHANGE_TITLE=0x7f070096;
        public static final int IDS_CAMERA_NAME_CHANGE_LABLE=0x7f070097;
        public static final int IDS_CAMERA_NAME_NEW_LABLE=0x7f070098;
        public static final int IDS_WIFI_ONE_TITLE=0x7f070099;
        public static final int IDS_NEW_FLAG_DESCRIPTION=0x7f070095;
        public static final int IDS_SECURITY=0x7f07009a;
        public static final int IDS_WIFI_PASSWORD=0x7f07009b;
        public static final int IDS_PASSWORD_STYLE_USAGE=0x7f07009c;
        public static final int IDS_PLEASE_ENTER_WIFI_LOGIN=0x7f07009d;
        public static final int IDS_REMOVE_FROM_STORAGE=0x7f07009e;
        public static final int IDS_SPEAK_NOW=0x7f07009f;
        public static final int IDS_RECORDING=0x7f0700a0;
        public static final int IDS_AUTO=0x7f0700a1;
        public static final int IDS_MANUAL=0x7f0700a2;
        public static final int IDS_WIFIS_FOUND=0x7f0700a3;
        public static final int IDS_SENSITIVE=0x7f0700a4;
        public static final int IDS_INSENSITIVE=0x7f0700a5;
        public static final int IDS_UNKNOWN=0x7f0700a6;
        public static final int IDS_NO_WIFI_CONFIG=0x7f0700a7;
        public static final int IDS_INTRO_TEXT1=0x7f0700a8;
        public static final int IDS_INTRO_TEXT2=0x7f0700a9;
        public static final int IDS_INTRO_TEXT3=0x7f0700aa;
        public static final int IDS_INTRO_TEXT4=0x7f0700ab;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class styleable {
        /** Attribute ids of the AppTheme styleable.
         */
        public static final int[] AppTheme = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#actionbarCompatTitleStyle}
         attribute's value can be found in the {@link #AppTheme} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int AppTheme_actionbarCompatTitleStyle = 0;
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#actionbarCompatItemStyle}
         attribute's value can be found in the {@link #AppTheme} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int AppTheme_actionbarCompatItemStyle = 1;
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#actionbarCompatItemHomeStyle}
         attribute's value can be found in the {@link #AppTheme} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int AppTheme_actionbarCompatItemHomeStyle = 2;
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#actionbarCompatProgressIndicatorStyle}
         attribute's value can be found in the {@link #AppTheme} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 3;
        /** Attribute ids of the BezelImageView styleable.
         */
        public static final int[] BezelImageView = {
            0x7f010004, 0x7f010005
        };
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#borderDrawable}
         attribute's value can be found in the {@link #BezelImageView} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int BezelImageView_borderDrawable = 1;
        /**
         <p>This symbol is the offset where the {@link de.melrato.sbm.R.attr#maskDrawable}
         attribute's value can be found in the {@link #BezelImageView} array.


         <p>Use with
         {@link android.content.res.TypedArray#getResourceId}, */
        public static final int BezelImageView_maskDrawable = 0;
    }
}
