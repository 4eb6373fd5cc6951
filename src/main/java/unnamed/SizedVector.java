/*
 * A final Vector subclass that adds only a constructor taking an int.
 */
package unnamed;

import java.util.Vector;

public final class SizedVector extends Vector {

    public SizedVector(int size) {
    }

}
