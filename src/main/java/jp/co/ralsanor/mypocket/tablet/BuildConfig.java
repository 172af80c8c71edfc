package jp.co.ralsanor.mypocket.tablet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
