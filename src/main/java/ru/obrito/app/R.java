package ru.obrito.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_bee_fg = 0x7f070057;
        private drawable() {}
    }

    public static final class color {
        public static int icon_honey = 0x7f050035;
        public static int icon_ink = 0x7f050036;
        public static int icon_paper = 0x7f050037;
        private color() {}
    }

    public static final class xml {
        public static int files = 0x7f100000;
        private xml() {}
    }
}
