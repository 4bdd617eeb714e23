package app.http;

import android.content.Context;

public final class SdkInfo {
    private static Context context;
    private static String appId;
    private static String sdkVersion;

    /**
     * Sets the application context, which NetworkState reads, and the app id and SDK version sent with
     * each request. Attempts are reported only once an app id is set.
     */
    public static void init(Context context, String appId, String sdkVersion) {
        SdkInfo.context = context == null ? null : context.getApplicationContext();
        SdkInfo.appId = appId;
        SdkInfo.sdkVersion = sdkVersion;
    }

    static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }
}
