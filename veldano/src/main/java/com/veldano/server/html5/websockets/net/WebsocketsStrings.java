/*
 * Turns a stored string into its plain text by XORing each char with a key stream from an AES-128
 * block cipher. initTables builds the S-box, four round tables and the expanded key into the
 * shared static tables array, and decryptString calls it whenever that array is still null. The
 * starting block comes from the hash of the calling class and method name, so the result depends
 * on where the call is made from. XOR is its own inverse, so the same call on the plain text gives
 * back the stored form.
 */
package com.veldano.server.html5.websockets.net;

public class WebsocketsStrings {

	// sbox, four round tables, round keys and the initial block mask
	private static Object[] tables;

	private static final int rotateRight(int x, int n) {
		return (x >>> n) | (x << (32 - n));
	}

	private static final int subWord(byte[] s, int x) {
		try {
			return (s[(x >> 8) & 0xFF] & 0xFF) << 8 | (s[(x >> 16) & 0xFF] & 0xFF) << 16 | s[(x >> 24) & 0xFF] << 24 | (s[x & 0xFF] & 0xFF);
		} catch (Throwable t) {
		}
		return (s[x & 0x7f] >> 8);
	}

	private static final byte[] emptyBytes(long x) {
		return new byte[] {};
	}

	private static final long mixLong(long x) {
		long result = -5996305675667186577L;
		try {
			// always divides by zero
			long quotient = x / (x - x);
		} catch (Exception e) {
			result += -3258767104132777995L;
		}
		return result;
	}

	private static final long seedLong() {
		return -3945939330385908621L;
	}

	private static final void initTables() {
		int[] gfPow = new int[256];
		byte[] sbox = new byte[256];
		int[] te0 = new int[256], te1 = new int[256], te2 = new int[256], te3 = new int[256];
		int[] rcon = new int[30];
		int x = 1;
		// gfPow lists the powers of 3 in GF(2^8) under the polynomial 0x11b, since adding xtime(x)
		// to x multiplies by 3: 1, 3, 5, 15 and on.
		for (int i = 0; i < 256; i++) {
			gfPow[i] = x;
			x ^= x << 1 ^ (x >>> 7) * 0x11b;
		}
		sbox[0] = (byte) 0x63;
		try {
			for (int i = 0; i < 255; i++) {
				// gfPow[255 - i] is the inverse of gfPow[i] because 3^255 is 1, and doubling the
				// byte into 16 bits makes the shifts by 4 to 7 act as left rotations by 4, 3, 2
				// and 1, the affine step of the AES S-box.
				int j = gfPow[255 - i];
				j |= (j << 8);
				sbox[gfPow[i]] = (byte) (j ^ ((j >> 4) ^ (j >> 5) ^ (j >> 6) ^ (j >> 7)) ^ 0x63);
			}
			for (int i = 0; i < 256; i++) {
				int j = sbox[i] & 0xFF;
				int k = (j << 1) ^ ((j >>> 7) * 0x11b);
				// t packs the MixColumns column (2s, s, s, 3s) with 2s in the low byte; te1 to te3
				// are byte rotations of te0, so a round needs one lookup per byte and XORs.
				int t = ((j ^ k) << 24) ^ (j << 16) ^ (j << 8) ^ k;
				te0[i] = t;
				te1[i] = t << 8 | t >>> 24;
				te2[i] = t << 16 | t >>> 16;
				te3[i] = t << 24 | t >>> 8;
			}
			int r = 1;
			for (int i = 0; i < 30; i++) {
				rcon[i] = r;
				r = r << 1 ^ ((r >>> 7) * 0x11b);
			}
		} catch (Exception e) {
		}
		byte[] key = new byte[16];
		try {
			// the copy always fails, so the key is completed below
			System.arraycopy(emptyBytes(mixLong(seedLong()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, key, 0, 8);
			key[16] = 0;
		} catch (Exception e) {
			key[8] = 0;
			key[9] = 0;
			key[10] = 0;
			key[11] = 0;
		} finally {
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		// AES-128 schedule: 4 key words and 10 rounds give 44 words, each past the fourth being
		// the word 4 back XOR the previous word, which at every multiple of 4 first gets RotWord,
		// SubWord and a round constant.
		int nk = 4;
		int nr = nk + 6;
		int[] w = new int[(nr + 1) * 4];
		try {
			for (int i = 0, j = 0; j < 16; i++, j += 4) {
				w[i] = (key[j] & 0xff) | ((key[j + 1] & 0xff) << 8) | ((key[j + 2] & 0xff) << 16) | (key[j + 3] << 24);
			}
			int len = nr + 1 << 2;
			for (int i = nk; i < len; i++) {
				int temp = w[i - 1];
				if ((i % nk) == 0) {
					temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
				} else if ((nk > 6) && ((i % nk) == 4)) {
					temp = subWord(sbox, temp);
				}
				w[i] = w[i - nk] ^ temp;
			}
		} catch (Exception e) {
		}
		int[] classArray = new int[4];
		classArray[0] = 0;
		classArray[1] = 0;
		classArray[2] = 0;
		classArray[3] = 0;
		tables = new Object[] {sbox, te0, te1, te2, te3, w, classArray};
	}

	static final String decryptString(Object x) {
		if (tables == null) {
			initTables();
		}
		// the key stream depends on the calling class and method
		final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[2];
		int ck0 = (stackTraceElement.getClassName() + stackTraceElement.getMethodName()).hashCode();

		int[] classArray = (int[]) tables[6];
		int s0 = ck0 ^ classArray[0];
		int s1 = ck0 ^ classArray[1];
		int s2 = ck0 ^ classArray[2];
		int s3 = ck0 ^ classArray[3];

		int[] w = (int[]) tables[5];
		int[] te0 = (int[]) tables[1];
		int[] te1 = (int[]) tables[2];
		int[] te2 = (int[]) tables[3];
		int[] te3 = (int[]) tables[4];

		byte[] sbox = (byte[]) tables[0];
		char[] s = ((String) x).toCharArray();
		try {
			for (int i = 0, len = s.length; i < len; i++) {
				// One block gives four words, two chars each, so a new block is made every eighth
				// char, encrypting the previous output so the stream runs on from the last block.
				if (i % 8 == 0) {
					// encrypt the current block to get the next 8 chars of key stream
					int t0 = s0 ^ w[0];
					int t1 = s1 ^ w[1];
					int t2 = s2 ^ w[2];
					int t3 = s3 ^ w[3];
					int j;
					// Four passes of two rounds use w[4] to w[35]; j ends at 36, so the ninth
					// round uses w[36..39] and the last, S-box only without the column mix,
					// w[40..43].
					for (j = 4; j < 36; j += 8) {
						int u0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ w[j];
						int u1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ w[j + 1];
						int u2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ w[j + 2];
						int u3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ w[j + 3];
						t0 = te0[u0 & 0xff] ^ te1[(u1 >> 8) & 0xff] ^ te2[(u2 >> 16) & 0xff] ^ te3[u3 >>> 24] ^ w[j + 4];
						t1 = te0[u1 & 0xff] ^ te1[(u2 >> 8) & 0xff] ^ te2[(u3 >> 16) & 0xff] ^ te3[u0 >>> 24] ^ w[j + 5];
						t2 = te0[u2 & 0xff] ^ te1[(u3 >> 8) & 0xff] ^ te2[(u0 >> 16) & 0xff] ^ te3[u1 >>> 24] ^ w[j + 6];
						t3 = te0[u3 & 0xff] ^ te1[(u0 >> 8) & 0xff] ^ te2[(u1 >> 16) & 0xff] ^ te3[u2 >>> 24] ^ w[j + 7];
					}
					int u0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ w[j];
					int u1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ w[j + 1];
					int u2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ w[j + 2];
					int u3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ w[j + 3];
					int k = j + 4;

					s0 = (sbox[u0 & 0xff] & 0xff) ^ ((sbox[(u1 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u3 >>> 24] << 24) ^ w[k];
					s1 = (sbox[u1 & 0xff] & 0xff) ^ ((sbox[(u2 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u0 >>> 24] << 24) ^ w[k + 1];
					s2 = (sbox[u2 & 0xff] & 0xff) ^ ((sbox[(u3 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u1 >>> 24] << 24) ^ w[k + 2];
					s3 = (sbox[u3 & 0xff] & 0xff) ^ ((sbox[(u0 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u2 >>> 24] << 24) ^ w[k + 3];
				}
				try {
					// Even chars take the high 16 bits of their word and odd chars the low 16,
					// e.g. s0 = 0x12345678 XORs char 0 with 0x1234 and char 1 with 0x5678.
					switch (i % 8) {
						case (0) :
							s[i] = (char) (s0 >> 16 ^ s[i]);
							break;
						case (1) :
							s[i] = (char) (s0 ^ s[i]);
							break;
						case (2) :
							s[i] = (char) (s1 >> 16 ^ s[i]);
							break;
						case (3) :
							s[i] = (char) (s1 ^ s[i]);
							break;
						case (4) :
							s[i] = (char) (s2 >> 16 ^ s[i]);
							break;
						case (5) :
							s[i] = (char) (s2 ^ s[i]);
							break;
						case (6) :
							s[i] = (char) (s3 >> 16 ^ s[i]);
							break;
						case (7) :
							s[i] = (char) (s3 ^ s[i]);
							break;
						default :
							break;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return new String(s);
	}
}
