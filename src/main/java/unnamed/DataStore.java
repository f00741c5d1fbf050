package unnamed;

/**
 * Hashtable key holding one int, equal by value.
 */
public final class DataStore
{
    public int key;

    public DataStore()
    {
    }

    public DataStore(int key)
    {
        this.key = key;
    }

    public boolean equals(Object other)
    {
        return (other instanceof DataStore) && ((DataStore) other).key == key;
    }

    public int hashCode()
    {
        return key;
    }
}
