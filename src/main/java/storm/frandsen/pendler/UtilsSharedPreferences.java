package storm.frandsen.pendler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default SharedPreferences, the same store that the widget and the service
 * read directly. Every put is committed at once, so a reader on another thread sees it.
 */
public class UtilsSharedPreferences {
    private SharedPreferences m_Pref;

    public UtilsSharedPreferences(Context context) {
        m_Pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return m_Pref.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        m_Pref.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return m_Pref.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        m_Pref.edit().putInt(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return m_Pref.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        m_Pref.edit().putString(key, value).commit();
    }
}
