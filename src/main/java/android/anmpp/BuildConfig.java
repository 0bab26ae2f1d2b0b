package android.anmpp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
