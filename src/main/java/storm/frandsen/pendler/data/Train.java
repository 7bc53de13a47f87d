/*
 * Represents one board entry: either a train with scheduled and realtime strings, or a marker
 * whose AdapterType makes TrainAdapter draw an update or date row. Fields default to empty
 * strings, Messages to "0" and Journey to null.
 */
package storm.frandsen.pendler.data;

import java.util.Calendar;

import storm.frandsen.pendler.AdapterTypeEnum;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;

public class Train {
    public AdapterTypeEnum AdapterType = AdapterTypeEnum.None;
    public String RealType = "";
    public String OtherName = "";
    public String Id = "";
    public String Name = "";
    public String Type = "";
    public String Stop = "";
    public String Time = "";
    public String RtTime = "";
    public String Date = "";
    public String Messages = "0";
    public String Track = "";
    public String RtTrack = "";
    public String FinalStop = "";
    public String Direction = "";
    public String Origin = "";
    public String Cancelled = "";
    public String JourneyUrl = "";
    public Journey Journey = null;

    /**
     * Selection key that TrainAdapter compares: Id, Date and Time joined by underscores. The same
     * Id at another time gives a different key.
     */
    public String getId() {
        return Id + "_" + Date + "_" + this.Time;
    }

    /**
     * Replaces dots with slashes, keeps the first five characters and appends the current year. A
     * shorter or null Date throws inside the try, and the raw Date is returned.
     */
    public String getPrettyDate() {
        try {
            String pretty = Date.replace(".", "/");
            return pretty.substring(0, 5) + "/" + Calendar.getInstance().get(Calendar.YEAR);
        } catch (Exception e) {
            return Date;
        }
    }

    public String getDateTime() {
        return Name + "_" + Date + "_" + Time;
    }

    public String getJourneyURL() {
        return JourneyUrl + Utils.getCurrentDate();
    }

    /**
     * Starts as failed, so a non-empty Cancelled returns it directly. Otherwise no RtTime gives
     * ok, and a difference under 10 minutes, even zero or negative, gives middle.
     */
    public int getTimeIndicator() {
        int retImg = R.drawable.marker_on_time_failed;

        if (Cancelled.equals("")) {
            if (!RtTime.equals("")) {
                int timeScheduled = Utils.getMinutes(Time);
                int timeNew = Utils.getMinutes(RtTime);

                if (timeNew - timeScheduled < 10) {
                    retImg = R.drawable.marker_on_time_middle;
                } else {
                    retImg = R.drawable.marker_on_time_failed;
                }
            } else {
                retImg = R.drawable.marker_on_time_ok;
            }
        }

        return retImg;
    }
}
