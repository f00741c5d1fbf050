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

    /** Writes DEFLATE fields: values least significant bit first, Huffman codes most significant first. */
    private static final class Bits {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buf, n;

        Bits value(int v, int bits) {
            for (int i = 0; i < bits; i++) {
                bit(v >> i & 1);
            }
            return this;
        }

        Bits code(String c) {
            for (int i = 0; i < c.length(); i++) {
                bit(c.charAt(i) - '0');
            }
            return this;
        }

        private void bit(int b) {
            buf |= b << n++;
            if (n == 8) {
                out.write(buf);
                buf = n = 0;
            }
        }

        byte[] bytes() {
            if (n > 0) {
                out.write(buf);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void inflatesADynamicBlockWhoseZeroRunCrossesIntoTheDistanceLengths() {
        // 259 literal/length codes and 1 distance code: 'A' and end-of-block get 1 bit each, and the
        // last zero run (code 17, 3 zeros) covers symbols 257, 258 and distance code 0.
        Bits b = new Bits().value(1, 1).value(2, 2).value(2, 5).value(0, 5).value(14, 4);
        // code length code lengths, in the format's order 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2 14 1:
        // 18 gets "0", 1 gets "10", 17 gets "11"
        int[] order = { 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
        for (int i = 0; i < order.length; i++) {
            b.value(order[i], 3);
        }
        b.code("0").value(65 - 11, 7).code("10"); // zeros for 0..64, length 1 for 'A'
        b.code("0").value(138 - 11, 7).code("0").value(52 - 11, 7).code("10"); // zeros for 66..255, 1 for 256
        b.code("11").value(0, 3); // three zeros: 257, 258 and distance code 0
        byte[] expected = new byte[200];
        for (int i = 0; i < expected.length; i++) {
            b.code("0");
            expected[i] = 'A';
        }
        b.code("1");
        assertArrayEquals(expected, Compression.inflate(b.bytes(), 0, expected.length));
    }
}
