package unnamed;

/**
 * Formats into one reused buffer. Each call returns this for chaining.
 */
public final class StringFormatter
{
    public StringBuffer buffer = new StringBuffer(100);
    
    /**
     * Sets the format string.
     * 
     * @param _source
     *            The string to set.
     */
    public final StringFormatter set(StringBuffer _source)
    {
        // Discards the previous text.
        buffer.setLength(0);
        buffer.append(_source);
        return this;
    }
    
    /**
     * This formats the text. Replaces the first %d with the number.
     *
     * @param _source Integer to replace %d with.
     */
    public final StringFormatter replaceNumber(int _source)
    {
        final char digitsFormat = '%';
        final char integerFormat = 'd';
        
        // Only the first "%d" is replaced. A '%' at the very end is skipped. For "Hole %d of %d"
        // with 3 the result is "Hole 3 of %d".
        for (int offset = 0; offset < buffer.length(); ++offset) {
            if (buffer.charAt(offset) == digitsFormat && offset + 1 < buffer.length() && buffer.charAt(offset + 1) == integerFormat) {
                // The second delete removes the 'd', which has shifted to the same offset.
                buffer.deleteCharAt(offset);
                buffer.deleteCharAt(offset);
                buffer.insert(offset, _source);
                return this;
            }
        }
        
        return this;
    }
    
    /**
     * This formats the text. This will just replace the first %s with the string.
     *
     * @param _source String to replace %s with.
     */
    public final StringFormatter replaceString(StringBuffer _source)
    {
        final char digitsFormat = '%';
        final char stringFormat = 's';
        
        for (int offset = 0; offset < buffer.length(); ++offset) {
            if (buffer.charAt(offset) == digitsFormat && offset + 1 < buffer.length() && buffer.charAt(offset + 1) == stringFormat) {
                buffer.deleteCharAt(offset);
                buffer.deleteCharAt(offset);
                // Inserted as an object, so a null source inserts "null".
                buffer.insert(offset, (Object)_source);
                return this;
            }
        }
        
        return this;
    }
}
