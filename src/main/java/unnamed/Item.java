package unnamed;

/**
 * One entry of a tw.mnu menu group: a text id plus the action and target it runs.
 */
public final class Item
{
    /**
     * String table index of the item's text, or -1 for no text.
     */
    public int textId;
    public int action;
    public int target;

    public Item(int textId, int action, int target)
    {
        this.textId = textId;
        this.action = action;
        this.target = target;
    }

    /**
     * Returns the item's text from the table, or null when textId is -1.
     */
    public final StringBuffer text(StringTable table)
    {
        return textId == -1 ? null : table.strings[textId];
    }
}
