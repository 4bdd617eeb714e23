/*
 * Connectivity is read fresh on each call through activeNetwork, so answers follow the current
 * connection. isFastNetwork, isMediumNetwork and isSlowNetwork can each be false at once, e.g. on
 * an unknown mobile subtype. applyProxy also rewrites the shared static isWap, so readers see the
 * state from its latest call.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The active network, read from the ConnectivityManager of the context given to SdkInfo. With no
 * context, the network counts as available and of unknown type.
 */
public final class NetworkState {
    /** Set by applyProxy: a mobile network that goes through a proxy. */
    public static boolean isWap = false;

    /**
     * Null when SdkInfo has no context, when the service is missing, or when there is no active
     * network.
     */
    private static NetworkInfo activeNetwork() {
        Context context = SdkInfo.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        // This check comes first because a null from activeNetwork means "unavailable" only when a
        // context exists.
        if (SdkInfo.getContext() == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /** Wi-Fi or Ethernet. */
    public static boolean isFastNetwork() {
        NetworkInfo info = activeNetwork();
        // False without a context or network.
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** 3G-class mobile. */
    public static boolean isMediumNetwork() {
        // mobileSubtype gives NETWORK_TYPE_UNKNOWN off mobile, so Wi-Fi falls to default here and
        // in isSlowNetwork.
        switch (mobileSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            default:
                return false;
        }
    }

    /** 2G-class mobile. */
    public static boolean isSlowNetwork() {
        switch (mobileSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    private static int mobileSubtype() {
        NetworkInfo info = activeNetwork();
        // Only a mobile network's subtype is meaningful; every other case maps to unknown.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Sets the system's HTTP proxy on the client, or takes it off when there is none.
     */
    public static void applyProxy(DefaultHttpClient client) {
        // A null or empty proxy host means no proxy.
        String host = System.getProperty("http.proxyHost");
        boolean hasProxy = host != null && host.length() > 0;
        NetworkInfo info = activeNetwork();
        // Recomputed on every call, so a proxy on Wi-Fi leaves isWap false.
        isWap = hasProxy && info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        if (hasProxy) {
            // The port defaults to 80; a non-numeric proxy port throws NumberFormatException
            // before the client is changed.
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        } else {
            // Removing the parameter matters when a proxy from an earlier call is still set on a
            // reused client.
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }
}
