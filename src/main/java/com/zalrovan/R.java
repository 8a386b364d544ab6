package com.zalrovan;

public final class R {
    public static final class array {
        public static final int listDisplayValues=0x7f050000;
        public static final int listReturnValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int APP_BACKGROUND_COLOR=0x7f060000;
        public static final int APP_COLUMN_EVEN_ROW_COLOR=0x7f060004;
        public static final int APP_COLUMN_HEADER_COLOR=0x7f060001;
        public static final int APP_COLUMN_HEADER_TEXT_COLOR=0x7f060002;
        public static final int APP_COLUMN_ODD_ROW_COLOR=0x7f060003;
        public static final int EVENT_TEXT_COLOR=0x7f06000c;
        public static final int TIME_CRIT_COLOR=0x7f060008;
        public static final int TIME_DONE_COLOR=0x7f06000b;
        public static final int TIME_NORMAL_COLOR=0x7f060005;
        public static final int TIME_NORMAL_TIMER_COLOR=0x7f060006;
        public static final int TIME_STEEP_COLOR=0x7f060009;
        public static final int TIME_STEEP_TIMER_COLOR=0x7f06000a;
        public static final int TIME_WARN_COLOR=0x7f060007;
    }
    public static final class drawable {
        public static final int ic_launcher_zalrovan=0x7f020000;
        public static final int ic_menu_add=0x7f020001;
        public static final int ic_menu_archive=0x7f020002;
        public static final int ic_menu_delete=0x7f020003;
        public static final int ic_menu_help=0x7f020004;
        public static final int ic_menu_info_details=0x7f020005;
        public static final int ic_menu_preferences=0x7f020006;
        public static final int ic_menu_save=0x7f020007;
        public static final int ic_stat_notify_zalrovan=0x7f020008;
        public static final int icon=0x7f020009;
    }
    public static final class id {
        public static final int AddEdit=0x7f09000a;
        public static final int BoilTime=0x7f090001;
        public static final int Cancel=0x7f090002;
        public static final int Delete=0x7f09000b;
        public static final int EventBoilLength=0x7f090007;
        public static final int EventBoilLengthDesc=0x7f090006;
        public static final int EventDesc=0x7f090005;
        public static final int EventSteepLength=0x7f090009;
        public static final int EventSteepLengthDesc=0x7f090008;
        public static final int InstructText=0x7f09000d;
        public static final int OK=0x7f090003;
        public static final int ProfileName=0x7f09001b;
        public static final int StaticText=0x7f090000;
        public static final int TitleInstructText=0x7f09000c;
        public static final int aboutapp=0x7f090021;
        public static final int add_event=0x7f090016;
        public static final int boiltimeinfo=0x7f09000f;
        public static final int buttons=0x7f090019;
        public static final int delete=0x7f09001f;
        public static final int event_scroll_view=0x7f090015;
        public static final int event_table=0x7f090017;
        public static final int events=0x7f09001a;
        public static final int instructions=0x7f090022;
        public static final int main_layout=0x7f09000e;
        public static final int new_profile=0x7f09001c;
        public static final int open=0x7f09001d;
        public static final int preferences=0x7f090020;
        public static final int profile_name=0x7f090010;
        public static final int reset=0x7f090014;
        public static final int save=0x7f09001e;
        public static final int scroll_view=0x7f090004;
        public static final int start_stop=0x7f090013;
        public static final int timer=0x7f090011;
        public static final int timerbuttons=0x7f090012;
        public static final int titleRow=0x7f090018;
    }
    public static final class layout {
        public static final int boil_time_dialog=0x7f030000;
        public static final int event_dialog=0x7f030001;
        public static final int instruct_dialog=0x7f030002;
        public static final int main=0x7f030003;
        public static final int profile_name_dialog=0x7f030004;
    }
    public static final class menu {
        public static final int main_menu=0x7f080000;
    }
    public static final class string {
        public static final int InvalidBoilLength=0x7f07000a;
        public static final int ValidBoilLength=0x7f07000b;
        public static final int about=0x7f070002;
        public static final int aboutapp=0x7f070017;
        public static final int add_event=0x7f070008;
        public static final int app_name=0x7f070000;
        public static final int app_version=0x7f070001;
        public static final int brewing_settings=0x7f070019;
        public static final int copyright=0x7f070003;
        public static final int crash_dialog_comment_prompt=0x7f070029;
        public static final int crash_dialog_ok_toast=0x7f07002a;
        public static final int crash_dialog_text=0x7f070028;
        public static final int crash_dialog_title=0x7f070027;
        public static final int crash_settings=0x7f07001b;
        public static final int crash_toast_text=0x7f070026;
        public static final int default_boil_time=0x7f070022;
        public static final int default_profile_name=0x7f070009;
        public static final int delete=0x7f070015;
        public static final int delete_profile_msg=0x7f07000c;
        public static final int enable_crash_reporting=0x7f07001d;
        public static final int enable_insistent=0x7f07001e;
        public static final int enable_pre_event=0x7f070020;
        public static final int enable_single_notification=0x7f07001c;
        public static final int enable_vibrate=0x7f07001f;
        public static final int event_col_2=0x7f07000f;
        public static final int event_col_3=0x7f070010;
        public static final int event_col_4=0x7f070011;
        public static final int event_notification_settings=0x7f07001a;
        public static final int event_notification_sound=0x7f070023;
        public static final int event_title=0x7f07000e;
        public static final int instructions=0x7f070018;
        public static final int load_profile_msg=0x7f07000d;
        public static final int new_profile=0x7f070012;
        public static final int open=0x7f070013;
        public static final int pause=0x7f070005;
        public static final int pre_event_notification_sound=0x7f070025;
        public static final int pre_event_time=0x7f070021;
        public static final int preferences=0x7f070016;
        public static final int reset=0x7f07002b;
        public static final int restart=0x7f070007;
        public static final int resume=0x7f070006;
        public static final int save=0x7f070014;
        public static final int session_notification_sound=0x7f070024;
        public static final int start=0x7f070004;
    }
    public static final class xml {
        public static final int userpreferences=0x7f040000;
    }
}
