/*
 * Wraps a `short` array whose length is fixed at construction. Reads and writes go straight to
 * that array, so an index outside 0..size-1 throws.
 */
package unnamed;

public final class ShortArray {
    protected final short[] values;

    public ShortArray(int length) {
        this.values = new short[length];
    }

    public final int size() {
        return this.values.length;
    }

    public final void setValue(int index, short value) {
        this.values[index] = value;
    }

    public final short getValue(int index) {
        return this.values[index];
    }
}
