package data;

/** A label and its value, e.g. one row of a profile or statistics card. */
public class KeyValue {
    public String key;
    public String value;
}
