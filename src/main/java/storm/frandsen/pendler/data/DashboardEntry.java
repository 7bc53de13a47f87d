/*
 * Describes one dashboard row: an int Type from the TYPE_ constants, display text, an image
 * resource id, and Station and Train references. The constants hold distinct values from -1 to 12,
 * with TYPE_HEADER the only negative one.
 */
package storm.frandsen.pendler.data;

public class DashboardEntry {
    public static int TYPE_HEADER = -1;
    public static int TYPE_FEED_S_TRAIN = 1;
    public static int TYPE_FEED_TRAIN = 0;
    public static int TYPE_ADD_STATION = 2;
    public static int TYPE_STATION = 3;
    public static int TYPE_TWITTER_OM_DSB = 4;
    public static int TYPE_FRONT = 5;
    public static int TYPE_TWITTER_PENDLERPAL = 6;
    public static int TYPE_ABOUT = 7;
    public static int TYPE_STORE = 8;
    public static int TYPE_TWITTER_METRO = 9;
    public static int TYPE_SETTINGS = 10;
    public static int TYPE_TRAIN = 11;
    public static int TYPE_ADD_TRAIN = 12;

    public DashboardEntry(int type, String text, int img, Station station, Train train) {
        Type = type;
        Image = img;
        Text = text;
        Station = station;
        Train = train;
    }

    public int Type;
    public int Image;
    public String Text;
    public Station Station;
    public Train Train;
}
