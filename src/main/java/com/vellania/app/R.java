package com.vellania.app;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background = 0x7f040034;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060064;
        public static int logo_ncarrillo = 0x7f060065;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int hce_description = 0x7f0c0029;
        private string() {}
    }
    public static final class style {
        public static int Theme_VellaNia = 0x7f0d010c;
        private style() {}
    }
    public static final class xml {
        public static int apduservice = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;
        private xml() {}
    }
}
