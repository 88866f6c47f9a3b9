package ro.dorrevio.bugetel;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060032;
        public static int iconBackground = 0x7f060073;
        public static int splashscreen_background = 0x7f0603bd;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_images_icon = 0x7f080077;
        public static int bugetelmare_preview = 0x7f080084;
        public static int bugetelmediu_preview = 0x7f080085;
        public static int bugetelmic_preview = 0x7f080086;
        public static int ic_launcher_background = 0x7f0800b3;
        public static int node_modules_exporouter_assets_arrow_down = 0x7f0800fe;
        public static int node_modules_exporouter_assets_arrow_right = 0x7f0800ff;
        public static int node_modules_exporouter_assets_checkmark = 0x7f080100;
        public static int node_modules_exporouter_assets_error = 0x7f080101;
        public static int node_modules_exporouter_assets_file = 0x7f080102;
        public static int node_modules_exporouter_assets_forward = 0x7f080103;
        public static int node_modules_exporouter_assets_pkg = 0x7f080104;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080105;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080106;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080107;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080108;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080109;
        public static int node_modules_exporouter_assets_sitemap = 0x7f08010a;
        public static int node_modules_exporouter_assets_unmatched = 0x7f08010b;
        public static int rn_edit_text_material = 0x7f08011d;
        public static int splashscreen_logo = 0x7f08011f;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0a0048;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_monochrome = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f110001;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001f;
        public static int expo_splash_screen_resize_mode = 0x7f120076;
        public static int expo_system_ui_user_interface_style = 0x7f120077;
        public static int gcm_defaultSenderId = 0x7f120088;
        public static int google_api_key = 0x7f12008c;
        public static int google_app_id = 0x7f12008d;
        public static int google_crash_reporting_api_key = 0x7f12008e;
        public static int google_storage_bucket = 0x7f12008f;
        public static int project_id = 0x7f12015e;
        public static int react_native_dev_server_ip = 0x7f120162;
        public static int widget_bugetelmare_description = 0x7f12018a;
        public static int widget_bugetelmediu_description = 0x7f12018b;
        public static int widget_bugetelmic_description = 0x7f12018c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f13000d;
        public static int Theme_App_SplashScreen = 0x7f130269;
    }

    public static final class xml {
        private xml() {}

        public static int widgetprovider_bugetelmare = 0x7f15000a;
        public static int widgetprovider_bugetelmediu = 0x7f15000b;
        public static int widgetprovider_bugetelmic = 0x7f15000c;
    }
}
