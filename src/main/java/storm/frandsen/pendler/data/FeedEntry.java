/*
 * Holds one feed item's text fields, each starting as an empty string, not null. toString returns
 * Headtext, so list displays show the headline.
 */
package storm.frandsen.pendler.data;

public class FeedEntry {
    public String Title = "";
    public String Link = "";
    public String Headtext = "";
    public String Messagetype = "";
    public String Validfrom = "";
    public String Validto = "";
    public String Sender = "";
    public String Description = "";
    public String Guid = "";
    public String PubDate = "";

    @Override
    public String toString() {
        return Headtext;
    }
}
