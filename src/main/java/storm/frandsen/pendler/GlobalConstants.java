/*
 * Shared constants: theme ids, the number of stations allowed for free, and the preference keys
 * read and written across the app. The fields are static but not final.
 */
package storm.frandsen.pendler;

public class GlobalConstants {
    public static int THEME_DAY  = 1;
    public static int THEME_NIGHT = 2;
    /**
     * Has no initializer, so it holds 0, which is distinct from THEME_DAY (1) and THEME_NIGHT (2).
     */
    public static int THEME_AUTO;
    public static int NUMBER_OF_STATIONS_FOR_FREE = 3;
    public static String PREF_KEY_REDEEM = "PREF_KEY_REDEEM";
    public static String PREF_KEY_FORCE_LIMIT = "PREF_KEY_FORCE_LIMIT";
    public static String PREF_KEY_SHOW_BUY_DIALOG = "SHOW_BUY_DIALOG";
    public static String PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE = "WIDGET_DEPARTURE_ARRIVAL_TYPE";
    public static String PREF_KEY_SHOW_ARRIVALS = "SHOW_ARRIVALS";
    public static String PREF_KEY_SETTINGS_THEME = "PREF_KEY_SETTINGS_THEME";
    public static String PREF_KEY_NO_ADS = "NO_ADS";
    /**
     * These strings are the stored preference names; changing one makes the code read a different
     * entry, so values saved under the old name are no longer found.
     */
    public static String PREF_KEY_FIRST_CONSENT = "PREF_KEY_FIRST_CONSENT_3";
    public static String PREF_KEY_FIRST_PRIVACY_POLICY = "PREF_KEY_FIRST_PRIVACY_POLICY_2";
    public static String PREF_KEY_CONSENT_LOCATION = "PREF_KEY_CONSENT_LOCATION";
    public static String PREF_KEY_CONSENT_CRASHLYTICS = "PREF_KEY_CONSENT_CRASHLYTICS";
    public static String PREF_KEY_CONSENT_GOOGLE_ANALYTICS = "PREF_KEY_CONSENT_GOOGLE_ANALYTICS_1";
    public static String PREF_KEY_CONSENT_ADS = "PREF_KEY_CONSENT_ADS";
}
