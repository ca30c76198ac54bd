package com.sytevel.MAHJONG222;

/** Application-wide resource accessor.

    <p>This generated class contains references to all defined resources.
    Access to these resources should be through this class.
*/
@SuppressWarnings("all")
public final class R {

    private R() {}

     public static final class anim {

        public static int fadein = 2130771996;
        public static int fadeout = 2130771997;

        private anim() {}
    }
     public static final class color {

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int white = 2131034898;

        private color() {}
    }
     public static final class drawable {

        public static int background = 2131165306;
        public static int exit_dialog_background = 2131165339;
        public static int exit_dialog_constraint = 2131165340;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int no_internet = 2131165423;
        public static int notification_icon = 2131165431;
        public static int round_button_no = 2131165438;
        public static int round_button_yes = 2131165439;

        private drawable() {}
    }

    /** Font assets.
     * Each one can be referenced by the resource id for use in layouts and views.
     *     <pre>
     *         &lt;TextView
     *             android:fontFamily="@font/poppins"
     *             ... /&gt;
     *     </pre>
     */
     public static final class font {

        public static int poppins = 2131230720;
        public static int roboto = 2131230721;

        private font() {}
    }
     public static final class id {

        public static int button_no = 2131296357;
        public static int button_no_internet = 2131296358;
        public static int button_yes = 2131296359;
        public static int cardViewExit = 2131296363;
        public static int constraintApakah = 2131296386;
        public static int constraintButton = 2131296387;
        public static int constraintExitDialog = 2131296388;
        public static int constraintKeluarAplikasi = 2131296389;
        public static int customView = 2131296402;
        public static int main = 2131296516;
        public static int maintenance_button = 2131296517;
        public static int maintenance_logo = 2131296518;
        public static int maintenance_title = 2131296519;
        public static int no_internet_background = 2131296591;
        public static int no_internet_logo = 2131296592;
        public static int progress_bar = 2131296634;
        public static int splash_background = 2131296688;
        public static int splash_logo = 2131296689;
        public static int textViewApakah = 2131296732;
        public static int textViewKeluarAplikasi = 2131296733;
        public static int title_no_internet = 2131296746;
        public static int update_button = 2131296767;
        public static int update_logo = 2131296768;
        public static int update_title = 2131296769;
        public static int version = 2131296771;
        public static int webview = 2131296781;

        private id() {}
    }
     public static final class layout {

        public static int activity_main = 2131492892;
        public static int activity_menu = 2131492893;
        public static int activity_splashscreen = 2131492894;
        public static int exit_dialog = 2131492912;

        private layout() {}
    }

    /** Launcher icons.
     * Launcher icons should be referenced using this definition, i.e. @mipmap/ic_launcher
     * so that the best resolution is chosen for the various device densities.
     * <pre>
     *         &lt;ImageView
     *             android:src="@mipmap/ic_launcher"
     *             ... /&gt;
     *     </pre>
     */
     public static final class mipmap {

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }
     public static final class string {

        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820615;
        public static int google_api_key = 2131820616;
        public static int google_app_id = 2131820617;
        public static int google_crash_reporting_api_key = 2131820618;
        public static int google_storage_bucket = 2131820619;
        public static int project_id = 2131820728;

        private string() {}
    }
     public static final class style {

        public static int AppTheme_Translucent = 2131886091;
        public static int Base_Theme_SeamlessAPK = 2131886201;
        public static int MainActivity = 2131886372;
        public static int SplashScreen = 2131886486;

        private style() {}
    }
     public static final class xml {

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {}
    }
}
