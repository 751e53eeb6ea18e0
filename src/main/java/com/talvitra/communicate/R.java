package com.talvitra.communicate;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f010000;
    }
    public static final class drawable {
        private drawable() {}
        public static int backspace_icon = 0x7f020000;
        public static int communicate = 0x7f020001;
        public static int cursor_left = 0x7f020002;
        public static int cursor_right = 0x7f020003;
        public static int dej_banner = 0x7f020004;
        public static int favorites = 0x7f020005;
        public static int help_icon = 0x7f020006;
        public static int launcher_foreground = 0x7f020007;
        public static int launcher_monochrome = 0x7f020008;
        public static int settings_icon = 0x7f020009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int close = 0x7f040001;
        public static int favorite_changed = 0x7f040002;
        public static int favorite_undone = 0x7f040003;
        public static int favorites_title = 0x7f040004;
        public static int transfer_apply = 0x7f040005;
        public static int transfer_cancel = 0x7f040006;
        public static int transfer_done = 0x7f040007;
        public static int transfer_invalid = 0x7f040008;
        public static int transfer_save_error = 0x7f040009;
        public static int transfer_title = 0x7f04000a;
        public static int undo = 0x7f04000b;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f050000;
        public static int input_method = 0x7f050001;
    }
}
