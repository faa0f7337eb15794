package it.zalrerio.android;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558430;

        private string() {}
    }

    public static final class color {

        public static int launcher_background = 2131034166;

        public static int zalrerio_cream = 2131034181;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165287;

        public static int ic_oquino_mark = 2131165288;

        public static int ic_launcher_foreground = 2131165286;

        public static int zalrerio_opening = 2131165302;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ZalreRio = 2131624206;

        private style() {}
    }
}
