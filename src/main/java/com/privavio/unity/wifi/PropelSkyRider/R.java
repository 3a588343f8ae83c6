package com.privavio.unity.wifi.PropelSkyRider;

public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
    }

    public static final class id {
        public static final int unity_container = 2131230720;
    }

    public static final class layout {
        public static final int activity_custom_unity_player = 2130903040;
    }

    public static final class raw {
        public static final int robot = 2130968576;
        public static final int robot2 = 2130968577;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int app_update_later = 2131034115;
        public static final int app_update_new_version = 2131034116;
        public static final int app_update_ok = 2131034117;
        public static final int app_update_start = 2131034118;
        public static final int app_update_title = 2131034119;
        public static final int ijkplayer_dummy = 2131034114;
        public static final int jl_plugin_name = 2131034113;
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131165184;
    }
}
