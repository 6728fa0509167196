package solsalor.aloraplus;

/**
 * Resource identifiers of this package.
 */
public final class R {
    private R() {}

    /**
     * Animation resources.
     */
    public static final class anim {
        public static int slider_hori_fromleft = 2130837548;
        public static int slider_hori_fromright = 2130837549;
        private anim() {}
    }

    /**
     * Color resources.
     */
    public static final class color {
        public static int solsalor_blue = 2131034139;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        private color() {}
    }

    /**
     * Dimension resources.
     */
    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        private dimen() {}
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        /**
         * Backward arrow
         */
        public static int backarrow = 2131165307;
        public static int home_health_software_img = 2131165321;
        public static int ic_launcher = 2131165332;
        public static int logo_solsalor_blue = 2131165342;
        public static int plus_img = 2131165415;
        /**
         * Splash image
         */
        public static int splash_img = 2131165416;
        private drawable() {}
    }

    /**
     * Identifiers for views.
     */
    public static final class id {
        public static int solsalor_logo = 2131230791;
        public static int blue_view = 2131230807;
        public static int home_health_software_logo = 2131230910;
        public static int mainBrowserLayout = 2131230937;
        public static int mainChildLayout = 2131230938;
        /**
         * Close button
         */
        public static int mainCloseButton = 2131230939;
        public static int mainRootLayout = 2131230940;
        /**
         * webview for main content
         */
        public static int mainWebView = 2131230941;
        public static int plus_logo = 2131231044;
        /**
         * Swipe refresh layout
         */
        public static int swipeRefreshLayout = 2131231116;
        private id() {}
    }

    /**
     * Layout resources.
     */
    public static final class layout {
        /**
         * Main UI layout
         */
        public static int activity_main = 2131427356;
        /**
         * Splash screen layout
         */
        public static int splash = 2131427435;
        private layout() {}
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        /**
         * App icon
         */
        public static int ic_launcher = 2131558400;
        /**
         * Rounded App icon
         */
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    /**
     * Raw resources.
     */
    public static final class raw {
        public static int aloraplus_cert = 2131689472;
        public static int custom_cert = 2131689473;
        private raw() {}
    }

    /**
     * String resources.
     */
    public static final class string {
        /**
         * Application name
         */
        public static int app_name = 2131755036;
        private string() {}
    }

    /**
     * Style resources.
     */
    public static final class style {
        public static int AppTheme = 2131820555;
        /**
         * Splash main theme
         */
        public static int SplashTheme = 2131820948;
        private style() {}
    }

    /**
     * XML resources.
     */
    public static final class xml {
        /**
         * Network security config
         */
        public static int network_security_config = 2131951616;
        private xml() {}
    }
}
