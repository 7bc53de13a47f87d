/*
 * Header and text pair. getText joins them with one space.
 */
package storm.frandsen.pendler.data;

public class Message {
    public String Header;
    public String Text;

    public String getText() {
        return Header + " " + Text;
    }
}
