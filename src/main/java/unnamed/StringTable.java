/*
 * Parses a binary text resource into a table of StringBuffers addressed by index.
 */
package unnamed;

public final class StringTable extends BaseList
{
    public StringBuffer[] strings;

    protected StringTable()
    {
    }

    public final void release()
    {
    }

    /**
     * Returns null unless the header matches and the version is 1. Byte 5 holds the count and byte
     * 7 the first entry's offset; each entry is a character count then two bytes per character,
     * low byte first.
     */
    protected final BaseList createFromBytes(byte[] data, String resourceName, byte[] token)
    {
        boolean isTextList = false;
        // header "IGL", resource type, format version 1
        if (data[0] == 73 && data[1] == 71 && data[2] == 76 && data[3] == ResourceManager.TYPE_TEXT.intValue())
        {
            isTextList = (data[4] == 1);
        }
        if (!isTextList)
        {
            return null;
        }
        StringTable stringTable = new StringTable();
        short count = Storage.readShort(data, 5);
        stringTable.strings = new StringBuffer[count];
        int offset = 0;
        offset = Storage.readInt(data, 7);
        for (int i = 0; i < count; i++)
        {
            int charCount = Storage.readShort(data, offset) << 1;
            offset += 2;
            int startPos = offset;
            StringBuffer sb = new StringBuffer();
            for (int p = startPos; p < charCount + startPos; p += 2)
            {
                int code = (data[p + 1] & 0xFF) << 8;
                char ch;
                // skip the byte order mark
                if ((ch = (char) (code | (data[p] & 0xFF))) != 0xFEFF)
                {
                    sb.append(ch);
                }
            }
            stringTable.strings[i] = sb;
            offset += charCount;
        }
        return stringTable;
    }
}
