package unnamed;

/**
 * A set of bytes laid out sequentially representing binary resource data.
 *
 * @see ResourceLoader
 */
final class ByteChunk {
    /**
     * The array containing all of the byte data in the chunk.
     */
    public byte[] data;
    /**
     * The offset of this byte chunk within the bundled resource file.
     */
    public int offset;
    /**
     * The byte length of this chunk read in at the current offset.
     */
    public int length;

    /**
     * Constructs a new <code>ByteChunk</code>.
     *
     * @param offset The offset of this resource within the bundle.
     * @param length The length of the chunk in bytes based on the offset.
     */
    public ByteChunk(int offset, int length) {
        this.offset = offset;
        this.length = length;
        this.data = null;
    }
}
