package co.v23.ambientframe;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "co.v23.ambientframe";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "0.1.53";
    public static final String NASA_API_KEY = "DEMO_KEY";
    public static final String PHOTO_SERVICE_URL = "https://photo-service.example";
}
