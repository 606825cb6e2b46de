package evnedor.android.core;

/**
 * Constants of the build.
 */
public class Constants {

    /**
     * The servers this build talks to.
     */
    public static final AppVersion APP_VERSION = AppVersion.PRODUCTION;
}
