/*
 * Encrypts strings with a 16-round Feistel block cipher over 8-byte blocks, chaining each block
 * with the previous ciphertext block. The constructor fills an 18-word round-key array and four
 * 256-word substitution tables from a fixed-seed linear congruential generator. It then folds the
 * key into them by repeatedly encrypting a zero block and writing the results back into the same
 * tables. encrypt zero-pads the input to a multiple of 8 bytes and runs the rounds inline, while
 * encryptBlocks runs the same rounds on the shared block buffer during key setup. The key is only
 * mixed in by the constructor, so a different key needs a new instance.
 */
package unnamed;

public final class BlockCipher {
	/**
	 * Eighteen round keys: entries 0 to 15 are XORed in one per round, and 16 and 17 are mixed
	 * into the two halves after the last round.
	 */
	private int[] pArray;
	private int[] sBox0;
	private int[] sBox1;
	private int[] sBox2;
	private int[] sBox3;
	/**
	 * Scratch block that key setup encrypts in place, each encryption starting from the previous
	 * result.
	 */
	private byte[] block;
	/**
	 * Generator state; only the low 48 bits are kept after each step.
	 */
	private long seed;
	/**
	 * Chaining words carried between blocks; encrypt zeroes both at the start of every call.
	 */
	private int ivLeft;
	private int ivRight;

	public BlockCipher(String key) {
		pArray = new int[18];
		sBox0 = new int[256];
		sBox1 = new int[256];
		sBox2 = new int[256];
		sBox3 = new int[256];
		block = new byte[8];
		// Key bytes come from the platform default charset, so the same key string can give
		// different tables where the default differs.
		byte[] data = key.getBytes();
		int off = 0;
		int len = key.getBytes().length;
		byte[] key1 = data;
		seed = 25215062877L;
		// Tables must be filled before expandKey, which XORs into pArray and encrypts with all
		// five tables; since the seed is constant, every instance starts from the same tables
		// before the key is mixed in.
		initTables();
		expandKey(key1, off, len);
	}

	private void expandKey(byte[] keyBytes, int offset, int keyLen) {
		// An empty key leaves the generator-filled tables as they are.
		if (keyLen == 0) {
			return;
		}

		int data = 0;

		// Mix the key into the P-array, cycling through the key bytes
		int index;
		for (index = 0; index < 18; ++index) {
			for (int i = 0; i < 4; ++i) {
				// Key bytes are packed big-endian and reused cyclically: for the key "ab" (0x61,
				// 0x62) every word is 0x61626162.
				data = data << 8 | keyBytes[offset] & 255;
				++offset;
				if (offset == keyLen) {
					offset = 0;
				}
			}

			pArray[index] ^= data;
		}

		// The chain starts from an all-zero block.
		for (index = 0; index < 8; ++index) {
			block[index] = 0;
		}

		index = 0;

		// Each encryption yields two words, so P takes 9 encryptions and each table 128; entries
		// replaced early are already used by later encryptions, so each table depends on all the
		// ones filled before it.
		while (index < 18) {
			encryptBlocks(block, 0, block, 0, 8);
			pArray[index++] = readInt(block, 0);
			pArray[index++] = readInt(block, 4);
		}

		index = 0;

		while (index < 256) {
			encryptBlocks(block, 0, block, 0, 8);
			sBox0[index++] = readInt(block, 0);
			sBox0[index++] = readInt(block, 4);
		}

		index = 0;

		while (index < 256) {
			encryptBlocks(block, 0, block, 0, 8);
			sBox1[index++] = readInt(block, 0);
			sBox1[index++] = readInt(block, 4);
		}

		index = 0;

		while (index < 256) {
			encryptBlocks(block, 0, block, 0, 8);
			sBox2[index++] = readInt(block, 0);
			sBox2[index++] = readInt(block, 4);
		}

		index = 0;

		while (index < 256) {
			encryptBlocks(block, 0, block, 0, 8);
			sBox3[index++] = readInt(block, 0);
			sBox3[index++] = readInt(block, 4);
		}

	}

	// Encrypts the single block at the start of input into the start of output
	private int encryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int blockCount) {
		int[] pRef = pArray;
		int p0 = pRef[0];
		int p1 = pRef[1];
		int p2 = pRef[2];
		int p3 = pRef[3];
		int p4 = pRef[4];
		int p5 = pRef[5];
		int p6 = pRef[6];
		int p7 = pRef[7];
		int p8 = pRef[8];
		int p9 = pRef[9];
		int p10 = pRef[10];
		int p11 = pRef[11];
		int p12 = pRef[12];
		int p13 = pRef[13];
		int p14 = pRef[14];
		int p15 = pRef[15];
		int p16 = pRef[16];
		int p17 = pRef[17];
		int[] s0 = sBox0;
		int[] s1 = sBox1;
		int[] s2 = sBox2;
		int[] s3 = sBox3;

		// The body increments inputOffset eight times, so starting from 0 it runs once; bytes are
		// read from the fixed indices 0 to 7.
		while (inputOffset < 8) {
			++inputOffset;
			int x0 = input[0] << 24;
			++inputOffset;
			// Bytes are sign-extended, so the lower bytes are masked: 0x80 shifted by 16 is
			// 0xFF800000 and the mask leaves 0x00800000; the top byte needs no mask because its
			// extension bits shift out.
			x0 |= input[1] << 16 & 16711680;
			++inputOffset;
			x0 |= input[2] << 8 & '\uff00';
			++inputOffset;
			x0 |= input[3] & 255;
			++inputOffset;
			int x1 = input[4] << 24;
			++inputOffset;
			x1 |= input[5] << 16 & 16711680;
			++inputOffset;
			x1 |= input[6] << 8 & '\uff00';
			++inputOffset;
			x1 |= input[7] & 255;
			x0 ^= p0;
			// Round function ((S0[a] + S1[b]) XOR S2[c]) + S3[d] over the four bytes of the half,
			// with int addition wrapping modulo 2^32; halves alternate so each round changes the
			// other half.
			int t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p1;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p2;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p3;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p4;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p5;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p6;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p7;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p8;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p9;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p10;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p11;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p12;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p13;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p14;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p15;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			// After the 16th round the halves are not swapped back by assignment; p16 and p17 are
			// applied and x1 is written first instead.
			x0 ^= t ^ p16;
			x1 ^= p17;
			output[0] = (byte) (x1 >> 24);
			output[1] = (byte) (x1 >>> 16);
			output[2] = (byte) (x1 >>> 8);
			output[3] = (byte) x1;
			output[4] = (byte) (x0 >> 24);
			output[5] = (byte) (x0 >>> 16);
			output[6] = (byte) (x0 >>> 8);
			output[7] = (byte) x0;
		}

		// The return value is 8 whatever blockCount is.
		return 8;
	}

	private static final int readInt(byte[] data, int offset) {
		// Big-endian: bytes 01 02 03 04 give 0x01020304; only the first byte is unmasked because
		// its sign bits shift out.
		int bsize = data[offset] << 24 | (data[(offset + 1)] & 255) << 16 | (data[(offset + 2)] & 255) << 8 | data[(offset + 3)] & 255;
		return bsize;
	}

	private synchronized int nextRandom() {
		// 48-bit linear congruential step; the result is bits 16 to 47 of the new state, and
		// synchronized keeps overlapping calls from interleaving seed updates.
		seed = seed * 25214903917L + 11L & 281474976710655L;
		return (int) (seed >>> 16);
	}

	private void initTables() {
		int i = 0;

		while (i < pArray.length) {
			pArray[i] = nextRandom();
			++i;
		}

		i = 0;

		// The four tables are filled interleaved, one entry of each per step, so their contents
		// depend on this order.
		while (i < sBox0.length) {
			sBox0[i] = nextRandom();
			sBox1[i] = nextRandom();
			sBox2[i] = nextRandom();
			sBox3[i] = nextRandom();
			++i;
		}

	}

	private static int roundUp8(int size) {
		// Rounds up to the next multiple of 8: 13 gives 13 - 5 + 8 = 16, while 16 and 0 come back
		// unchanged.
		int mod = size % 8;
		if (mod == 0) {
			return size;
		}

		return size - mod + 8;
	}

	public static String toHex(byte[] data) {
		int len = data.length;
		StringBuffer sb = new StringBuffer(len);

		for (int i = 0; i < len; ++i) {
			// Masking gives 0 to 255 and values below 16 get a leading zero, so each byte is two
			// lowercase digits: 0x0A becomes "0a".
			int b = data[i] & 255;
			if (b < 16) {
				sb.append("0");
			}

			sb.append(Integer.toHexString(b));
		}

		return sb.toString();
	}

	public final byte[] encrypt(String plain) {
		ivLeft = 0;
		ivRight = 0;
		// Output length equals the padded length: a 5-byte string gives 8 bytes, and an empty
		// string gives an empty array with no blocks encrypted.
		byte[] padded = new byte[roundUp8(plain.getBytes().length)];
		byte[] plainData;
		byte[] output = new byte[roundUp8((plainData = plain.getBytes()).length)];

		// Zero-pad the plaintext up to a whole number of 8-byte blocks
		for (int i = 0; i < padded.length; ++i) {
			if (i < plainData.length) {
				padded[i] = plainData[i];
			} else {
				padded[i] = 0;
			}
		}

		int outPos = 0;
		int offset = padded.length;
		byte[] out = output;
		int inPos = 0;
		byte[] buf = padded;
		BlockCipher self = this;

		offset -= offset % 8;
		int[] pRef = self.pArray;
		int p0 = pRef[0];
		int p1 = pRef[1];
		int p2 = pRef[2];
		int p3 = pRef[3];
		int p4 = pRef[4];
		int p5 = pRef[5];
		int p6 = pRef[6];
		int p7 = pRef[7];
		int p8 = pRef[8];
		int p9 = pRef[9];
		int p10 = pRef[10];
		int p11 = pRef[11];
		int p12 = pRef[12];
		int p13 = pRef[13];
		int p14 = pRef[14];
		int p15 = pRef[15];
		int p16 = pRef[16];
		int p17 = pRef[17];
		int[] s0 = self.sBox0;
		int[] s1 = self.sBox1;
		int[] s2 = self.sBox2;
		int[] s3 = self.sBox3;
		// Chaining starts from the instance fields just zeroed, so the first block is XORed with
		// zero.
		int xL = self.ivRight;
		int xR = self.ivLeft;

		// Each plaintext block is chained with the previous ciphertext block
		while (inPos < offset) {
			int x0 = buf[inPos++] << 24;
			x0 |= buf[inPos++] << 16 & 16711680;
			x0 |= buf[inPos++] << 8 & '\uff00';
			x0 |= buf[inPos++] & 255;
			int x1 = buf[inPos++] << 24;
			x1 |= buf[inPos++] << 16 & 16711680;
			x1 |= buf[inPos++] << 8 & '\uff00';
			x1 |= buf[inPos++] & 255;
			// XORing in the previous ciphertext makes each output block depend on every earlier
			// plaintext block.
			x0 ^= xL;
			x1 ^= xR;
			x0 ^= p0;
			int t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p1;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p2;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p3;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p4;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p5;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p6;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p7;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p8;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p9;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p10;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p11;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p12;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p13;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p14;
			t = (s0[x0 >>> 24] + s1[x0 >>> 16 & 255] ^ s2[x0 >>> 8 & 255]) + s3[x0 & 255];
			x1 ^= t ^ p15;
			t = (s0[x1 >>> 24] + s1[x1 >>> 16 & 255] ^ s2[x1 >>> 8 & 255]) + s3[x1 & 255];
			x0 ^= t ^ p16;
			x1 ^= p17;
			out[outPos++] = (byte) (x1 >> 24);
			out[outPos++] = (byte) (x1 >>> 16);
			out[outPos++] = (byte) (x1 >>> 8);
			out[outPos++] = (byte) x1;
			out[outPos++] = (byte) (x0 >> 24);
			out[outPos++] = (byte) (x0 >>> 16);
			out[outPos++] = (byte) (x0 >>> 8);
			out[outPos++] = (byte) x0;
			// x1 was written first, so it is the first word of this ciphertext block and is
			// chained into x0 of the next block, matching the order that block is read in.
			xL = x1;
			xR = x0;
		}

		// The last block's words are stored, but the next call zeroes them again before use.
		self.ivRight = xL;
		self.ivLeft = xR;
		return out;
	}
}
