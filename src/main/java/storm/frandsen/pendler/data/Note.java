/*
 * Text over an inclusive From..To range. Type defaults to 0, the NOTE_TYPE_OTHER value.
 */
package storm.frandsen.pendler.data;

public class Note {
    public static int NOTE_TYPE_DIRECTION = 1;
    public static int NOTE_TYPE_OTHER;

    public String Text;
    public int Type;
    public int From;
    public int To;
}
