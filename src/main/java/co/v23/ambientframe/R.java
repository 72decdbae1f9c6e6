package co.v23.ambientframe;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int tv_banner = 0x7f040016;
        private drawable() {}
    }

    public static final class font {
        public static int archivo = 0x7f050000;
        public static int bricolage = 0x7f050001;
        public static int caveat = 0x7f050002;
        public static int dm_sans = 0x7f050003;
        public static int dm_serif_display = 0x7f050004;
        public static int fraunces = 0x7f050005;
        public static int inter = 0x7f050006;
        public static int inter_tight = 0x7f050007;
        public static int jetbrains_mono = 0x7f050008;
        public static int manrope = 0x7f050009;
        public static int pacifico = 0x7f05000a;
        public static int permanent_marker = 0x7f05000b;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_AmbientFrame = 0x7f0b000a;
        public static int Theme_AmbientFrame_Fullscreen = 0x7f0b000b;
        private style() {}
    }

    public static final class xml {
        public static int dream_info = 0x7f0d0000;
        private xml() {}
    }
}
