package com.tellatia.app;

/**
 * Resource identifiers for the resources declared under {@code res/}.
 */
public final class R {

    private R() {
        // This class is not meant to be instantiated.
    }

    public static final class color {
        public static int ic_launcher_background = 0x7F04002C;
        public static int tellatia_orange = 0x7F040031;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7F060025;
        public static int ic_notification = 0x7F060026;

        private drawable() {
        }
    }

    public static final class layout {
        public static int widget_loading = 0x7F0A0492;

        private layout() {
        }
    }

    public static final class xml {
        public static int tellatia_widget_info = 0x7F100000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F0D0001;
        public static int widget_description = 0x7F0D005A;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Tellatia = 0x7F0E002A;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0B0000;
        public static int ic_launcher_foreground = 0x7F0B0001;
        public static int ic_launcher_round = 0x7F0B0002;

        private mipmap() {
        }
    }
}
