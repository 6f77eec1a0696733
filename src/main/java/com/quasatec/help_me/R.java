package com.quasatec.help_me;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int app_icon_error=0x7f020001;
        public static final int app_icon_small=0x7f020002;
        public static final int drawer_shadow=0x7f020003;
        public static final int ic_drawer=0x7f020004;
        public static final int layout_selector=0x7f020005;
        public static final int menu_about=0x7f020006;
        public static final int menu_email_me=0x7f020007;
        public static final int menu_floating=0x7f020008;
        public static final int menu_prime_upgrade=0x7f020009;
        public static final int menu_rate_me=0x7f02000a;
        public static final int menu_settings=0x7f02000b;
        public static final int menu_tips=0x7f02000c;
        public static final int shape_layout_normal=0x7f02000d;
        public static final int shape_layout_on_focus=0x7f02000e;
        public static final int shape_layout_on_pressed=0x7f02000f;
        public static final int shape_notice_count=0x7f020010;
    }
    public static final class id {
        public static final int btnTestCall=0x7f08001b;
        public static final int btnTestSms=0x7f08001a;
        public static final int cBoxEnableHelpMe=0x7f08000a;
        public static final int cBoxIncludeBttyInfo=0x7f080017;
        public static final int cBoxIncludeGpsInfo=0x7f080015;
        public static final int cBoxLowBttyTrigger=0x7f080013;
        public static final int content_frame=0x7f080002;
        public static final int drawer_layout=0x7f080001;
        public static final int eTextCustomeSmsContent=0x7f080018;
        public static final int eTextHelpMeTimer=0x7f080011;
        public static final int icon=0x7f08001d;
        public static final int itemAboutMe=0x7f08001f;
        public static final int itemEmailme=0x7f080021;
        public static final int itemSetting=0x7f080020;
        public static final int label=0x7f08001e;
        public static final int left_drawer=0x7f080003;
        public static final int lytEnableHelpMe=0x7f080009;
        public static final int lytGooglePlusBeta=0x7f080005;
        public static final int lytHelpMeTimer=0x7f080010;
        public static final int lytIncludeBttyInfo=0x7f080016;
        public static final int lytIncludeGpsInfo=0x7f080014;
        public static final int lytLowBttyTrigger=0x7f080012;
        public static final int lytPermissions=0x7f080007;
        public static final int lytSelectContact=0x7f08000b;
        public static final int lytTranslation=0x7f080008;
        public static final int lytXDAThread=0x7f080006;
        public static final int lyt_navi=0x7f08001c;
        public static final int main_settings=0x7f080000;
        public static final int rBtnTriggerBoth=0x7f08000f;
        public static final int rBtnTriggerCall=0x7f08000d;
        public static final int rBtnTriggerSendSms=0x7f08000e;
        public static final int txtAppVersion=0x7f080004;
        public static final int txtGpsTextExample=0x7f080019;
        public static final int txtSelectContact=0x7f08000c;
    }
    public static final class layout {
        public static final int activity_main_slide=0x7f030000;
        public static final int fragment_about_me=0x7f030001;
        public static final int fragment_settings=0x7f030002;
        public static final int list_navi=0x7f030003;
    }
    public static final class menu {
        public static final int settings_menu=0x7f070000;
    }
    public static final class string {
        public static final int about_app=0x7f050008;
        public static final int all_feature_unlocked=0x7f050017;
        public static final int app_name=0x7f050000;
        public static final int both=0x7f050032;
        public static final int check_all=0x7f050009;
        public static final int custom_sms_text=0x7f05003d;
        public static final int custom_sms_text_gps=0x7f05003e;
        public static final int day=0x7f050023;
        public static final int delete_contact=0x7f05002e;
        public static final int don_t_show_again=0x7f050011;
        public static final int down=0x7f05001e;
        public static final int drawer_close=0x7f05000c;
        public static final int drawer_open=0x7f05000b;
        public static final int email=0x7f050006;
        public static final int emergency_action_time=0x7f050033;
        public static final int emergency_action_time_desc=0x7f050034;
        public static final int enable_help_me=0x7f050002;
        public static final int enable_help_me_desc=0x7f050003;
        public static final int enable_help_me_note=0x7f050004;
        public static final int error=0x7f050010;
        public static final int hr=0x7f050024;
        public static final int include_btty=0x7f05003a;
        public static final int include_btty_desc=0x7f05003b;
        public static final int include_gps=0x7f050038;
        public static final int include_gps_desc=0x7f050039;
        public static final int item_already_owned=0x7f050018;
        public static final int last_inactive_time=0x7f050022;
        public static final int later=0x7f050014;
        public static final int left=0x7f05001f;
        public static final int loading=0x7f05001c;
        public static final int loading_apps=0x7f05000f;
        public static final int low_btty_trigger=0x7f050035;
        public static final int low_btty_trigger_content=0x7f050037;
        public static final int low_btty_trigger_desc=0x7f050036;
        public static final int map_location_error=0x7f05004a;
        public static final int maximum=0x7f05001a;
        public static final int min=0x7f050025;
        public static final int minimum=0x7f05001b;
        public static final int network_error=0x7f050049;
        public static final int open=0x7f05000e;
        public static final int prime_purchase_verified=0x7f050016;
        public static final int purchase_cancel=0x7f050012;
        public static final int purchase_successful_msg=0x7f050015;
        public static final int rate=0x7f050007;
        public static final int right=0x7f050020;
        public static final int sec=0x7f050026;
        public static final int select_contact=0x7f050027;
        public static final int select_contact_add=0x7f05002d;
        public static final int select_contact_call=0x7f05002b;
        public static final int select_contact_desc=0x7f050028;
        public static final int select_contact_empty=0x7f05003c;
        public static final int select_contact_full=0x7f05002a;
        public static final int select_contact_new=0x7f05002c;
        public static final int select_contact_test=0x7f050029;
        public static final int settings=0x7f050001;
        public static final int settings_about_translation=0x7f050019;
        public static final int settings_about_translation_desc=0x7f05004c;
        public static final int test=0x7f05003f;
        public static final int test_call=0x7f050046;
        public static final int test_call_desc=0x7f050047;
        public static final int test_call_run=0x7f050048;
        public static final int test_sms=0x7f050040;
        public static final int test_sms_content1=0x7f050043;
        public static final int test_sms_content2=0x7f050044;
        public static final int test_sms_content3=0x7f050045;
        public static final int test_sms_desc=0x7f050041;
        public static final int test_sms_run=0x7f050042;
        public static final int today=0x7f05000d;
        public static final int trigger_action=0x7f05002f;
        public static final int trigger_action_call=0x7f050030;
        public static final int trigger_action_sms=0x7f050031;
        public static final int trigger_time=0x7f050021;
        public static final int uncheck_all=0x7f05000a;
        public static final int unknown_number=0x7f05004b;
        public static final int up=0x7f05001d;
        public static final int update_prime=0x7f050005;
        public static final int update_prime_desc=0x7f050013;
    }
    public static final class style {
        public static final int Theme_TransparentMap=0x7f060000;
    }
    public static final class xml {
        public static final int device_admin=0x7f040000;
    }
}
