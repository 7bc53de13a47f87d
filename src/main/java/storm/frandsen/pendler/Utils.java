package storm.frandsen.pendler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens, the widget and the service. Dates and times use the
 * travel planner's formats: dd.MM.yy and HH:mm.
 */
public class Utils {
    private static final String TAG = "Pendler";

    /**
     * Safe from any thread; a null message is logged as "null".
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Returns THEME_DAY or THEME_NIGHT only. The stored THEME_AUTO follows the system's night mode.
     */
    public static int getTheme(Context context) {
        int theme = new UtilsSharedPreferences(context).getInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_AUTO);
        if (theme == GlobalConstants.THEME_DAY || theme == GlobalConstants.THEME_NIGHT) {
            return theme;
        }
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? GlobalConstants.THEME_NIGHT : GlobalConstants.THEME_DAY;
    }

    /**
     * The whole raw resource decoded as UTF-8, or "" when it cannot be read.
     */
    public static String getRawFile(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            log("Raw file " + id + " " + e);
            return "";
        }
    }

    private static String format(String pattern, Calendar calendar) {
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    private static Calendar parse(String pattern, String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(text));
        return calendar;
    }

    public static String getCurrentDate() {
        return format("dd.MM.yy", Calendar.getInstance());
    }

    public static String getCurrentTimeHourMinutesMinus2() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -2);
        return format("HH:mm", calendar);
    }

    public static String getCurrentDateForSideMenu() {
        return format("dd/MM", Calendar.getInstance());
    }

    public static String getCurrentDateNormal() {
        return format("dd-MM-yyyy", Calendar.getInstance());
    }

    /**
     * Reads a date written by getCurrentDateNormal. Text it cannot read gives now.
     */
    public static Calendar parseDate(String date) {
        try {
            return parse("dd-MM-yyyy", date);
        } catch (ParseException e) {
            return Calendar.getInstance();
        }
    }

    /**
     * Turns the traffic feed's RFC 822 date-time into dd.MM.yyyy HH:mm. Text it cannot read,
     * such as "", is returned as it is.
     */
    public static String parseDateTime(String date) {
        try {
            return format("dd.MM.yyyy HH:mm", parse("EEE, dd MMM yyyy HH:mm:ss Z", date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Reads "dd.MM.yy HH:mm"; throws IllegalArgumentException on anything else.
     */
    public static Calendar parseDateTimeToCalendar(String dateTime) {
        try {
            return parse("dd.MM.yy HH:mm", dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date and time: " + dateTime, e);
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss"; throws IllegalArgumentException on anything else.
     */
    public static Calendar parseDateTimeToCalendarSE(String dateTime) {
        try {
            return parse("yyyy-MM-dd HH:mm:ss", dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date and time: " + dateTime, e);
        }
    }

    public static Calendar parseDateTimeToCalendarSE(String date, String time) {
        return parseDateTimeToCalendarSE(date + " " + time);
    }

    /**
     * Minutes since midnight of an "HH:mm" time.
     */
    public static int getMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * The product a train belongs to, which is the board's filter key and badge: "S" for an
     * S-train, the line (last word) for LET and M, otherwise the first word of the name, such as
     * "IC" for "IC 848". An empty name gives the type.
     */
    public static String getRealName(String type, String name) {
        String[] words = name.trim().split(" ");
        if (type.equals("S")) {
            return "S";
        }
        if (type.equals("LET") || type.equals("M")) {
            return words[words.length - 1];
        }
        return words[0].equals("") ? type : words[0];
    }

    /**
     * The spoken name of a product, or "" when there is none.
     */
    public static String getRealNameForVoice(Context context, String type) {
        switch (type) {
            case "IC": return "Intercity";
            case "ICL": return "Intercity Lyn";
            case "LYN": return "Lyn";
            case "Re": return "Regional train";
            case "S": return "S-train";
            case "LET": return "Light rail";
            case "M": return "Metro";
            case "F": return "Ferry";
            case "Togbus": return "Rail replacement bus";
            default: return "";
        }
    }

    /**
     * Badge colour of an S-train line, usable as a background in RemoteViews too.
     */
    public static int getSTrainColor(String line) {
        switch (line) {
            case "A": return R.color.s_train_a;
            case "B": return R.color.s_train_b;
            case "Bx": return R.color.s_train_bx;
            case "C": return R.color.s_train_c;
            case "E": return R.color.s_train_e;
            case "F": return R.color.s_train_f;
            case "H": return R.color.s_train_h;
            default: return R.color.train_other;
        }
    }

    /**
     * Badge colour of a product as given by getRealName.
     */
    public static int getTrainColor(String realType) {
        switch (realType) {
            case "IC":
            case "ICL":
            case "LYN":
                return R.color.train_ic;
            case "Re":
            case "RA":
            case "RX":
            case "TOG":
            case "Tog":
                return R.color.train_regional;
            case "Togbus":
                return R.color.train_togbus;
            default:
                return R.color.train_other;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
