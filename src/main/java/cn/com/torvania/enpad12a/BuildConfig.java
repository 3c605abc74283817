package cn.com.torvania.enpad12a;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
