package tr.com.obvevik.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968597;
        public static int ic_notification = 2130968598;

        private drawable() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131230721;

        private raw() {
        }
    }

    public static final class string {
        public static int city_description = 2131296256;
        public static int city_selection = 2131296257;
        public static int gcm_defaultSenderId = 2131296277;
        public static int google_api_key = 2131296278;
        public static int google_app_id = 2131296279;
        public static int project_id = 2131296280;
        public static int promo_description = 2131296281;
        public static int promo_position = 2131296282;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
