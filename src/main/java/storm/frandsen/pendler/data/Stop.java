/*
 * Models one journey stop with scheduled and RT-prefixed realtime arrival, departure and track
 * strings, where an empty string means not set. The getReal string getters prefer a non-empty
 * realtime value. hasChange and hasChangeInTime test which realtime fields are set. The Calendar
 * methods parse date and time through Utils: apiVersion 0 selects one parser, any other value the
 * SE variant. getOnTimeIndicator combines the graded delays into one marker drawable, and a gray
 * marker can replace it for stops already passed.
 */
package storm.frandsen.pendler.data;

import java.util.Calendar;

import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;

public class Stop {
    public Stop() {}

    public String TrainName = "";
    public String Name = "";
    public int RouteIndex = 0;

    public String DepartureTime = "";
    public String DepartureDate = "";
    public String ArrivalTime = "";
    public String ArrivalDate = "";
    public String Track = "";

    public String RTDepartureTime = "";
    public String RTDepartureDate = "";
    public String RTArrivalTime = "";
    public String RTArrivalDate = "";
    public String RTTrack = "";

    public double Latitude = 0.0;
    public double Longitude = 0.0;
    public double X = 0.0;
    public double Y = 0.0;

    /**
     * Realtime arrival when non-empty, otherwise the scheduled one. getRealDeparture and
     * getRealTrack follow the same rule.
     */
    public String getRealArrival() {
        String arrTime = ArrivalTime;

        if (!RTArrivalTime.equals("")) {
            arrTime = RTArrivalTime;
        }

        return arrTime;
    }

    public String getRealDeparture() {
        String depTime = DepartureTime;

        if (!RTDepartureTime.equals("")) {
            depTime = RTDepartureTime;
        }

        return depTime;
    }

    public String getRealTrack() {
        String track = Track;

        if (!RTTrack.equals("")) {
            track = RTTrack;
        }

        return track;
    }

    /*
     * Arrival time, using the realtime value when one is set
     */
    public Calendar getArrivalTime() {
        // The fallback is one hour ago and is kept when the parser throws, so an unparseable
        // arrival makes isInThePast true.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR, -1);
        String timeStr = "";

        // Chooses the realtime pair on RTArrivalTime alone, unlike the getReal helpers below,
        // which need both date and time set.
        if (RTArrivalTime != null && !RTArrivalTime.equals("")) {
            timeStr = RTArrivalDate + " " + RTArrivalTime;
        } else {
            timeStr = ArrivalDate + " " + ArrivalTime;
        }

        try {
            time = Utils.parseDateTimeToCalendar(timeStr);
        } catch (Exception e) {

        }

        return time;
    }

    /**
     * True when any realtime field is non-empty, RTTrack included. Unlike hasChangeInTime, a
     * realtime date equal to the scheduled date still counts.
     */
    public boolean hasChange() {
        boolean result = false;

        if (!RTTrack.equals("")) {
            result = true;
        }

        if (!RTArrivalTime.equals("")) {
            result = true;
        }

        if (!RTArrivalDate.equals("")) {
            result = true;
        }

        if (!RTDepartureTime.equals("")) {
            result = true;
        }

        if (!RTDepartureDate.equals("")) {
            result = true;
        }

        return result;
    }

    /**
     * Ignores RTTrack. A realtime time always counts, but a realtime date counts only when it
     * differs from the scheduled date. For example, RTArrivalDate equal to ArrivalDate with no
     * realtime times gives false.
     */
    public boolean hasChangeInTime() {
        boolean change = false;

        if (!RTArrivalTime.equals("")) {
            change = true;
        }

        if (!RTArrivalDate.equals("") && !RTArrivalDate.equals(ArrivalDate)) {
            change = true;
        }

        if (!RTDepartureTime.equals("")) {
            change = true;
        }

        if (!RTDepartureDate.equals("") && !RTDepartureDate.equals(DepartureDate)) {
            change = true;
        }

        return change;
    }

    /**
     * Tests arrival only, while the checkInPast branch of getOnTimeIndicator prefers departure.
     */
    public boolean isInThePast() {
        if (Calendar.getInstance().getTimeInMillis() > getArrivalTime().getTimeInMillis()) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when all four departure strings are empty. It uses the realtime pair when both
     * its parts are set, else the scheduled pair when both are set, else keeps the fallback. For
     * example, RTDepartureTime without RTDepartureDate falls through to the scheduled pair. Parser
     * exceptions are not caught here, unlike in getArrivalTime.
     */
    public Calendar getDepartureTime(int apiVersion) {
        // Fallback is one hour from now when no time can be parsed
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, 1);
        String timeStr = "";

        if (RTDepartureDate.equals("") && RTDepartureTime.equals("") && DepartureDate.equals("") && DepartureTime.equals("")) {
            return null;
        }

        if (!RTDepartureDate.equals("") && !RTDepartureTime.equals("")) {
            timeStr = RTDepartureDate + " " + RTDepartureTime;
        } else if (!DepartureDate.equals("") && !DepartureTime.equals("")) {
            timeStr = DepartureDate + " " + DepartureTime;
        }

        if (!timeStr.equals("")) {
            // Both parsers get the joined string here, while the private helpers pass date and
            // time separately to the SE parser.
            if (apiVersion == 0) {
                time = Utils.parseDateTimeToCalendar(timeStr);
            } else {
                time = Utils.parseDateTimeToCalendarSE(timeStr);
            }
        }

        return time;
    }

    /**
     * Each of the four private helpers returns null unless both date and time of its pair are set.
     * With apiVersion 0 they pass one joined string, otherwise separate date and time to the
     * two-argument SE parser.
     */
    private Calendar getRealDepartureTime(int apiVersion) {
        String timeStr = "";

        if (!DepartureDate.equals("") && !DepartureTime.equals("")) {
            timeStr = DepartureDate + " " + DepartureTime;
        }

        if (!timeStr.equals("")) {
            if (apiVersion == 0) {
                return Utils.parseDateTimeToCalendar(timeStr);
            } else {
                return Utils.parseDateTimeToCalendarSE(DepartureDate, DepartureTime);
            }
        }

        return null;
    }

    private Calendar getRealRTDepartureTime(int apiVersion) {
        String timeStr = "";

        if (!RTDepartureDate.equals("") && !RTDepartureTime.equals("")) {
            timeStr = RTDepartureDate + " " + RTDepartureTime;
        }

        if (!timeStr.equals("")) {
            if (apiVersion == 0) {
                return Utils.parseDateTimeToCalendar(timeStr);
            } else {
                return Utils.parseDateTimeToCalendarSE(RTDepartureDate, RTDepartureTime);
            }
        }

        return null;
    }

    private Calendar getRealArrivalTime(int apiVersion) {
        String timeStr = "";

        if (!ArrivalDate.equals("") && !ArrivalTime.equals("")) {
            timeStr = ArrivalDate + " " + ArrivalTime;
        }

        if (!timeStr.equals("")) {
            if (apiVersion == 0) {
                return Utils.parseDateTimeToCalendar(timeStr);
            } else {
                return Utils.parseDateTimeToCalendarSE(ArrivalDate, ArrivalTime);
            }
        }

        return null;
    }

    private Calendar getRealRTArrivalTime(int apiVersion) {
        String timeStr = "";

        if (!RTArrivalDate.equals("") && !RTArrivalTime.equals("")) {
            timeStr = RTArrivalDate + " " + RTArrivalTime;
        }

        if (!timeStr.equals("")) {
            if (apiVersion == 0) {
                return Utils.parseDateTimeToCalendar(timeStr);
            } else {
                return Utils.parseDateTimeToCalendarSE(RTArrivalDate, RTArrivalTime);
            }
        }

        return null;
    }

    /**
     * Returns a drawable id: ok, middle, failed or gray.
     */
    public int getOnTimeIndicator(boolean checkInPast, int apiVersion) {
        int result = 0;
        boolean isInThePast = false;

        // Without a realtime time or a differing realtime date, the stop is on time and no parsing
        // happens.
        if (!hasChangeInTime()) {
            result = R.drawable.marker_on_time_ok;
        } else {
            // Diff between scheduled and rt - use greatest diff
            int arrivalResult = 0;
            int departureResult = 0;

            Calendar arrivalTime = getRealArrivalTime(apiVersion);
            Calendar rtArrivalTime = getRealRTArrivalTime(apiVersion);
            Calendar departureTime = getRealDepartureTime(apiVersion);
            Calendar rtDepartureTime = getRealRTDepartureTime(apiVersion);

            double arrivalDiff = 0;
            double departureDiff = 0;

            if (arrivalTime != null && rtArrivalTime != null) {
                // The long division truncates to whole minutes before the double conversion. For
                // example, 90 seconds late gives 1 and 50 seconds late gives 0, which grades as on
                // time. The difference stays 0 when either side is null.
                arrivalDiff = ((rtArrivalTime.getTimeInMillis() - arrivalTime.getTimeInMillis()) / 1000 / 60);
                Utils.log("Arrival diff " + arrivalDiff);
            }

            if (departureTime != null && rtDepartureTime != null) {
                departureDiff = ((rtDepartureTime.getTimeInMillis() - departureTime.getTimeInMillis()) / 1000 / 60);
                Utils.log("Departure diff " + departureDiff);
            }

            // Early or equal times grade 0. If both grades are 0, the stop is on time.
            if (arrivalDiff > 0) {
                if (arrivalDiff < 10) {
                    arrivalResult = 1;
                } else {
                    arrivalResult = 2;
                }
            }

            if (departureDiff > 0) {
                if (departureDiff < 10) {
                    departureResult = 1;
                } else {
                    departureResult = 2;
                }
            }

            // The worse grade wins. For example, arrival 3 minutes late (grade 1) and departure 12
            // minutes late (grade 2) give the failed marker.
            if (arrivalResult == 2 || departureResult == 2) {
                result = R.drawable.marker_on_time_failed;
            } else if (arrivalResult == 1 || departureResult == 1) {
                result = R.drawable.marker_on_time_middle;
            } else {
                result = R.drawable.marker_on_time_ok;
            }
        }

        // Gray replaces any delay marker once the stop is past. Departure is tested when
        // getDepartureTime returns a time, otherwise arrival. A stop with departure strings set
        // but neither pair complete gets the one-hour-ahead fallback and is not gray.
        if (checkInPast) {
            if (getDepartureTime(apiVersion) != null) {
                isInThePast = Calendar.getInstance().getTimeInMillis() > getDepartureTime(apiVersion).getTimeInMillis();
            } else {
                isInThePast = getArrivalTime() != null && Calendar.getInstance().getTimeInMillis() > getArrivalTime().getTimeInMillis();
            }

            if (isInThePast) {
                result = R.drawable.marker_on_time_gray;
            }
        }

        return result;
    }
}
