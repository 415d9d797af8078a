/*
 * Provides static helpers for an Android library: conversion between byte arrays and hex strings,
 * level-filtered logging through android.util.Log, and an update check for the proxy package. The
 * check builds a URL from the server type chosen with setVersionCheckServerType and the proxy's
 * installed version name. It fetches that URL on an AsyncTask worker thread. It then compares the
 * server's agent version with the installed one in onPostExecute and hands a JSON result to the
 * caller's listener. The log tag, log level and server type are shared static fields, so values
 * set before requestVersionCheck apply to that check.
 */
package com.priralio.usimlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TsmUtil {
    /**
     * Result codes placed under "resultCode" in the JSON object given to VersionCheckListener.
     * NOT_INSTALLED is reported whenever the proxy package has no installed version, whatever the
     * server answered.
     */
    public static final int VERSION_CODE_ERROR = 1000;
    public static final int VERSION_CODE_LATEST = 1001;
    public static final int VERSION_CODE_REQUIRE = 1002;
    public static final int VERSION_CODE_SELECTION = 1003;
    public static final int VERSION_CODE_NOT_INSTALLED = 1004;
    public static String logTag = "UsimLib";
    /**
     * With the default Log.ASSERT (7), every wrapper below (VERBOSE 2 through ERROR 6) fails the
     * level >= logLevel test, so nothing is logged until setLogLevel lowers it.
     */
    public static int logLevel = Log.ASSERT;
    /**
     * Select the base URL in getServerVersionCheckUrl; any other value keeps the production
     * default assigned before its switch.
     */
    public static final int SERVER_PRODUCTION = 0;
    public static final int SERVER_VERIFICATION = 1;
    public static final int SERVER_DEVELOPMENT = 2;
    /**
     * Used for three things: the installed-version lookup, the agent_version query parameter and
     * the store page opened by installUsimAgent.
     */
    public static final String proxyPackageName = "com.priralio.tsmproxy";

    /**
     * Read only when a URL is built, inside the background task, so a change affects only checks
     * whose task has not yet reached that point.
     */
    private static int mServerType = SERVER_PRODUCTION;

    /**
     * Indexed by a nibble value 0 to 15, which yields the uppercase digit for that value.
     */
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Unlike bytesToHex, a null array throws here, because bytes.length is evaluated before
     * bytesToHex's null check runs.
     */
    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    /**
     * Each byte becomes two uppercase digits: (byte) 0xA5 gives "A5". Masking with 0xF0 drops the
     * sign bits Java adds when widening a negative byte, so the shift never indexes past 15. A
     * null array yields an empty string.
     */
    public static String bytesToHex(byte[] bytes, int offset, int count) {
        if (bytes == null) {
            return "";
        } else {
            StringBuilder hex = new StringBuilder(2 * count);

            // No range check is done: an offset plus count past the array end throws
            // ArrayIndexOutOfBoundsException.
            for (int i = offset; i < offset + count; ++i) {
                byte b = bytes[i];
                hex.append(HEX_DIGITS[(b & 0xF0) >>> 4]).append(HEX_DIGITS[b & 0x0F]);
            }

            return hex.toString();
        }
    }

    /**
     * Reads two digits per byte, either case, and skips spaces, tabs and newlines between pairs
     * but not inside one; for example "0A ff" gives {0x0A, (byte) 0xFF}. Any other character,
     * including a carriage return, throws RuntimeException("invalid digit").
     */
    public static byte[] hexToBytes(String s) {
        final int len = s.length();

        final char[] chars = s.toCharArray();
        int idx = 0;

        // len / 2 is an upper bound, since each byte consumes two characters; whitespace makes the
        // real count smaller, which the trim at the end handles.
        final byte[] bytes = new byte[len / 2];
        int bytesIdx = 0;

        while (idx < len) {
            int c = chars[idx++];
            if (c == ' ' || c == '\t' || c == '\n') {
                continue;
            }

            if ('0' <= c && c <= '9') {
                c = c - '0';
            } else if ('a' <= c && c <= 'f') {
                c = c - 'a' + 10;
            } else if ('A' <= c && c <= 'F') {
                c = c - 'A' + 10;
            } else {
                throw new RuntimeException("invalid digit");
            }

            // The first digit is the high nibble: 'A' becomes 10 << 4 = 0xA0 before the second
            // digit is OR-ed in.
            int n = c << 4;

            // No bound check here: an odd trailing digit such as in "ABC" reads past the end and
            // throws ArrayIndexOutOfBoundsException rather than the "invalid digit" message.
            c = chars[idx++];
            if (c == ' ' || c == '\t' || c == '\n') {
                throw new RuntimeException("invalid digit");
            }

            if ('0' <= c && c <= '9') {
                c = c - '0';
            } else if ('a' <= c && c <= 'f') {
                c = c - 'a' + 10;
            } else if ('A' <= c && c <= 'F') {
                c = c - 'A' + 10;
            } else {
                throw new RuntimeException("invalid digit");
            }

            n |= c;

            bytes[bytesIdx++] = (byte) n;
        }

        // Copies only the bytesIdx bytes written, dropping the slack left by skipped whitespace.
        byte[] bs = new byte[bytesIdx];
        System.arraycopy(bytes, 0, bs, 0, bytesIdx);

        return bs;
    }

    /**
     * The level only gates output. Every message is written with Log.v under the library tag, with
     * the caller's tag prefixed, so logError("Net", "x") appears as a verbose entry "Net, x".
     */
    public static void logMessage(int level, String tag, String msg) {
        if (level >= logLevel) {
            Log.v(logTag, tag + ", " + msg);
        }
    }

    public static void logMessageWithThrowable(int level, String tag, String msg, Throwable tr) {
        if (level >= logLevel) {
            Log.v(logTag, tag + ", " + msg, tr);
        }
    }

    /**
     * Each wrapper below fixes the level passed to logMessage or logMessageWithThrowable; the
     * WithThrowable forms also log the stack trace.
     */
    public static void logVerbose(String tag, String msg) {
        logMessage(Log.VERBOSE, tag, msg);
    }

    public static void logVerboseWithThrowable(String tag, String msg, Throwable tr) {
        logMessageWithThrowable(Log.VERBOSE, tag, msg, tr);
    }

    public static void logDebug(String tag, String msg) {
        logMessage(Log.DEBUG, tag, msg);
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
        logMessageWithThrowable(Log.DEBUG, tag, msg, tr);
    }

    public static void logInfo(String tag, String msg) {
        logMessage(Log.INFO, tag, msg);
    }

    public static void logInfoWithThrowable(String tag, String msg, Throwable tr) {
        logMessageWithThrowable(Log.INFO, tag, msg, tr);
    }

    public static void logWarn(String tag, String msg) {
        logMessage(Log.WARN, tag, msg);
    }

    public static void logWarnWithThrowable(String tag, String msg, Throwable tr) {
        logMessageWithThrowable(Log.WARN, tag, msg, tr);
    }

    public static void logError(String tag, String msg) {
        logMessage(Log.ERROR, tag, msg);
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        logMessageWithThrowable(Log.ERROR, tag, msg, tr);
    }

    /**
     * Set your log tag(default:UsimLib)
     * @param logTag the tag used for all log output
     */
    public static void setLogTag(String logTag) {
        TsmUtil.logTag = logTag;
    }

    /**
     * Defines the minimum priority level for logging. The default log level is
     * value Log.ASSERT(7).
     * In general, the following priority priority descending order is recommended.
     * DEBUG < INFO < WARN < ERROR < ASSERT
     *
     * @param logLevel The minimum priority level for logging
     */
    public static void setLogLevel(int logLevel) {
        TsmUtil.logLevel = logLevel;
    }

    /**
     * default is TsmUtil.SERVER_PRODUCTION
     * @param serverType
     *        TsmUtil.SERVER_PRODUCTION
     *        TsmUtil.SERVER_VERIFICATION
     *        TsmUtil.SERVER_DEVELOPMENT
     */
    public static void setVersionCheckServerType(int serverType) {
        mServerType = serverType;
    }

    /**
     * Get Package info
     * @param context
     * @param packageName
     * @return if failed to get packageInfo, return null
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        // A package that is not installed raises NameNotFoundException, which is logged and turned
        // into a null return.
        PackageInfo packageInfo = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            TsmUtil.logErrorWithThrowable(TsmUtil.logTag, "NameNotFoundException", e);
        }

        return packageInfo;
    }

    /**
     * Get version name of package
     * @param context
     * @param packageName
     * @return if faild to get version name, return empty string
     */
    private static String getPackageVersionName(Context context, String packageName) {
        // Starts as the empty string so that an uninstalled package yields "" rather than null;
        // callers test isEmpty() on this.
        String versionName = "";
        PackageInfo packageInfo = getPackageInfo(context, packageName);

        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * Get the version check server URL
     * @param context
     * @return
     */
    private static String getServerVersionCheckUrl(Context context) {
        // The initial value covers a server type outside the three constants, since the switch has
        // no default branch.
        String url = "https://tsm.example:13443";
        switch (mServerType) {
            case SERVER_PRODUCTION:
                url = "https://tsm.example:13443";
                break;
            case SERVER_VERIFICATION:
                url = "https://203.0.113.10:13443";
                break;
            case SERVER_DEVELOPMENT:
                url = "http://203.0.113.20:12443";
                break;
        }

        // The proxy's version name goes in with its dots removed: "1.2.3" becomes
        // agent_version=123, and an uninstalled proxy gives an empty value.
        url += "/tsm/common/version?tsm_agent=PHONE;9999;com.priralio.tsmlibtest;APP_ID_PLACEHOLDER&agent_version="
                + getPackageVersionName(context, proxyPackageName).replace(".", "");

        return url;
    }

    /**
     * Get the installed version name
     * @param context
     * @param packageName
     * @return when is not installed, return empty string
     */
    public static String getInstalledVersionName(Context context, String packageName) {
        return getPackageVersionName(context, packageName);
    }

    /**
     * Get the version check URL
     * @param context
     * @return URL
     */
    public static String getVersionCheckUrl(Context context) {
        return getServerVersionCheckUrl(context);
    }

    /**
     * Start USIM Agent download activity
     * @param context
     */
    public static void installUsimAgent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proxyPackageName));
        context.startActivity(intent);
    }

    /**
     * Called from onPostExecute, on the thread that runs AsyncTask callbacks, with a JSON object
     * holding "resultCode" and, for errors, "resultMsg".
     */
    public interface VersionCheckListener {
        void onVersionCheck(JSONObject resultObject);
    }

    /**
     * Request a Server Version
     * @param context
     * @param listener
     * use format of resultObject
     *
     * {"resultCode": TsmUtil.VERSION_CODE_REQUIRE}
     * {"resultCode": TsmUtil.VERSION_CODE_SELECTION}
     * {"resultCode": TsmUtil.VERSION_CODE_ERROR, "resultMsg": "require value empty"}
     */
    public static void requestVersionCheck(Context context, VersionCheckListener listener) {
        // A new task is needed for each call. The argument order matters, because doInBackground
        // casts objects[0] to Context and objects[1] to the listener.
        new VersionCheckAsyncTask().execute(context, listener);
    }

    /**
     * doInBackground returns the response body as a String, or null on failure. AsyncTask passes
     * that value to onPostExecute, which reads the context and listener fields set in the
     * background step.
     */
    public static class VersionCheckAsyncTask extends AsyncTask {
        public VersionCheckListener listener;
        public Context context;

        @Override
        public Object doInBackground(Object[] objects) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            String res = null;

            try {
                // Stored in fields because onPostExecute receives only the response and needs both
                // again.
                context = (Context) objects[0];
                listener = (VersionCheckListener) objects[1];
                String strUrl = TsmUtil.getVersionCheckUrl(context);
                TsmUtil.logDebug(TsmUtil.logTag, "url: " + strUrl);

                URL url = new URL(strUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                StringBuilder stringBuilder = new StringBuilder();
                // A status other than 200 leaves the builder empty, so res is "" and the JSON
                // parse in onPostExecute fails, which its catch reports as VERSION_CODE_ERROR.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;

                    // Lines are joined without separators; the JSON body does not depend on them.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }

                // If any step above throws, this line is skipped, and res stays null for
                // onPostExecute.
                res = stringBuilder.toString();
            } catch (Exception e) {
                TsmUtil.logErrorWithThrowable(TsmUtil.logTag, "error: " + e.getMessage(), e);
            } finally {
                // Resources are released here on every path; each close failure is ignored so that
                // the remaining resources still get closed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                    }
                }
            }
            return res;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            String res = (String) o;
            TsmUtil.logDebug(TsmUtil.logTag, "res: " + res);

            JSONObject resultObject = new JSONObject();
            String resultCode;
            String agentVersion;

            try {
                // The body is parsed before the installed check, so an unparsable response gives
                // VERSION_CODE_ERROR even when the proxy is not installed.
                JSONObject jsonObject = new JSONObject(res);
                String installedVersion = TsmUtil.getInstalledVersionName(context, TsmUtil.proxyPackageName);

                if (installedVersion.isEmpty()) {
                    resultObject.put("resultCode", TsmUtil.VERSION_CODE_NOT_INSTALLED);
                } else if (jsonObject.has("header") && jsonObject.has("body")) {
                    // The casts throw ClassCastException when header or body is not an object; the
                    // catch below turns that into VERSION_CODE_ERROR with the exception message.
                    JSONObject header = (JSONObject) jsonObject.get("header");
                    JSONObject body = (JSONObject) jsonObject.get("body");

                    if (header.has("result_code") && body.has("agent_version")) {
                        resultCode = header.getString("result_code");
                        // "0000" is the only server result treated as success; any other code is
                        // reported back in resultMsg.
                        if (resultCode.equals("0000")) {
                            agentVersion = body.getString("agent_version");

                            // Both versions must have at least three dot-separated numeric parts.
                            // Fewer parts or non-numeric text throw, and the catch below reports
                            // VERSION_CODE_ERROR. A higher server major part means an update is
                            // required. Otherwise a higher minor or patch part, with the parts
                            // before it equal, offers an optional update; for example, server
                            // "1.3.0" against installed "1.2.9" gives VERSION_CODE_SELECTION, and
                            // against installed "2.0.0" VERSION_CODE_LATEST.
                            String[] serverParts = agentVersion.split("\\.");
                            String[] installedParts = installedVersion.split("\\.");
                            int[] diff = new int[3];
                            for (int i = 0; i < 3; i++) {
                                diff[i] = Integer.parseInt(serverParts[i]) - Integer.parseInt(installedParts[i]);
                            }
                            if (diff[0] > 0) {
                                resultObject.put("resultCode", TsmUtil.VERSION_CODE_REQUIRE);
                            } else if (diff[0] == 0 && diff[1] > 0) {
                                resultObject.put("resultCode", TsmUtil.VERSION_CODE_SELECTION);
                            } else if (diff[0] == 0 && diff[1] == 0 && diff[2] > 0) {
                                resultObject.put("resultCode", TsmUtil.VERSION_CODE_SELECTION);
                            } else {
                                resultObject.put("resultCode", TsmUtil.VERSION_CODE_LATEST);
                            }
                        } else {
                            resultObject.put("resultCode", TsmUtil.VERSION_CODE_ERROR);
                            resultObject.put("resultMsg", "server result code: " + resultCode);
                        }
                    } else {
                        resultObject.put("resultCode", TsmUtil.VERSION_CODE_ERROR);
                        resultObject.put("resultMsg", "require value empty");
                    }
                } else {
                    resultObject.put("resultCode", TsmUtil.VERSION_CODE_ERROR);
                    resultObject.put("resultMsg", "require value empty");
                }
            } catch (Exception e) {
                // Any exception ends up here, including parse errors, cast errors and short or
                // non-numeric version strings, and its message becomes resultMsg.
                TsmUtil.logErrorWithThrowable(TsmUtil.logTag, "version check failed: " + e.getMessage(), e);
                try {
                    resultObject.put("resultCode", TsmUtil.VERSION_CODE_ERROR);
                    resultObject.put("resultMsg", e.getMessage());
                } catch (JSONException je) {
                    TsmUtil.logErrorWithThrowable(TsmUtil.logTag, "version check failed: " + je.getMessage(), e);
                }
            }
            // Reached on every path, so the listener receives exactly one result per task, success
            // or error.
            listener.onVersionCheck(resultObject);
        }
    }
}
