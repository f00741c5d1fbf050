package unnamed;

/**
 * This class stores raw image format.
 */
public final class RawImage
{
    /**
     * The image width (in pixel).
     */
    protected final short width;
    
    /**
     * The image height (in pixel).
     */
    protected final short height;
    
    /**
     * The image pixels, one byte per pixel, row by row.
     */
    protected final byte[] pixels;
    
    protected RawImage(short w, short h, byte[] data)
    {
        width = w;
        height = h;

        // pixel data starts at offset 9 of the source data
        pixels = new byte[w * h];
        // The source must hold at least 9 + w * h bytes. For example, 10x10 pixels need 109 bytes.
        System.arraycopy(data, 9, pixels, 0, w * h);
    }
}
