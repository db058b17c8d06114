package com.norviren.aztec.scanner;

public final class R {
    private R() {
    }

    public static final class color {
        public static int scanner_possible_result_points = 2131034913;
        public static int scanner_result_view = 2131034914;
        public static int scanner_viewfinder_cooloff = 2131034915;
        public static int scanner_viewfinder_laser = 2131034916;
        public static int scanner_viewfinder_mask = 2131034917;

        private color() {
        }
    }

    public static final class drawable {
        public static int norviren_logo_mono = 2131165309;
        public static int logo_bconn = 2131165429;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_bar = 2131361923;
        public static int decode = 2131362005;
        public static int decode_failed = 2131362006;
        public static int decode_succeeded = 2131362007;
        public static int launch_product_query = 2131362169;
        public static int main_layout = 2131362230;
        public static int preview_frame = 2131362362;
        public static int preview_view = 2131362363;
        public static int quit = 2131362368;
        public static int restart_preview = 2131362374;
        public static int return_scan_result = 2131362375;
        public static int viewfinder_view = 2131362566;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_scanner = 2131558429;

        private layout() {
        }
    }

    public static final class raw {
        public static int beep = 2131886080;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951648;
        public static int button_ok = 2131951673;
        public static int msg_camera_framework_bug = 2131951864;
        public static int msg_default_format = 2131951865;
        public static int msg_default_meta = 2131951866;
        public static int msg_default_mms_subject = 2131951867;
        public static int msg_default_status = 2131951868;
        public static int msg_default_time = 2131951869;
        public static int msg_default_type = 2131951870;

        private string() {
        }
    }
}
