/*
 * Holds a mutable name and an arbitrary value; the one-argument constructor leaves value null.
 */
package util.bytes;

public class NamedValue {
    public String name;
    public Object value;

    public NamedValue(String name) {
        this(name, null);
    }

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
