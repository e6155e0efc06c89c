package ru.ok.android.sdk;

public final class R {
    private R() {}

    public static final class id {
        public static final int web_view = 0x7f0700e1;

        private id() {}
    }

    public static final class layout {
        public static final int ok_app_invite_activity = 0x7f0a003e;

        public static final int ok_app_suggest_activity = 0x7f0a003f;

        public static final int ok_auth_activity = 0x7f0a0040;

        public static final int ok_posting_activity = 0x7f0a0041;

        private layout() {}
    }

    public static final class string {


        public static final int api_method_cant_be_empty = 0x7f0d001b;

        public static final int authorization_canceled = 0x7f0d001d;

        public static final int cancel = 0x7f0d001e;

        public static final int error_connect = 0x7f0d004a;

        public static final int error_failed_ssl_handshake = 0x7f0d004b;

        public static final int error_host_lookup = 0x7f0d004c;

        public static final int error_ssl_date_invalid = 0x7f0d004d;

        public static final int error_ssl_expired = 0x7f0d004e;

        public static final int error_ssl_id_mismatch = 0x7f0d004f;

        public static final int error_ssl_not_yet_valid = 0x7f0d0050;

        public static final int error_ssl_untrusted = 0x7f0d0051;

        public static final int error_timeout = 0x7f0d0052;

        public static final int error_unknown = 0x7f0d0053;

        public static final int friend_uids_cant_be_empty = 0x7f0d0059;

        public static final int invite_canceled = 0x7f0d0060;

        public static final int no_application_data = 0x7f0d0062;

        public static final int no_ok_application_installed = 0x7f0d0063;

        public static final int no_valid_token = 0x7f0d0064;

        public static final int posting_canceled = 0x7f0d0065;

        public static final int retry = 0x7f0d0067;

        public static final int suggest_canceled = 0x7f0d0071;

        private string() {}
    }
}
