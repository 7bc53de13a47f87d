/*
 * Checks the date, time, theme and train-name helpers of Utils. Some tests use fixed inputs, and
 * others use the current clock, where they allow small tolerances. The two theme tests differ only
 * in the night qualifier on the configuration.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(PendlerTestRunner.class)
public class UtilsTest {
    @Test
    public void boardUrlDateAndTimeUseThePlannerFormats() {
        // The clock is read once here, so both the date and the time are compared against this
        // same moment.
        Calendar now = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.US).format(now.getTime()), Utils.getCurrentDate());
        Calendar time = Utils.parseDateTimeToCalendar(Utils.getCurrentDate() + " " + Utils.getCurrentTimeHourMinutesMinus2());
        // Example: at 10:15:40, minus two minutes gives 10:13, which parses as 10:13:00. The
        // difference is 160 seconds, and integer division gives 2. The range of 1 to 3 allows for
        // dropped seconds and a minute boundary.
        long minutesAgo = (now.getTimeInMillis() - time.getTimeInMillis()) / 60000;
        assertTrue("" + minutesAgo, minutesAgo >= 1 && minutesAgo <= 3);
    }

    @Test
    public void journeyDateTimeParsesAndRefusesBadInput() {
        // Two-digit years read as 2026, and the time 08:05 is 8 × 60 + 5 = 485 minutes, the value
        // getMinutes must also give.
        Calendar calendar = Utils.parseDateTimeToCalendar("17.12.26 08:05");
        assertEquals(2026, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
        assertEquals(8 * 60 + 5, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
        // A blank text or a date with no time both throw IllegalArgumentException rather than
        // giving a default.
        assertThrows(IllegalArgumentException.class, () -> Utils.parseDateTimeToCalendar(" "));
        assertThrows(IllegalArgumentException.class, () -> Utils.parseDateTimeToCalendar("17.12.26 "));
        assertEquals(485, Utils.getMinutes("08:05"));
    }

    @Test
    public void feedDateIsSixteenCharactersAndEmptyStaysEmpty() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear removes the current seconds and milliseconds, so the instant is exactly 07:00 UTC.
        utc.clear();
        utc.set(2026, Calendar.DECEMBER, 16, 7, 0);
        // The expected text is formatted in the default zone, so the test holds wherever it runs.
        String shown = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(utc.getTime());
        assertEquals(shown, Utils.parseDateTime("Wed, 16 Dec 2026 07:00:00 +0000"));
        assertEquals(16, shown.length());
        // Empty input returns empty text rather than throwing.
        assertEquals("", Utils.parseDateTime(""));
    }

    @Test
    public void buyDateRoundTripsAndBadTextGivesNow() {
        // A date written by getCurrentDateNormal must parse back to the same day and year.
        Calendar stored = Utils.parseDate(Utils.getCurrentDateNormal());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
        assertEquals(now.get(Calendar.YEAR), stored.get(Calendar.YEAR));
        // Unparseable empty text gives a calendar within 60 seconds of now.
        assertTrue(Math.abs(Utils.parseDate("").getTimeInMillis() - now.getTimeInMillis()) < 60000);
    }

    /**
     * The night qualifier puts the system in night mode. With no stored theme, getTheme follows
     * it, and a stored THEME_DAY then overrides it.
     */
    @Test
    @Config(qualifiers = "night")
    public void autoThemeFollowsTheSystemNightMode() {
        assertEquals(GlobalConstants.THEME_NIGHT, Utils.getTheme(TestSupport.app()));
        TestSupport.prefs().putInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_DAY);
        assertEquals(GlobalConstants.THEME_DAY, Utils.getTheme(TestSupport.app()));
    }

    @Test
    public void autoThemeIsDayWithoutNightMode() {
        // Without the qualifier, and with no stored theme, getTheme gives day.
        assertEquals(GlobalConstants.THEME_DAY, Utils.getTheme(TestSupport.app()));
    }

    @Test
    public void realNameGivesTheFilterKeyForEachKindOfTrain() {
        // The second argument decides the key when it is more specific: REG with "Re" gives Re,
        // and IC with "ICL" gives ICL. Otherwise the category is used: S gives S for "Bx", and an
        // empty name falls back to IC. Metro and Letbane take the line letter from the name.
        assertEquals("IC", Utils.getRealName("IC", "IC 848"));
        assertEquals("Re", Utils.getRealName("REG", "Re 4527"));
        assertEquals("ICL", Utils.getRealName("IC", "ICL 55"));
        assertEquals("Togbus", Utils.getRealName("TB", "Togbus 100"));
        assertEquals("S", Utils.getRealName("S", "Bx"));
        assertEquals("M2", Utils.getRealName("M", "Metro M2"));
        assertEquals("L", Utils.getRealName("LET", "Letbane L"));
        assertEquals("IC", Utils.getRealName("IC", ""));
    }
}
