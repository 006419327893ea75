package com.ixtafen.common;

public final class R {

    public static final class anim {
        public static final int ewc_overshot = 0x7f01001c;
        public static final int ewc_zoom_in = 0x7f01001d;

        private anim() {
        }
    }

    public static final class bool {
        public static final int land = 0x7f050004;

        private bool() {
        }
    }

    public static final class dimen {
        public static final int ewc_dialog_width = 0x7f0700e9;
        public static final int ewc_facebook_height = 0x7f0700ea;
        public static final int ewc_instagram_height = 0x7f0700eb;
        public static final int ewc_youtube_height = 0x7f0700ec;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ewc_bg_dialog = 0x7f0800f2;
        public static final int ewc_btn_ok = 0x7f0800f3;
        public static final int ewc_ic_popup_smile = 0x7f0800f4;

        private drawable() {
        }
    }

    public static final class fraction {
        public static final int ewc_width_percent = 0x7f090000;

        private fraction() {
        }
    }

    public static final class id {
        public static final int animation_view = 0x7f0a0024;
        public static final int ewc_pp_accept = 0x7f0a00c7;
        public static final int ewc_pp_body = 0x7f0a00c8;
        public static final int ewc_pp_close = 0x7f0a00c9;
        public static final int ewc_pp_footer = 0x7f0a00ca;

        private id() {
        }
    }

    public static final class layout {
        public static final int ewc_dialog_private_policy = 0x7f0c007a;
        public static final int ewc_dialog_private_policy2 = 0x7f0c007b;
        public static final int ewc_follow = 0x7f0c007c;

        private layout() {
        }
    }

    public static final class string {
        public static final int ewc_pp_body = 0x7f0f007e;
        public static final int ewc_pp_close = 0x7f0f007f;
        public static final int ewc_pp_footer = 0x7f0f0080;
        public static final int ewc_pp_ok2 = 0x7f0f0081;
        public static final int ewc_pp_option = 0x7f0f0082;
        public static final int ewc_pp_see = 0x7f0f0083;
        public static final int ewc_pp_welcome = 0x7f0f0084;

        private string() {
        }
    }

    public static final class style {
        public static final int EwcDialogAnimation = 0x7f1000ac;
        public static final int EwcPrivateDialog = 0x7f1000ad;

        private style() {
        }
    }
}
