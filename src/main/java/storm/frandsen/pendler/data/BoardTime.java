/*
 * Holds a date and a time as strings, set by the constructor.
 */
package storm.frandsen.pendler.data;

public class BoardTime {
    public String Date;
    public String Time;

    public BoardTime(String date, String time) {
        Date = date;
        Time = time;
    }
}
