package ir.qualalix.app.twa;

public final class BuildConfig {
    public static final String API_ORIGIN = "https://panel.webapp-host.example/api";
    public static final String APPLICATION_ID = "ir.qualalix.app.twa";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "production";
    public static final boolean NATIVE_PUSH_CONFIGURED = true;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.6";
    public static final String WEB_ORIGIN = "https://app.webapp-host.example";
}
