/*
 * Parses a buffer into a list of sequences, each with an ordered frame list and a keyed frame
 * table, and serves frame text, positions and stepping for one selected sequence. load checks a
 * header of a three-byte tag, a type byte equal to ResourceManager.TYPE_UI and a version byte of
 * at most 1, then reads big blocks of 16-bit values through DataReader. Every accessor reads
 * sequences[selected], so a sequence must be selected first; load selects sequence 0 on the
 * instance it returns.
 */
package unnamed;

/**
 * A set of frame sequences loaded from IGL data. One sequence is selected at a time, and its
 * current frame can be read and stepped through.
 */
public final class SequenceSet extends DataResource {
    
    /**
     * Starts at -1, so an accessor called before any selection fails on the array access.
     */
    public int selected = -1;
    public Sequence[] sequences;
    
    public final void clear() { sequences = null; }
    
    /**
     * No range check is made here; an index outside the array fails only when an accessor next
     * runs.
     */
    public final void setSelected(int index) {
        if (selected != index) {
            selected = index;
        }
    }
    
    public final int getFrameCount() {
        Sequence s = sequences[selected];
        
        return s.frames.size();
    }
    
    public final int getCurrentFrame() {
        Sequence s = sequences[selected];
        
        return s.currentIndex;
    }
    
    public final void setCurrentFrame(int index) {
        Sequence s = sequences[selected];
        if (s.currentIndex != index) {
            s.currentIndex = index;
        }
    }
    
    /**
     * The key is used as a position in the ordered frame list, not looked up in the keyed table;
     * null comes back for an empty list or a frame whose text index is -1.
     */
    public final StringBuffer getFrameText(StringTable strTable, int key) {
        Sequence s = sequences[selected];
        if (s.frames.size() == 0) return null;
        Frame f = (Frame)s.frames.elementAt(key);
        if (f.textIndex == -1) return null;
        
        return strTable.getString(f.textIndex);
    }
    
    /**
     * Returns the string table index that is keyed to the key given.
     *
     * @param key The key value for the frame.
     * @return The text array index that corresponds to a string in a StringTable, or -1 if the key
     *         wasn't found.
     */
    public final int getMappedFrame(int key) {
        Sequence s = sequences[selected];
        // Each sequence's lookup key object is reused by changing its value, so no new key is
        // allocated per lookup.
        s.key.setValue(key);
        Frame f = (Frame)s.keyedFrames.get(s.key);
        if (f == null) return -1;
        
        return f.textIndex;
    }
    
    public final int getCurrentFrameX() {
        Sequence s = sequences[selected];
        // Only the ordered list is used; an empty list yields -1 even when keyed frames exist.
        if (s.frames.size() == 0) return -1;
        Frame f = (Frame)s.frames.elementAt(s.currentIndex);
        
        return f.frameX;
    }
    
    public final int getCurrentFrameY() {
        Sequence s = sequences[selected];
        if (s.frames.size() == 0) return -1;
        Frame f = (Frame)s.frames.elementAt(s.currentIndex);
        
        return f.frameY;
    }
    
    public final int getFrameX(int key) {
        Sequence s = sequences[selected];
        s.key.setValue(key);
        Frame f = (Frame)s.keyedFrames.get(s.key);
        if (f == null) return -1;
        
        return f.frameX;
    }
    
    public final int getFrameY(int key) {
        Sequence s = sequences[selected];
        s.key.setValue(key);
        Frame f = (Frame)s.keyedFrames.get(s.key);
        if (f == null) return -1;
        
        return f.frameY;
    }
    
    public final void previousFrame() {
        Sequence s = sequences[selected];
        if (s.frames.size() > 0) {
            s.currentIndex--;
            // Wraps backwards: with 3 frames, index 0 steps to 2.
            if (s.currentIndex < 0) s.currentIndex = s.frames.size()-1;
        }
    }
    
    public final void nextFrame() {
        Sequence s = sequences[selected];
        if (s.frames.size() > 0) {
            // Wraps forwards: with 3 frames, index 2 steps to 0.
            s.currentIndex = (s.currentIndex+1) % s.frames.size();
        }
    }
    
    protected final DataResource load(byte[] data, String filename, byte[] preLoadedData) {
        // Bytes 0 to 2 must hold the tag and byte 3 the UI type; any mismatch returns null.
        boolean supported = (data[0] == 'I' && data[1] == 'G' && data[2] == 'L') ?
                             data[3] == ResourceManager.TYPE_UI.intValue() : false;
        if (!supported) return null;
        // Only versions up to 1 are supported.
        if (data[4] > 1) return null;
        
        SequenceSet ss = new SequenceSet();
        // Read the thing in
        int offset = 5, frameCount, seqCount, textIndex, frameX, frameY, key;
        // Offset 5 is just past the tag, type byte and version byte.
        seqCount = DataReader.readShort(data, offset);
        offset += 2;
        
        ss.sequences = new Sequence[seqCount];
        for (int i = 0; i < seqCount; i++) {
            Sequence sequence = new Sequence();
            // Skip two unused fields.
            offset += 2;
            offset += 2;
            
            frameCount = DataReader.readShort(data, offset);
            offset += 2;
            // Each frame takes 8 bytes: text index, then y, then x, then key, so y is read before
            // x.
            for (int j = 0; j < frameCount; j++) {
                textIndex = DataReader.readShort(data, offset);
                offset += 2;
                frameY = DataReader.readShort(data, offset);
                offset += 2;
                frameX = DataReader.readShort(data, offset);
                offset += 2;
                
                Frame frame = new Frame(textIndex, frameX, frameY);
                
                key = DataReader.readShort(data, offset);
                offset += 2;
                // A key of zero means use the enumerated list. Otherwise use a hashtable.
                if (key == 0) sequence.frames.addElement(frame);
                else sequence.keyedFrames.put(new CacheKey(key), frame);
            }
            
            // Set whenever any frame was read, even if every frame went into the keyed table and
            // the ordered list stays empty.
            if (frameCount > 0) sequence.currentIndex = 0;
            ss.sequences[i] = sequence;
        }
        
        // With a sequence count of zero, index 0 is still selected and later accessors fail on the
        // empty array.
        ss.setSelected(0);
        ss.selected = 0;
        
        return ss;
    }
}
