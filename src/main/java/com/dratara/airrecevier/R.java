package com.dratara.airrecevier;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int heading=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int image=0x7f020004;
        public static final int off=0x7f020005;
        public static final int offlight=0x7f020006;
        public static final int on=0x7f020007;
        public static final int onlight=0x7f020008;
    }
    public static final class id {
        public static final int imageView1=0x7f060002;
        public static final int imageView2=0x7f060001;
        public static final int imageView3=0x7f060000;
        public static final int imageView4=0x7f060003;
        public static final int scrollView1=0x7f060004;
        public static final int startAppBanner=0x7f060006;
        public static final int textView1=0x7f060005;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
