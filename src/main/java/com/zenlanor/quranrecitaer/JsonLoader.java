/*
 * Loads a JSON object from a URL, optionally backed by a cache file in a directory. loadJson picks
 * the path. With no directory it fetches from the network. Otherwise it refreshes the file over
 * the network when more than a day has passed since the "pull_time" preference, and falls back to
 * the file, then to a fresh fetch. Both fetch paths sit on httpGet; failures inside the helpers
 * are caught and surface as null. The "pull_time" timestamp in default shared preferences and the
 * static timeoutMillis are the state shared across calls.
 */
package com.zenlanor.quranrecitaer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class JsonLoader {

    private static final String TAG = JsonLoader.class.getSimpleName();
    /**
     * Connect timeout in milliseconds; httpGet doubles it for reading, so the default gives 1500
     * ms to connect and 3000 ms to read. It is public, static and non-final, so a change affects
     * every loader, and zero or less makes httpGet return null.
     */
    public static int timeoutMillis = 1500;
    /**
     * Application context rather than the caller's, so the loader keeps no reference to an
     * activity; it is used for preferences and for the network check in fetchFromNetwork.
     */
    private Context appContext;

    public JsonLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the parsed object or null. A null or empty saveDir means network only; a non-empty
     * saveDir with a null fileName returns null without doing anything.
     */
    public final JSONObject loadJson(Context context, String url, String saveDir, String fileName) {
        JSONObject  jsonObject = null;
        if (TextUtils.isEmpty(saveDir)) {
            jsonObject = this.fetchFromNetwork(url);
            if (jsonObject != null) {
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putLong("pull_time", System.currentTimeMillis()).apply();
            }
        } else if (fileName != null) {
            // When no pull_time is stored, the default is the current time, so the age comes out
            // near zero. A first load then reads the cached file and fetches only if that file is
            // missing or unreadable.
            File savedFile = new File(saveDir, fileName);
            // refresh the cached file from the network at most once a day
            if (AppUtils.isNetworkAvailable(context) && System.currentTimeMillis()
                    - PreferenceManager.getDefaultSharedPreferences(appContext).getLong(
                    "pull_time", System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS) {
                jsonObject = fetchAndCache(url, saveDir, savedFile);
            }

            // A successful refresh restarts the one-day window; otherwise the cached copy is used
            // even if it is older than a day.
            if (jsonObject != null) {
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putLong("pull_time", System.currentTimeMillis()).apply();
            } else {
                jsonObject = readJsonFile(savedFile);
                // The network is tried again only when the file is absent or not valid JSON, so a
                // first run with no cache still loads from the server.
                if (jsonObject == null && AppUtils.isNetworkAvailable(context)) {
                    jsonObject = fetchAndCache(url, saveDir, savedFile);
                    if (jsonObject != null) {
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putLong("pull_time", System.currentTimeMillis()).apply();
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * Network-only path: returns null when offline, on any HTTP failure, on an empty body, or on a
     * body that is not a JSON object.
     */
    private JSONObject fetchFromNetwork(String url) {
        JSONObject json = null;
        if (AppUtils.isNetworkAvailable(appContext)) {
            String jsonstr = httpGet(url, timeoutMillis);
            if (!TextUtils.isEmpty(jsonstr)) {
                try {
                    json = new JSONObject(jsonstr);
                } catch (Exception e) {
                }
            }
        }

        return json;
    }

    /**
     * Reads the file as UTF-8 and parses it, returning null if the file is missing or reading or
     * parsing throws. Lines are joined without their line breaks, which JSON allows only between
     * tokens.
     */
    private static JSONObject readJsonFile(File file) {
        JSONObject jsonObject = null;
        if (file != null && file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        Charset.forName("utf8")), 8192);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                if (sb.toString() != null) {
                    jsonObject = new JSONObject(sb.toString());
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (br != null)
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
            }
        }

        return jsonObject;
    }

    /**
     * Parses before writing, so only a response that parsed replaces the cache file. A failure
     * while writing still returns the parsed object; only a failed fetch or parse gives null.
     */
    private static JSONObject fetchAndCache(String url, String saveDir, File cacheFile) {
        BufferedWriter bw = null;
        String jsonStr = httpGet(url, timeoutMillis);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (Exception e) {
                jsonObject = null;
            }
        }

        if (jsonObject != null) {
            try {
                File file = new File(saveDir);
                if (!file.exists())
                    file.mkdirs();
                cacheFile.createNewFile();
                // Opening the FileOutputStream truncates an existing file, so the new body
                // replaces the old content instead of appending.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile),
                        Charset.forName("utf8")), 8192);
                bw.write(jsonStr);
            } catch (Exception e) {
                return jsonObject;
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * Performs a GET and returns the body, or null when url is null, timeout is not positive, the
     * status is outside 200–207, the body is empty or anything throws.
     */
    private static String httpGet(String url, int timeout) {
        HttpURLConnection httpURLConnection = null;
        BufferedReader br = null;
        if (url != null && timeout > 0) {
            String responseData = null;
            try {
                URL realUrl = new URL(url);
                httpURLConnection = (HttpURLConnection) realUrl.openConnection();
                httpURLConnection.setConnectTimeout(timeout);
                httpURLConnection.setReadTimeout(timeout * 2);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("Charset", "utf8");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode >= 200 && responseCode <= 207) {
                    StringBuilder response = new StringBuilder();
                    char[] cbuf = new char[1024];
                    br = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    // Reads 1024 chars at a time until read returns -1. A zero count appends
                    // nothing and loops again. No charset is given to InputStreamReader, so the
                    // platform default decodes the body.
                    do {
                        int count = br.read(cbuf);
                        if (count < 0) {
                            break;
                        }

                        if (count > 0) {
                            response.append(cbuf, 0, count);
                        }
                    } while (true);

                    if (response.length() > 0) {
                        responseData = response.toString();
                    }
                }
            } catch (Exception e) {
                responseData = null;
            } finally {
                // Each cleanup step catches its own exception, so a failed disconnect or close
                // never replaces the result.
                if (httpURLConnection != null)
                    try {
                        httpURLConnection.disconnect();
                    } catch (Exception e) {

                    }
                if (br != null)
                    try {
                        br.close();
                    } catch (Exception e) {

                    }
            }
            return responseData;
        } else {
            return null;
        }
    }
}
