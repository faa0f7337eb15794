package it.zalrerio.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.zalrerio.android";
    public static final String BUILD_TYPE = "direct";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.1.0";
    // The system property zalrerio.api.base_url points the app at another server (the stub in stubs/).
    public static final String API_BASE_URL = System.getProperty("zalrerio.api.base_url", "https://api-host.example/api/v1/");
    public static final Boolean PLAY_STORE_DISTRIBUTION = false;
}
