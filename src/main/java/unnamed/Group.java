/*
 * Holds a model together with the bounding box of all its vertices, plus a fixed number of slots
 * for ItemList children.
 */
package unnamed;

public final class Group extends BoundingBox
{
    protected final Geometry source;
    protected VertexArray listener;
    protected final ItemList children[];

    public Group( Geometry model, int childCount )
    {
        super();
        source = model;
        super.reset();
        int i = source.size();
        ShortVec3 result;
        for ( int j = 0; j < i; j++ )
        {
            result = source.getVertex( j );
            super.expand( result.x, result.y, result.z );
        }

        children = new ItemList[ childCount ];
    }

    public final void setListener( VertexArray array )
    {
        listener = array;
    }

    /**
     * Fills the first empty slot. Returns false if the list already sits in an earlier slot or if
     * no slot is empty. Example with slots [A, null, null]: adding A fails, and adding B stores it
     * at index 1.
     */
    public final boolean addChild( ItemList itemlist )
    {
        int i = -1;
        for ( int k = 0; k < children.length; k++ )
        {
            if ( children[ k ] == itemlist )
            {
                return false;
            }
            if ( children[ k ] == null )
            {
                i = k;
                break;
            }
        }

        if ( i == -1 )
        {
            return false;
        }
        else
        {
            children[ i ] = itemlist;
            return true;
        }
    }

    /**
     * Returns the slot capacity, not how many slots are filled; getChild returns null for an empty
     * slot.
     */
    public final int getChildCount()
    {
        return children.length;
    }

    public final Geometry getModel()
    {
        return source;
    }

    public final VertexArray getListener()
    {
        return listener;
    }

    public final ItemList getChild( int i )
    {
        return children[ i ];
    }
}
