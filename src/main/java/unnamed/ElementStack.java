package unnamed;

/**
 * Represents a fixed-capacity stack of items.
 */
public final class ElementStack extends BoundingBox
{
    /**
     * Table the bounds of {@link #layout} were looked up in.
     */
    protected final Geometry sourceTable;
    
    /**
     * Indices into the source table that make up the bounds. This variable is
     * final and assigned in the constructor.
     */
    protected final ShortArray layout;
    
    /**
     * Factory passed to the constructor.
     */
    protected final Material factory;
    
    /**
     * Selected layout. This variable is replaceable and may be {@code null}.
     *
     * @see #getSelectedLayout()
     * @see #setSelectedLayout(ShortArray)
     */
    protected ShortArray selectedLayout;
    
    /**
     * Items in the stack.
     *
     * @see #push(ShotState)
     * @see #pop()
     */
    protected ShotState[] items;
    
    /**
     * Current number of items.
     */
    protected int itemCount;
    
    /**
     * Wrap mode.
     */
    protected boolean wrap = true;
    
    /**
     * Constructs a new stack.
     *
     * @param _sourceTable the source table
     * @param _layout a set of indices into the source table that make up the bounds
     * @param _factory the factory
     */
    public ElementStack(Geometry _sourceTable, ShortArray _layout, Material _factory)
    {
        // Fixed-capacity stack of shots whose bounding box is grown from the layout entries. Each
        // layout index is looked up in the source table and merged into the bounds.
        this.layout = _layout;
        this.factory = _factory;
        
        // Prepare the stack bounds
        Geometry selectedFactory = _sourceTable;
        Geometry sourceTableFactory = selectedFactory;
        
        for (int i = 0; i < _layout.size(); ++i) {
            ShortVec3 color = sourceTableFactory.getVertex(_layout.getValue(i));
            updateBounds(color.x, color.y, color.z);
        }
        
        this.sourceTable = _sourceTable;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Sets a new selected layout for this stack.
     *
     * @param _layout the layout
     */
    public final void setSelectedLayout(ShortArray _layout)
    {
        this.selectedLayout = _layout;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Sets the stack's maximum capacity and the wrap mode of its contents.
     * Existing items are discarded.
     *
     * @param _capacity the new capacity
     * @param _wrap the new wrap mode
     */
    public final void setCapacity(int _capacity, boolean _wrap)
    {
        // items is null until this is called, so push throws before it.
        this.items = new ShotState[_capacity];
        this.itemCount = 0;
        this.wrap = _wrap;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Returns the underlying layout.
     *
     * @return the underlying layout
     */
    public final ShortArray getLayout()
    {
        return layout;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Returns the underlying selected layout.
     *
     * @return the underlying selected layout
     */
    public final ShortArray getSelectedLayout()
    {
        return selectedLayout;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Returns the factory passed to the constructor.
     * @return the factory
     */
    public final Material getFactory()
    {
        return factory;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Pushes the specified item onto the stack and returns the total number of items.
     * The item is ignored if the stack is full.
     *
     * @param _item the value to push onto the stack
     * @return size
     */
    public final int push(ShotState _item)
    {
        // When the stack is full the item is dropped and the returned size equals the capacity, so
        // callers can detect the drop.
        if (itemCount < items.length) {
            items[itemCount++] = _item;
        }
        
        return itemCount;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Removes the top item, if any.
     */
    public final void pop()
    {
        if (itemCount == 0) {
            return;
        }
        
        // Clears the slot so that the popped item is no longer referenced.
        items[--itemCount] = null;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Returns the underlying element array.
     *
     * @return the items array
     */
    public final ShotState[] getItems()
    {
        // The live array is returned. Its length is the capacity, and only indices below size()
        // hold items.
        return items;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Returns the current number of items.
     *
     * @return the item count
     */
    public final int size()
    {
        return itemCount;
    }
}
