/*
 * Static helpers over Android system services, each call querying the platform afresh with no
 * state kept. The storage helpers report whether external storage is mounted and derive one
 * download folder from it. The network helpers read the active connection, which is null when
 * there is none. The package helpers turn a missing package into null or false. One helper reads
 * the first Google account's name, and one makes a path end in one slash.
 */
package com.zenlanor.quranrecitaer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class AppUtils {

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // One folder under external storage, ending in "/"; null when storage is not mounted
    public static String getDownloadDir() {
        if (!isSdCardMounted()) {
            return null;
        }
        // The folder hangs off the external storage root, so a root of "/sdcard" gives
        // "/sdcard/quranrecitaer/", and a file name can be appended directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/quranrecitaer/";
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is the default, which is why both
        // callers test for null before reading it.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    // 1001 for Wi-Fi, 1000 for any other network or none
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 1001 : 1000;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 ask only for basic package data, and an unknown package throws
            // NameNotFoundException, which is caught and returned as null; isAppInstalled relies
            // on that null.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // The first Google account's name, else empty
    public static String getAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public static String normalizePath(String path) {
        // A null path comes back as null, and "a/b" becomes "a/b/" while "a/b/" is left as is, so
        // appending a file name never doubles the slash.
        if (path == null || path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }
}
