/*
 * Pair of a string key and a string value, both initially null.
 */
package storm.frandsen.pendler.data;

public class KeyValue {
    public String Key;
    public String Value;
}
