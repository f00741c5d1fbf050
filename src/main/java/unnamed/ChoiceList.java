/*
 * Holds groups of selectable items parsed from a binary table, with one group current at a time.
 * Each group keeps an ordered vector, read by position or through its own cursor `index`, and a
 * keyed table read through a reusable key holder. Every accessor reads `groups[current]`, so
 * `createFromBytes` (or `setCurrent`) must have picked a valid group, and nothing may read after
 * `release` clears the array. `selectPrevious` and `selectNext` move the current group's cursor
 * and wrap at both ends.
 */
package unnamed;

public final class ChoiceList extends BaseList {

    /**
     * Starts at -1 and is used directly as an array index, so it must be set before any accessor
     * runs; `createFromBytes` sets it to 0.
     */
    public int current = -1;
    public Registry[] groups;

    public final void release() {
        this.groups = null;
    }

    public final void setCurrent(int index) {
        if (this.current != index) {
            this.current = index;
        }
    }

    public final int itemCount() {
        return this.groups[this.current].items.size();
    }

    public final int groupId() {
        return this.groups[this.current].index;
    }

    public final void setGroupId(int id) {
        Registry group = this.groups[this.current];
        if (group.index != id) {
            group.index = id;
        }
    }

    public final StringBuffer itemText(StringTable table, int position) {
        Registry group = this.groups[this.current];
        // An empty vector gives null. Otherwise `position` must lie in 0..size-1.
        return group.items.size() == 0 ? null : ((Item) group.items.elementAt(position)).text(table);
    }

    public final StringBuffer itemTextByKey(StringTable table, int key) {
        Registry group = this.groups[this.current];
        // The group's single `store` object is overwritten with the key and reused as the probe
        // for every keyed lookup, so no key object is made per call.
        group.store.key = key;
        Item item = (Item) group.lookup.get(group.store);
        return item == null ? null : item.text(table);
    }

    public final int itemIdAt() {
        Registry group = this.groups[this.current];
        // Reads the entry under the group's cursor. An empty vector gives -1 even when the group
        // still has keyed items.
        return group.items.size() == 0 ? -1 : ((Item) group.items.elementAt(group.index)).action;
    }

    public final int itemAltAt() {
        Registry group = this.groups[this.current];
        return group.items.size() == 0 ? -1 : ((Item) group.items.elementAt(group.index)).target;
    }

    public final int valueAt(int key) {
        Registry group = this.groups[this.current];
        group.store.key = key;
        Item item = (Item) group.lookup.get(group.store);
        return item == null ? -1 : item.action;
    }

    public final int altValueAt(int key) {
        Registry group = this.groups[this.current];
        group.store.key = key;
        Item item = (Item) group.lookup.get(group.store);
        return item == null ? -1 : item.target;
    }

    public final void selectPrevious() {
        Registry group = this.groups[this.current];
        if (group.items.size() > 0) {
            // Wraps backwards. For example, with 3 items and index 0, the index becomes -1 and is
            // then reset to 2.
            --group.index;
            if (group.index < 0) {
                group.index = group.items.size() - 1;
            }

        }
    }

    public final void selectNext() {
        Registry group = this.groups[this.current];
        if (group.items.size() > 0) {
            // Wraps forwards. For example, with 3 items and index 2, the result is (2 + 1) % 3 =
            // 0.
            group.index = (group.index + 1) % group.items.size();
        }

    }

    // Parses an "IGL" table: header, group count, then per group two skipped shorts and its items.
    protected final BaseList createFromBytes(byte[] data, String name, byte[] extra) {
        int offset = 0;
        if (data[offset++] == 73 && data[offset++] == 71 && data[offset++] == 76) {
            // After the three magic bytes, the fourth byte must match the sprite-sheet type
            // constant and the fifth must be at most 1; anything else yields null.
            if (data[offset++] != ResourceManager.TYPE_SPRITE_SHEET.intValue()) {
                return null;
            } else if (data[offset++] > 1) {
                return null;
            } else {
                ChoiceList list = new ChoiceList();
                short groupCount = Storage.readShort(data, offset);
                offset += 2;
                list.groups = new Registry[groupCount];

                for (int i = 0; i < groupCount; ++i) {
                    Registry group = new Registry();
                    // Each group starts with two shorts that are read past and not stored.
                    offset += 2;
                    offset += 2;
                    short itemCount = Storage.readShort(data, offset);
                    offset += 2;

                    for (int j = 0; j < itemCount; ++j) {
                        short first = Storage.readShort(data, offset);
                        offset += 2;
                        short second = Storage.readShort(data, offset);
                        offset += 2;
                        short third = Storage.readShort(data, offset);
                        offset += 2;
                        // The second and third shorts are passed to the constructor in swapped
                        // order.
                        Item item = new Item(first, third, second);
                        short key = Storage.readShort(data, offset);
                        offset += 2;
                        // A key of 0 sends the item to the ordered vector; any other key files it
                        // in the keyed table under that key.
                        if (key == 0) {
                            group.items.addElement(item);
                        } else {
                            group.lookup.put(new DataStore(key), item);
                        }
                    }

                    // `itemCount` counts keyed items as well, so a group whose items are all keyed
                    // still gets cursor 0 over an empty vector.
                    if (itemCount > 0) {
                        group.index = 0;
                    }

                    list.groups[i] = group;
                }

                // The first group becomes current, so the table needs at least one group before
                // any accessor is used.
                list.setCurrent(0);
                list.current = 0;
                return list;
            }
        } else {
            return null;
        }
    }

    protected ChoiceList() {
    }
}
