package storm.frandsen.pendler;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "storm.frandsen.pendler";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 91;

    public static final String VERSION_NAME = "9.2";

}
