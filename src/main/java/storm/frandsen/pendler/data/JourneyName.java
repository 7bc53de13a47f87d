/*
 * Name valid over an inclusive From..To range, looked up by Journey.getName.
 */
package storm.frandsen.pendler.data;

public class JourneyName {
    public String Name;
    public int From;
    public int To;
}
