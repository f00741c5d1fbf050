package unnamed;

/*
 * Minimal inflater for raw DEFLATE data
 */
public final class Compression {

	private static byte[] input, output;
	private static int inputPos, bitBuf, outPos, bitCount;
	private static byte[] lengthExtra, distExtra, codeOrder;
	private static short[] lengthBase, distBase;

	/**
	 * Decodes raw DEFLATE starting at offset l into exactly origLength bytes. All state is static,
	 * so calls must not overlap across threads.
	 */
	public static byte[] inflate(final byte[] buf, final int l, final int origLength) {
		// If the bytes from l onward are at least origLength long, the data is taken to be stored
		// as is.
		if (buf.length - l >= origLength)
			throw new IllegalArgumentException("Data is not compressed");
		try {
			// 1 if this is last block
			// 00 if block is non compressed
			// 01 fixed huffman trees
			// 10 dynamic huffman trees
			// 11 reserved
			input = buf;
			inputPos = l;
			output = new byte[origLength];

			// Entry i serves length symbol 257 + i. For example, symbol 265 has base 11 plus 1
			// extra bit, giving 11 or 12.
			lengthExtra = new byte[] { 0, 0, 0, 0,
					0, 0, 0, 0,
					1, 1, 1, 1,
					2, 2, 2, 2,
					3, 3, 3, 3,
					4, 4, 4, 4,
					5, 5, 5, 5,
					0, 99, 99 };
			lengthBase = new short[] { 3, 4, 5, 6,
					7, 8, 9, 10,
					11, 13, 15, 17,
					19, 23, 27, 31,
					35, 43, 51, 59,
					67, 83, 99, 115,
					131, 163, 195, 227,
					258, 0, 0 };
			distExtra = new byte[] { 0, 0, 0, 0,
					1, 1, 2, 2,
					3, 3, 4, 4,
					5, 5, 6, 6,
					7, 7, 8, 8,
					9, 9, 10, 10,
					11, 11, 12, 12,
					13, 13 };
			distBase = new short[] { 1, 2, 3, 4,
					5, 7, 9, 13,
					17, 25, 33, 49,
					65, 97, 129, 193,
					257, 385, 513, 769,
					1025, 1537, 2049, 3073,
					4097, 6145, 8193, 12289,
					16385, 24577 };
			codeOrder = new byte[] { 16, 17, 18, 0, 8, 7,
					9, 6, 10, 5, 11,
					4, 12, 3, 13, 2,
					14, 1, 15 };

			boolean last;
			do {
				last = readBits(1) != 0;
				final int type = readBits(2);

				// Setting bitCount to 0 drops the unread bits of the current byte, so LEN and NLEN
				// start on a fresh byte.
				if (type == 0) { // Non-compressed blocks start on a byte boundary
					bitCount = 0;
					// Copy block data
					final int len = readBits(16);
					readBits(16); // skip 2 bytes
					System.arraycopy(input, inputPos, output, outPos, len);
					inputPos += len;
					outPos += len;
				} else if (type == 1) // fixed
					fixedBlock();
				else if (type == 2) // dynamic
					dynamicBlock();
				else
					throw new IllegalArgumentException("Invalid GZIP block");
			} while (!last);
			return output;
		} finally {
			// Clearing the state lets the next call start at bit 0 and frees the buffers.
			inputPos = bitBuf = outPos = bitCount = 0;
			input = output = null;
			codeOrder = distExtra = lengthExtra = null;
			distBase = lengthBase = null;
		}
	}

	/**
	 * Fixed DEFLATE code: symbols 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and 280-287 use
	 * 8. All 32 distance codes use 5 bits.
	 */
	private static void fixedBlock() {
		final byte dynLengths[] = new byte[288];
		for (int i = 0; i < 144; i++)
			dynLengths[i] = 8;
		for (int i = 144; i < 256; i++)
			dynLengths[i] = 9;
		for (int i = 256; i < 280; i++)
			dynLengths[i] = 7;
		for (int i = 280; i < 288; i++)
			dynLengths[i] = 8;
		final int dynLiteral[] = buildTable(dynLengths, 287);

		final byte dynDistances[] = new byte[32];
		for (int i = 0; i < dynDistances.length; i++)
			dynDistances[i] = 5;
		final int dynDistance[] = buildTable(dynDistances, 31);
		inflateBlock(dynLiteral, dynDistance);
	}

	private static void dynamicBlock() {
		// The header counts are stored with their biases, so hlit is 257-288, hdist is 1-32 and
		// hclen is 4-19.
		final int hlit = readBits(5) + 257;
		final int hdist = readBits(5) + 1;
		final int hclen = readBits(4) + 4;

		final byte codeTable[] = new byte[19];
		// Code-length lengths arrive in codeOrder's order. Those not sent stay 0.
		for (int i = 0; i < hclen; i++)
			codeTable[codeOrder[i]] = (byte) readBits(3);
		final int clct[] = buildTable(codeTable, 18);

		// Literal and distance lengths are read as one sequence, so a repeat code can carry over
		// from one to the other, and then split into separate arrays.
		final byte[] lengths = readLengths(clct, hlit + hdist);
		final byte[] litLengths = new byte[hlit], distLengths = new byte[hdist];
		System.arraycopy(lengths, 0, litLengths, 0, hlit);
		System.arraycopy(lengths, hlit, distLengths, 0, hdist);
		inflateBlock(buildTable(litLengths, hlit - 1), buildTable(distLengths, hdist - 1));
	}

	private static void inflateBlock(final int[] dynLiteral, final int[] dynDistance) {
		int index;
		while ((index = decodeSymbol(dynLiteral)) != 256) {
			if (index > 256) {
				// Symbol 257 maps to entry 0.
				int len = lengthBase[index -= 257];
				final byte extra = lengthExtra[index];
				if (extra > 0)
					len += readBits(extra);

				// Read distance
				index = decodeSymbol(dynDistance);
				int distance = distBase[index];
				final byte extra2 = distExtra[index];
				if (extra2 > 0)
					distance += readBits(extra2);

				// Copy match
				index = outPos - distance;
				// Copies byte by byte, so a distance shorter than len repeats fresh output.
				// Distance 1 with len 4 writes the last byte four times.
				for (int i = 0; i < len; i++)
					output[outPos++] = output[index + i];
			} else
				output[outPos++] = (byte) index;
		}
	}

	/**
	 * Bits are read least significant first. bitCount is the position inside bitBuf, and 0 means
	 * the next byte must be loaded. For example, bitCount 5 with 6 bits takes 3 old bits and 3 new
	 * ones, leaving bitCount 3.
	 */
	private static int readBits(final int numBits) {
		int data = bitCount == 0 ? (bitBuf = input[inputPos++] & 0xff) :
			/* Use left over bits if its available */ bitBuf >> bitCount;
		int available = 8 - bitCount;
		while (available < numBits) {
			bitBuf = input[inputPos++] & 0xff;
			data |= (bitBuf << available);
			available += 8;
		}

		// Ending exactly on a byte boundary gives 0, so the next read loads a new byte.
		bitCount = (bitCount + numBits) & 7;
		// Keep only the requested number of bits
		return data & ((1 << numBits) - 1);
	}

	/**
	 * Walks the tree one bit at a time from entry 0. The high half holds the 0 child and the low
	 * half the 1 child. The top bit marks a leaf holding the symbol.
	 */
	private static int decodeSymbol(final int[] root) {
		int node = root[0];
		while ((node & 0x80000000) == 0) { // Until a leaf is reached
			if (bitCount == 0) // Each 8th time we read a byte
				bitBuf = input[inputPos++] & 0xff;
			node = (bitBuf & (1 << bitCount)) == 0 ?
					root[node >> 16] : // Go left
						root[node & 0xFFFF]; // Go right
			bitCount = (bitCount + 1) & 7;
		}

		return node & 0xFFFF;
	}

	/**
	 * Builds a canonical code: codes of equal length are handed out in symbol order. rootBits is
	 * the last symbol index. A child index of 0 means empty, which works because entry 0 is never
	 * a child.
	 */
	private static int[] buildTable(final byte[] data, final int rootBits) {
		// Count the codes of each bit length
		final int[] offsets = new int[17];
		for (int i = 0; i < data.length; i++)
			offsets[data[i]]++;
		int code = 0;
		offsets[0] = 0;
		// First code of each bit length
		final int[] offs = new int[17];
		for (int i = 1; i <= 16; i++)
			offs[i] = code = (code + offsets[i - 1]) << 1;
		// Each node keeps its 0 branch in the high half and its 1 branch in the low half
		final int[] table = new int[(rootBits << 1) + 16];
		int index = 1;
		for (int i = 0; i <= rootBits; i++) {
			final byte len = data[i];
			if (len != 0) {
				final int start = offs[len]++;
				int node = 0;
				// Code bits are walked from the most significant, the order in which they arrive
				// in the stream.
				for (int bit = len - 1; bit >= 0; bit--) {
					if ((start & 1 << bit) == 0) {
						final int child = table[node] >> 16;
						if (child == 0) {
							table[node] |= index << 16;
							node = index++;
						} else
							node = child;
					} else {
						final int child = table[node] & 0xFFFF;
						if (child == 0) {
							table[node] |= index;
							node = index++;
						} else
							node = child;
					}
				}
				table[node] = i | 0x80000000; // Leaf
			}
		}
		return table;
	}

	/**
	 * 16 repeats the previous length 3-6 times. 17 writes 3-10 zeros and 18 writes 11-138. Zeros
	 * only advance p because the array starts zeroed.
	 */
	private static byte[] readLengths(final int[] root, final int max) {
		final byte[] result = new byte[max];
		int p = 0, chr = 0;
		while (p < max) {
			int chr2 = decodeSymbol(root);
			if (chr2 >= 16) {
				int codeCount;
				if (chr2 == 16) { // Repeat the previous length
					codeCount = 3 + readBits(2);
					chr2 = chr;
				} else {
					if (chr2 == 17)
						codeCount = 3 + readBits(3);
					else
						codeCount = 11 + readBits(7);
					chr2 = 0; // Repeat a zero length
				}
				while (codeCount-- > 0)
					result[p++] = (byte) chr2;
			} else if (chr2 != 0)
				result[p++] = (byte) chr2;
			else
				p++;
			chr = chr2;
		}
		return result;
	}
}
