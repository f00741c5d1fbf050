package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.zip.Deflater;
import org.junit.Test;

/** The inflater that unpacks compressed resources and downloaded packs. */
public class CompressionTest {

    private static byte[] deflate(byte[] data, int level) {
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        byte[] buf = new byte[data.length * 2 + 64];
        int n = d.deflate(buf);
        byte[] out = new byte[n + 3];
        System.arraycopy(buf, 0, out, 3, n);
        return out;
    }

    @Test
    public void inflatesFixedAndDynamicBlocksFromAnOffset() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            sb.append("hole ").append(i % 18).append(" par ").append(3 + i % 3).append(';');
        }
        byte[] text = sb.toString().getBytes();
        // level 1 on short input gives fixed codes; the long text gives dynamic trees
        byte[] small = "tee fairway green, tee fairway green, tee fairway green".getBytes();
        assertArrayEquals(small, Compression.inflate(deflate(small, 1), 3, small.length));
        assertArrayEquals(text, Compression.inflate(deflate(text, 9), 3, text.length));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesDataThatIsNotSmallerThanItsLength() {
        Compression.inflate(new byte[20], 0, 10);
    }
}
