package de.weltavex;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_pause=0x7f020000;
        public static final int btn_pause_big=0x7f020001;
        public static final int btn_play=0x7f020002;
        public static final int btn_play_big=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int info_bg=0x7f020005;
        public static final int info_logo=0x7f020006;
        public static final int loading_screen_logo=0x7f020007;
        public static final int menu_facebook=0x7f020008;
        public static final int menu_genre=0x7f020009;
        public static final int menu_info=0x7f02000a;
        public static final int menu_istanbul=0x7f02000b;
        public static final int menu_radio=0x7f02000c;
        public static final int radio_appname_bg=0x7f02000d;
        public static final int radio_appname_logo=0x7f02000e;
        public static final int radio_default_bg=0x7f02000f;
        public static final int radio_title_bg=0x7f020010;
        public static final int radio_title_outline=0x7f020011;
        public static final int radio_volume_bg=0x7f020012;
    }
    public static final class id {
        public static final int ProgressBar=0x7f060002;
        public static final int SplashScreen=0x7f06000c;
        public static final int bottom_bar=0x7f060006;
        public static final int button_play=0x7f060007;
        public static final int info_logo=0x7f060004;
        public static final int menu_facebook=0x7f060011;
        public static final int menu_genre=0x7f06000e;
        public static final int menu_info=0x7f060012;
        public static final int menu_istanbul=0x7f060010;
        public static final int placeholder=0x7f06000f;
        public static final int radio_genre=0x7f060009;
        public static final int radio_genre_name=0x7f06000a;
        public static final int radio_img=0x7f060005;
        public static final int seekbar=0x7f060008;
        public static final int song_title=0x7f06000b;
        public static final int splash=0x7f060000;
        public static final int splashscreen=0x7f060003;
        public static final int menu_radio=0x7f06000d;
        public static final int webview=0x7f060001;
    }
    public static final class layout {
        public static final int app=0x7f030000;
        public static final int facebook=0x7f030001;
        public static final int info=0x7f030002;
        public static final int istanbul=0x7f030003;
        public static final int radio=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int menu_radio=0x7f040001;
        public static final int menu_radio_cond=0x7f040002;
        public static final int menu_istanbul=0x7f040003;
        public static final int menu_istanbul_cond=0x7f040004;
        public static final int menu_facebook=0x7f040005;
        public static final int menu_facebook_cond=0x7f040006;
        public static final int menu_info=0x7f040007;
        public static final int menu_info_cond=0x7f040008;
        public static final int menu_genre=0x7f040009;
        public static final int menu_genre_cond=0x7f04000a;
        public static final int AlertButtonOk=0x7f04000b;
        public static final int DialogErrorTitle=0x7f04000c;
        public static final int DialogErrorText_Streaming=0x7f04000d;
        public static final int DialogErrorText_InitPlayer=0x7f04000e;
        public static final int DialogErrorText_Connection=0x7f04000f;
        public static final int DialogText_Connecting=0x7f040010;
        public static final int ExitDialogTitle=0x7f040011;
        public static final int ExitDialogText=0x7f040012;
        public static final int AlertButtonYes=0x7f040013;
        public static final int AlertButtonNo=0x7f040014;
    }
}
