package br.com.dorvinex.aurachat;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static int aurachat_toque_card = 2130968576;
        public static int aurachat_toque_reject = 2130968577;
        public static int aurachat_toque_reply = 2130968578;
        public static int ic_stat_aurachat = 2130968600;

        private drawable() {
        }
    }

    public static final class id {

        public static int toque_avatar = 2131034192;
        public static int toque_banner = 2131034193;
        public static int toque_reject = 2131034194;
        public static int toque_reply = 2131034195;
        public static int toque_sender = 2131034196;

        private id() {
        }
    }

    public static final class layout {

        public static int aurachat_toque_banner = 2131165184;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int aurachat_toque = 2131296256;

        private raw() {
        }
    }

    public static final class string {

        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int google_crash_reporting_api_key = 2131361814;
        public static int google_storage_bucket = 2131361815;
        public static int project_id = 2131361816;

        private string() {
        }
    }
}
