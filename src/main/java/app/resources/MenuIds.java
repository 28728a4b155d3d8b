/*
 * Holds a single named int constant, which callers inline at compile time.
 */
package app.resources;

public abstract class MenuIds {
    public final static int review_order_menu = 0x7f0f0004;
}
