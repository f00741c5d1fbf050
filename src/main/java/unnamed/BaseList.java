package unnamed;

/**
 * Base class of every resource that ResourceManager loads and caches. A registered instance is the
 * prototype loader of its type: createFromBytes builds a new resource from the file bytes.
 */
public abstract class BaseList
{
    /**
     * Number of holders of a cached resource. ResourceManager sets and counts it; release runs at 0.
     */
    int refCount;

    /**
     * Frees what the resource holds.
     */
    public abstract void release();

    /**
     * Builds a new resource of this type from the file bytes, or returns null if the data is not
     * of this type.
     *
     * @param data the file contents
     * @param name the file name (text) or its directory part (other types)
     * @param extra loader input, such as a replacement palette, or null
     */
    protected abstract BaseList createFromBytes(byte[] data, String name, byte[] extra);
}
