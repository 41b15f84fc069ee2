/*
 * Abstract base that stores one integer index, fixed at construction and never reassigned.
 */
package unnamed;

public abstract class BoundedIndex {

    public final int index;

    public BoundedIndex(int index) {
        this.index = index;
    }
}
