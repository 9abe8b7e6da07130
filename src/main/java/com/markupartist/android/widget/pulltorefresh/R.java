package com.markupartist.android.widget.pulltorefresh;

public final class R {
    public static final class drawable {
        public static final int ic_pulltorefresh_arrow = 0x7f020067;
        public static final int icon = 0x7f020068;
        public static final int pull_to_refresh_header_background = 0x7f02006c;
    }
    public static final class id {
        public static final int pull_header = 0x7f05006c;
        public static final int pull_to_refresh_header = 0x7f05006d;
        public static final int pull_to_refresh_image = 0x7f050070;
        public static final int pull_to_refresh_progress = 0x7f05006f;
        public static final int pull_to_refresh_text = 0x7f050071;
        public static final int relativeLayout1 = 0x7f05006e;
    }
    public static final class layout {
        public static final int pull_header = 0x7f03002f;
        public static final int pull_to_refresh_header = 0x7f030030;
    }
    public static final class string {
        public static final int pull_to_refresh_pull_label = 0x7f070003;
        public static final int pull_to_refresh_refreshing_label = 0x7f070005;
        public static final int pull_to_refresh_release_label = 0x7f070004;
        public static final int pull_to_refresh_tap_label = 0x7f070006;
    }
}
