/*
 * Stores the app's preferences, flags and counters in one private SharedPreferences file, each
 * value under a short fixed key. Each public setter forwards to a private put helper, and each
 * getter forwards to a matching get helper with its own default. A key must therefore always be
 * written and read with the same type. Writes go through apply(), which updates the in-memory
 * values at once and saves to disk in the background. An int under key "bs" holds a bit mask that
 * only updateBitFlags changes and isBitClear tests.
 */
package app.article;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Centrální úložiště hodnot v {@link SharedPreferences}.
 */
public abstract class AppSettings {

    /**
     * Name of the preferences file that every helper opens with MODE_PRIVATE; changing it makes
     * every stored value read back as its default.
     */
    static private final String FILE_NAME = "autocz2";

    // --------------------SETTERS-------------------------

    static public void setFlagOn00(boolean fixDomain, Context context) {
        // Boolean keys "00", "01" and "02" are separate from the String key "0". SharedPreferences
        // throws ClassCastException when a key written as one type is read as another, so each key
        // must keep one type.
        putBoolean("00", fixDomain, context);
    }

    static public void setOfflineConfirmed(boolean confirmed, Context context) {
        putBoolean("01", confirmed, context);
    }

    static public void setNotificationsEnabled(boolean enabled, Context context) {
        putBoolean("02", enabled, context);
    }

    static public void setDeveloperMode(boolean enabled, Context context) {
        putBoolean("d", enabled, context);
    }

    static public void setPushSubscribed(boolean subscribed, Context context) {
        putBoolean("c", subscribed, context);
    }

    static public void setNotificationPromoEnabled(boolean enabled, Context context) {
        putBoolean("n", enabled, context);
    }

    static public void setIntroState(int introState, Context context) {
        // Intro state, rating counter, version code, font size, theme mode and video quality are
        // stored as ints and read back with getInt. Writing any of them as a long would break the
        // getter.
        putInt("e", introState, context);
    }

    static public void setRatingCounter(int count, Context context) {
        putInt("4", count, context);
    }

    static public void setLongB(long subscriptionVersion, Context context) {
        putLong("b", subscriptionVersion, context);
    }

    /**
     * Writes key "6" directly rather than through putLong, but uses the same file and has the same
     * effect. getRatingShownTime reads it back as a long.
     */
    static public void setRatingShownTime(long current, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("6", current);
        editor.apply();
    }

    static public void setVersionCode(int versionCode, Context context) {
        putInt("a", versionCode,  context);
    }

    static public void setStringZero(String customerHash, Context context) {
        // A null hash removes key "0" instead of storing null, so getStringZero then returns its
        // null default; setPushToken does the same for key "3".
        putOrRemoveString("0", customerHash, context);
    }

    static public void setPushToken(String token, Context context) {
        putOrRemoveString("3", token, context);
    }

    static public void setFontSize(int size, Context context) {
        putInt("5", size,  context);
    }

    static public void setThemeMode(int mode, Context context) {
            putInt("8", mode,  context);
    }

    static public void setVideoQuality(int quality, Context context) {
            putInt("v", quality,  context);
    }


    // --------------------GETTERS-------------------------

    static public boolean getFlag00(Context context) {
        // A key that was never written returns the default given here: false for most booleans, 0
        // for ints and longs, and null for strings.
        return getBoolean("00", false, context);
    }

    static public boolean isOfflineConfirmed(Context context) {
        return getBoolean("01", false, context);
    }

    /**
     * Defaults to true, so this flag reads as on until it is first set. isNotificationPromoEnabled also defaults to
     * true, and getFontSize defaults to 2.
     */
    static public boolean isNotificationsEnabled(Context context) {
        return getBoolean("02", true, context);
    }

    static public boolean isDeveloperMode(Context context) {
        return getBoolean("d", false, context);
    }

    static public boolean isPushSubscribed(Context context) {
        return getBoolean("c", false, context);
    }

    static public boolean isNotificationPromoEnabled(Context context) {
        return getBoolean("n", true, context);
    }

    static public int getIntroState(Context context) {
        return getInt("e", 0, context);
    }

    static public int getRatingCounter(Context context) {
        return getInt("4", 0, context);
    }

    static public long getLongB(Context context){
        return getLong2("b", 0L, context);
    }

    static public int getVersionCode(Context context) {
        return getInt("a", 0,  context);
    }

    static public String getStringZero(Context context) {
        return getString("0", null, context);
    }

    static public String getPushToken(Context context) {
        return getString("3", null, context);
    }

    static public int getFontSize(Context context) {
        // Font size falls back to 2 and theme mode to 0; UiHelper treats theme mode 0 as following
        // the system night mode.
        return getInt("5", 2, context);
    }

    static public int getThemeMode(Context context) {
        return getInt("8", 0, context);
    }

    static public int getVideoQuality(Context context) {
        return getInt("v", 0, context);
    }

    static public long getRatingShownTime(Context context){
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getLong("6", 0L);
    }

    static public boolean isBitClear(int bit, Context context) {
        // True only when every bit of the mask is 0 in the stored "bs" value. For example, stored
        // 0b0101 with bit 0b0100 gives false, bit 0b0010 gives true, and a mask of 0 always gives
        // true.
        return (bit & getInt("bs", 0, context)) == 0;
    }

    // --------------------OTHER-------------------------

    /**
     * Přepne pouze ty bity, které jsou v hodnotě {@code selectedBits} nastaveny na 1,
     * a to na hodnotu dle {@code clear} - 0 nebo 1
     * @param selectedBits určuje ktré bity mají být přepnuty a jakou hodnotu mají mít
     * @param clear true pro přepnutí na 0, false pro 1
     * @param context kontext
     */
    static public void updateBitFlags(int selectedBits, boolean clear, Context context) {
        String PREF_BITS = "bs";
        // Reads the current mask (0 when absent), changes only the selected bits and stores the
        // result back under the same key.
        int storedBits = getInt(PREF_BITS, 0, context);

        if (clear) {
            // Clearing ANDs with the inverted mask: stored 0b0110 with selected 0b0010 becomes
            // 0b0100, and other bits are untouched. Setting ORs instead, so 0b0100 with 0b0010
            // becomes 0b0110.
            selectedBits = ~selectedBits;
            storedBits &= selectedBits;

        } else {
            storedBits |= selectedBits;
        }
        putInt(PREF_BITS, storedBits, context);
    }

    static private void putBoolean(String id, boolean state, Context context) {
        // Each put helper opens its own editor and applies one value, so several setters called in
        // a row make separate apply() calls.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(id, state);
        editor.apply();
    }

    static private boolean getBoolean(String id, boolean deflt, Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(id, deflt);
    }

    static private void putInt(String id, int state, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(id, state);
        editor.apply();
    }

    static private int getInt(String id, int deflt, Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(id, deflt);
    }

    static private void putLong(String id, long value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(id, value);
        editor.apply();
    }

    static private long getLong2(String id, long deflt, Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getLong(id, deflt);
    }

    static private void putOrRemoveString(String id, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Null means delete: the key is removed, so later reads fall back to the caller's default.
        if (value == null) {
            editor.remove(id);

        } else {
            editor.putString(id, value);
        }
        editor.apply();
    }

    static private String getString(String id, String deflt, Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(id, deflt);
    }

}
