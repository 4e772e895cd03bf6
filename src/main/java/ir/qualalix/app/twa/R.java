package ir.qualalix.app.twa;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165298;
        public static int ic_notification = 2131165299;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558429;
        public static int asset_statements = 2131558430;

        public static int gcm_defaultSenderId = 2131558461;
        public static int google_api_key = 2131558462;
        public static int google_app_id = 2131558463;
        public static int google_crash_reporting_api_key = 2131558464;
        public static int google_storage_bucket = 2131558465;

        public static int launch_url = 2131558466;
        public static int notification_channel_name = 2131558470;
        public static int notification_settings_short = 2131558471;
        public static int project_id = 2131558472;

        private string() {}
    }

    public static final class style {
        public static int Theme_Qualalix = 2131624202;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 2131755009;

        private xml() {}
    }
}
