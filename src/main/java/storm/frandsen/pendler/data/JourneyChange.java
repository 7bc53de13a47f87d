/*
 * Holds a change type and From/To ints, defaulting to empty and zero.
 */
package storm.frandsen.pendler.data;

public class JourneyChange {
    public String Type = "";
    public int From = 0;
    public int To = 0;
}
