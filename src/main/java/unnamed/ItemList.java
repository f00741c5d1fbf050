/*
 * Bounds the model vertices picked by an index list and keeps a fixed-capacity stack of Camera
 * entries. reset allocates the stack, and push and pop maintain it.
 */
package unnamed;

public final class ItemList extends BoundingBox
{
    protected final Geometry source;
    protected final ShortArray indexList;
    protected final Actor factory;
    protected ShortArray selection;
    protected Camera [] items;
    protected int count;
    protected boolean growable;

    public ItemList( Geometry model, ShortArray facts, Actor factory )
    {
        super();
        growable = true;
        indexList = facts;
        this.factory = factory;
        ShortVec3 result;
        for ( int i = 0; i < facts.size(); i++ )
        {
            result = model.getVertex( facts.get( i ) );
            super.expand( result.x, result.y, result.z );
        }
        this.source = model;
    }

    public final void setSelection( ShortArray array )
    {
        selection = array;
    }

    /**
     * Allocates a new backing array of the given capacity. push needs this array and throws
     * NullPointerException before the first call.
     */
    public final void reset( int capacity, boolean state )
    {
        items = new Camera[capacity];
        growable = state;
    }

    public final ShortArray getIndexList()
    {
        return indexList;
    }

    public final ShortArray getSelection()
    {
        return selection;
    }

    public final Actor getFactory()
    {
        return factory;
    }

    public final int push( Camera camera )
    {
        // When the stack is full the entry is silently dropped, and the returned count stays
        // unchanged, which is how a caller can tell.
        if ( count < items.length )
        {
            items[ count++ ] = camera;
        }
        return count;
    }

    public final void pop()
    {
        if ( count == 0 )
        {
            return;
        }
        else
        {
            // Clearing the slot keeps the removed Camera from staying reachable through the array.
            items[ --count ] = null;
            return;
        }
    }

    /**
     * Returns the backing array itself at full capacity, not a copy sized to size().
     */
    public final Camera [] getItems()
    {
        return items;
    }

    public final int size()
    {
        return count;
    }
}
