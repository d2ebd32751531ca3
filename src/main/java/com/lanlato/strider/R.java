package com.lanlato.strider;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2130837507;
        public static int ink = 2130837511;
        public static int accent = 2130837504;
        public static int muted = 2130837512;
        public static int panel = 2130837515;
        public static int ic_bg = 2130837510;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int widget_bg = 2130968597;
        public static int ic_stat_steps = 2130968583;
        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class id {
        private id() {
        }

        public static int widget_steps = 2131034200;
        public static int widget_root = 2131034199;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_steps = 2131165193;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
        public static int widget_label = 2131296343;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Strider = 2131361802;
    }
    
    public static final class xml {
        private xml() {
        }
        public static int step_widget_info = 2131492864;
    }
    
    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
