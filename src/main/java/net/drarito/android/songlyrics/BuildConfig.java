package net.drarito.android.songlyrics;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.drarito.android.songlyrics";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String HOST = "https://lyrics-server.example";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
}
