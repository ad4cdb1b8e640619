/*
 * Keeps the overlay's full-screen choice in the app's default shared preferences, which reads as
 * true when it was never set. Every write through apply or commit also stores the current time in
 * milliseconds under a private timestamp key.
 */
package calvalix.lion.onscreen.FMS_util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {
    public static final String PREF_FULLSCREEN = "pref_fullscreen";

    private static final String PREF_TIME_STAMP = "pref_time_stamp";

    public static boolean isFullScreen(Context context) {
        return getSharedPrefs(context).getBoolean(PREF_FULLSCREEN, true);
    }

    public static void setFullScreen(Context context, boolean fullScreen) {
        apply(getSharedPrefs(context).edit().putBoolean(PREF_FULLSCREEN, fullScreen));
    }


    private static SharedPreferences getSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply saves asynchronously and commit saves synchronously; both add the timestamp first, so
     * it lands in the same edit.
     */
    private static void apply(SharedPreferences.Editor editor) {
            editor.putLong(PREF_TIME_STAMP, getCurrentTime());
            editor.apply();
    }

    private static void commit(SharedPreferences.Editor editor) {
        editor.putLong(PREF_TIME_STAMP, getCurrentTime());
        editor.commit();
    }

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
