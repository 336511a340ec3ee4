/*
 * Keeps a diagnostic install report as one JSON string in private shared preferences and renders
 * it as readable text. Callers record timestamped events through event, which reads the stored
 * report with data, appends to a capped events array and writes it back, and set the current state
 * and message through state. text merges the stored report with a fresh device snapshot and the
 * state values for display or export. data and event are synchronized on the class, so concurrent
 * event calls cannot interleave their read-modify-write and lose entries.
 */
package ru.fenvelio.installcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Report {
    static final String PREFS = "install-report";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds a JSON object from alternating key and value arguments, so object("a", 1, "b", 2)
     * gives {"a":1,"b":2}; an odd argument count overruns the array and surfaces as
     * IllegalArgumentException.
     */
    static JSONObject object(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                j.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    /**
     * A new formatter is made per call; the output is UTC with millisecond precision, and
     * Locale.ROOT keeps the digits ASCII whatever the device locale.
     */
    static String utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * A missing key parses the "{}" default, and corrupt stored JSON also yields an empty object
     * rather than an error, so the next event starts a fresh report.
     */
    static synchronized JSONObject data(Context c) {
        try {
            return new JSONObject(prefs(c).getString("report", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static synchronized void event(Context c, String type, JSONObject details) {
        try {
            JSONObject r = data(c);
            // The creation time is set only on the first event and kept on every later rewrite.
            if (!r.has("createdAtPhoneUtc")) r.put("createdAtPhoneUtc", utc());
            r.put("diagnosticVersion", "0.0.1");
            JSONArray events = r.optJSONArray("events");
            if (events == null) events = new JSONArray();
            // Once the log reaches 80 entries, keep only the latest 60
            if (events.length() >= 80) {
                JSONArray last = new JSONArray();
                for (int i = events.length() - 60; i < events.length(); i++) last.put(events.get(i));
                events = last;
            }
            events.put(object("type", type, "phoneUtc", utc(), "elapsedRealtimeMs", SystemClock.elapsedRealtime(), "details", details));
            r.put("events", events);
            // commit writes synchronously, so the report is on disk before event returns.
            prefs(c).edit().putString("report", r.toString()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void state(Context c, String state, String message) {
        prefs(c).edit().putString("state", state).putString("message", message).commit();
    }

    static JSONObject device(Context c) {
        StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);
        JSONObject j = object(
                "manufacturer", Build.MANUFACTURER,
                "model", Build.MODEL,
                "android", Build.VERSION.RELEASE,
                "api", Build.VERSION.SDK_INT,
                "securityPatch", Build.VERSION.SECURITY_PATCH,
                "abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)),
                "freeInternalBytes", fs.getAvailableBytes(),
                "totalInternalBytes", fs.getTotalBytes(),
                "canRequestPackageInstalls", c.getPackageManager().canRequestPackageInstalls(),
                "managedProfile", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? um.isManagedProfile() : JSONObject.NULL,
                "disallowInstallApps", um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS),
                "disallowUnknownSources", um.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES),
                "disallowUnknownSourcesGlobally", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? um.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY) : JSONObject.NULL);
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(Installer.TARGET, 0);
            j.put("installedFenveLio", object("version", info.versionName, "versionCode", info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            try { j.put("installedFenveLio", JSONObject.NULL); } catch (Exception ignored) {}
        } catch (Exception e) {
            try { j.put("packageCheckError", e.toString()); } catch (Exception ignored) {}
        }
        return j;
    }

    static String text(Context c) {
        JSONObject r = data(c);
        try {
            // r is a fresh parse from data, so these current values are added only to the rendered
            // text and never saved back.
            r.put("currentDevice", device(c));
            r.put("currentState", prefs(c).getString("state", "READY"));
            r.put("currentMessage", prefs(c).getString("message", ""));
            return "FenveLio — диагностика установки\n" +
                   "Содержит сведения об устройстве, APK и ответы установщика. Переписка и аккаунты не собираются.\n\n" +
                   r.toString(2) + "\n";
        } catch (Exception e) {
            // If pretty-printing fails, the compact JSON is returned without the header.
            return r.toString();
        }
    }
}
