package jp.co.calvotor.hanahuda.google.monthly;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
