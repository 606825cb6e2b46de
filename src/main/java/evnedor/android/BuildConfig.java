package evnedor.android;

import evnedor.commons.core.enums.Skin;

/**
 * The build's settings, written by hand: this build is the EvneDor brand of the app.
 */
public final class BuildConfig {

    public static final Skin APP_SKIN = Skin.EVNEDOR;

    private BuildConfig() {
    }
}
