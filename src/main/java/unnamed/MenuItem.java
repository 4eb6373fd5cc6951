package unnamed;

import java.util.Vector;

/**
 * One entry of the canvas's popup menu: a label, the action code passed to the canvas, the key
 * that selects it, and the entries of its submenu, if it has one.
 */
public final class MenuItem {

    public String label;
    public byte code;
    public int key;
    /** Submenu entries, or null for an entry that only runs its action. */
    public Vector children;

    public MenuItem(String label, byte code, int key) {
        this.label = label;
        this.code = code;
        this.key = key;
    }

    /**
     * Adds a submenu entry and returns this entry, so calls can be chained.
     */
    public final MenuItem add(MenuItem item) {
        // The vector is created on the first add. An entry that never gets children keeps null.
        if (children == null) {
            children = new Vector();
        }
        children.addElement(item);
        // Allows building a submenu in one expression, as new MenuItem(...).add(a).add(b).
        return this;
    }
}
