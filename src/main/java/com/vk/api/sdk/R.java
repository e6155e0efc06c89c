package com.vk.api.sdk;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int com_vk_sdk_init_provider_enabled = 0x7f030003;

        private bool() {
        }
    }

    public static final class id {
        public static final int progress = 0x7f0700a2;
        public static final int webView = 0x7f0700e0;

        private id() {
        }
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 0x7f0a0046;

        private layout() {
        }
    }

    public static final class string {
        public static final int vk_captcha_hint = 0x7f0d0072;
        public static final int vk_confirm = 0x7f0d0073;
        public static final int vk_retry = 0x7f0d0074;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 0x7f0e012b;

        private style() {
        }
    }
}
