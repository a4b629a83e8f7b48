package org.nortavo.livewallpapertulips.common;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int facebook = 0x7f060054;
        public static final int googleplus = 0x7f060055;
        public static final int twitter = 0x7f060067;
        public static final int icon = 0x7f060057;

        private drawable() {}
    }

    public static final class id {
        public static final int about_content = 0x7f070006;
        public static final int btnFullVersion = 0x7f070022;
        public static final int btnWebSite = 0x7f070023;

        private id() {}
    }

    public static final class layout {
        public static final int main = 0x7f09001e;
        public static final int about = 0x7f09001c;

        private layout() {}
    }

    public static final class string {
        public static final int select_wallpaper = 0x7f0b0036;
        public static final int share_text = 0x7f0b0043;
        public static final int app_name = 0x7f0b0029;
        public static final int site_url = 0x7f0b0044;
        public static final int about_title = 0x7f0b0027;
        public static final int share_subject = 0x7f0b0042;
        public static final int full_version = 0x7f0b002f;
        public static final int web_site = 0x7f0b0046;
        public static final int about_value = 0x7f0b0028;
        public static final int setting_share_description = 0x7f0b003f;
        public static final int setting_share = 0x7f0b003e;

        private string() {}
    }
}
