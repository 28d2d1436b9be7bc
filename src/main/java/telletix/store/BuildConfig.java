package telletix.store;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LICENSE_API_URL = "https://api.license-server.example";
    public static final String DEV_HTTP_HOST = "";
    public static final String APPLICATION_ID = "telletix.store";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.5";
    public static final int VERSION_CODE = 6;
}
