/*
 * Turns a stored string into its text by XOR with a key stream that depends on the method calling
 * decodeString. The first call builds AES lookup tables and a key schedule into the static tables
 * array. Each decodeString call then encrypts a block seeded from the caller's hash, and each
 * block masks eight characters. The same input therefore gives different output from different
 * calling methods.
 */
package com.veldano.server.secondscreen.net;

public class MultiScreenStrings {

	/* AES tables and key schedule, built on first use */
	private static Object[] tables;

	/**
	 * Java masks shift counts to five bits, so -shift acts as 32 - shift. rotateRight(x, 8) moves
	 * the low byte to the top.
	 */
	private static final int rotateRight(int val, int shift) {
		return val << -shift | val >>> shift;
	}
	
	private static final int subWord(byte[] sBox, int word) {
		int ret;
		ret = sBox[word & 0xFF] & 0xFF;
		ret |= (sBox[word >> 8 & 0xFF] & 0xFF) << 8;
		ret |= (sBox[word >> 16 & 0xFF] & 0xFF) << 16;
		// The top byte is left unmasked because << 24 shifts its sign extension out of the int.
		ret |= sBox[word >> 24 & 0xFF] << 24;
		return ret;
	}
	
	private static final byte[] toBytes(long value) {
		return new byte[] {};
	}
	
	private static final long mixLong(long x) {
		long result = -8820330804644780292L;
		try {
			long quotient = x / (x - x);
		} catch (Exception e) {
			// x - x is always zero, so the division always ends up here
			result += 6871175190374411667L;
		}
		return result;
	}

	private static final long getSeed() {
		return 7457957313400742969L;
	}

	
	private static final void initTables() {

		int[] tee = new int[256];
		byte[] s_box = new byte[256];
		int[] Td0 = new int[256];
		int[] Td1 = new int[256];
		int[] Td2 = new int[256];
		int[] Td3 = new int[256];
		int[] rco = new int[30];

		long ep = Long.MAX_VALUE;

		/* powers of 3 in GF(2^8) */
		int i, x, y, fd = 1;
		// Each step multiplies fd by 3 in GF(2^8). x << 1 doubles, 283 reduces when bit 7 was set,
		// and the XOR adds x back.
		for (i = 0; i < 256; i++) {
			tee[i] = fd;
			x = fd;
			fd ^= x << 1 ^ (x >>> 7) * 283;
		}

		/* s_box: multiplicative inverse followed by the affine transform */
		s_box[0] = 0x63;
		int rc = 1;

		for (i = 0; i < 255; i++) {
			// tee[255 - i] is the inverse of tee[i], because 3^i * 3^(255 - i) = 3^255 = 1. The
			// shifts of x = y | y << 8 give the affine transform's rotations.
			y = tee[255 - i];
			x = y | y << 8;
			s_box[tee[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
		}

		/* round tables from s_box */
		for (i = 0; i < 256; i++) {
			y = s_box[i] & 0xFF;
			x = y << 1 ^ (y >>> 7) * 283;
			// The word packs 2·s, s, s and 3·s of the substituted byte from low byte to high. &
			// binds before ^, and the assignment to y only resets y. Td1 to Td3 are that word
			// rotated left by 8, 16 and 24 bits.
			Td0[i] = x = (x ^ y) << 24 ^ y << 16 ^ y << 8 ^ x & (y = 0xFFFFFFFF);
			Td1[i] = x << 8 | x >>> -8;
			Td2[i] = x << 16 | x >>> -16;
			Td3[i] = x << 24 | x >>> -24;
		}

		/* round constants */
		for (i = 0; i < 30; i++) {
			rco[i] = rc;
			rc = rc << 1 ^ (rc >>> 7) * 283;
		}

		/* Generate KEY */
		byte[] key = new byte[16];
		try {
			System.arraycopy(toBytes(mixLong(getSeed()) ^ ep - System.currentTimeMillis() >> 63 & 1L),
					0, key, 0, 8);
			key[16] = 0x39;
		} catch (Exception e) {
			key[8] = 0x67;
			key[9] = 0x7F;
			key[10] = -0x4;
			key[11] = -0x57;
		} finally {
			key[12] = -0x61;
			key[13] = 0x47;
			key[14] = 0x24;
			key[15] = 0x39;
		}

		/* Key Expand */

		int nk = key.length / 4, nr = nk + 6;

		/* Table of key schedule */
		int[] w = new int[((nr + 1) << 2)];
		int j;
		/* Copy in key */
		for (i = j = 0; i < nk; i++)
			w[i] = key[j++] & 0xFF | (key[j++] & 0xFF) << 8
					| (key[j++] & 0xFF) << 16 | key[j++] << 24;
		/* Create the key schedule */
		for (i = nk, j = nr + 1 << 2; i < j; i++) {
			int tmp = w[i - 1];
			int ii = i / nk;
			if (i % nk == 0)
				tmp = subWord(s_box, rotateRight(tmp, 8)) ^ rco[ii - 1];
			else if (nk > 6 && i % nk == 4)
				tmp = subWord(s_box, tmp);
			w[i] = w[i - nk] ^ tmp;
		}
		tables = new Object[] { s_box, Td0, Td1, Td2, Td3, w, new int[] {
				-819438164, -563605783, 493596789, -47512273 } };
	}

	static final String decodeString(Object string) {
		if(tables == null)
			initTables();
		StackTraceElement[] s = Thread.currentThread().getStackTrace();
		// s[0] is getStackTrace and s[1] is decodeString itself, so s[2] is the frame of the
		// method that called it.
		int hash = (s[2].getClassName() + s[2].getMethodName()).hashCode();
		int i, j;
		/* AES encryption of the running state gives the key stream */
		int a, b, c, d;
		int a2, b2, c2, d2;
		int round;

		int[] r = (int[]) tables[6];
		a = hash ^ r[0];
		b = hash ^ r[1];
		c = hash ^ r[2];
		d = hash ^ r[3];

		int[] fe = (int[]) tables[5];
		int[] Td0 = (int[]) tables[1];
		int[] Td1 = (int[]) tables[2];
		int[] Td2 = (int[]) tables[3];
		int[] Td3 = (int[]) tables[4];
		byte[] s_box = (byte[]) tables[0];
		char[] ret = ((String) string).toCharArray();
		// Every eighth character, starting at index 0, triggers a new block. The block's words a,
		// b, c and d each give two 16-bit masks, high half first, so a 10-character string uses
		// two blocks.
		for (i = 0, j = ret.length; i < j; i++) {
			if (i % 8 == 0) {
				/* Initial round key */
				a ^= fe[0];
				b ^= fe[1];
				c ^= fe[2];
				d ^= fe[3];
				/* Two full rounds per pass */
				for (round = 4; round < 36; round += 8) {
					a2 = Td0[a & 0xFF] ^ Td1[b >> 8 & 0xFF]
							^ Td2[c >> 16 & 0xFF] ^ Td3[d >>> 24]
							^ fe[round + 0];
					b2 = Td0[b & 0xFF] ^ Td1[c >> 8 & 0xFF]
							^ Td2[d >> 16 & 0xFF] ^ Td3[a >>> 24]
							^ fe[round + 1];
					c2 = Td0[c & 0xFF] ^ Td1[d >> 8 & 0xFF]
							^ Td2[a >> 16 & 0xFF] ^ Td3[b >>> 24]
							^ fe[round + 2];
					d2 = Td0[d & 0xFF] ^ Td1[a >> 8 & 0xFF]
							^ Td2[b >> 16 & 0xFF] ^ Td3[c >>> 24]
							^ fe[round + 3];
					a = Td0[a2 & 0xFF] ^ Td1[b2 >> 8 & 0xFF]
							^ Td2[c2 >> 16 & 0xFF] ^ Td3[d2 >>> 24]
							^ fe[round + 4];
					b = Td0[b2 & 0xFF] ^ Td1[c2 >> 8 & 0xFF]
							^ Td2[d2 >> 16 & 0xFF] ^ Td3[a2 >>> 24]
							^ fe[round + 5];
					c = Td0[c2 & 0xFF] ^ Td1[d2 >> 8 & 0xFF]
							^ Td2[a2 >> 16 & 0xFF] ^ Td3[b2 >>> 24]
							^ fe[round + 6];
					d = Td0[d2 & 0xFF] ^ Td1[a2 >> 8 & 0xFF]
							^ Td2[b2 >> 16 & 0xFF] ^ Td3[c2 >>> 24]
							^ fe[round + 7];
				}
				/* Last full round */
				a2 = Td0[a & 0xFF] ^ Td1[b >> 8 & 0xFF] ^ Td2[c >> 16 & 0xFF]
						^ Td3[d >>> 24] ^ fe[round + 0];
				b2 = Td0[b & 0xFF] ^ Td1[c >> 8 & 0xFF] ^ Td2[d >> 16 & 0xFF]
						^ Td3[a >>> 24] ^ fe[round + 1];
				c2 = Td0[c & 0xFF] ^ Td1[d >> 8 & 0xFF] ^ Td2[a >> 16 & 0xFF]
						^ Td3[b >>> 24] ^ fe[round + 2];
				d2 = Td0[d & 0xFF] ^ Td1[a >> 8 & 0xFF] ^ Td2[b >> 16 & 0xFF]
						^ Td3[c >>> 24] ^ fe[round + 3];
				round += 4;
				/* Final round: s_box only */
				a = ((s_box[a2 & 0xFF] & 0xFF)
						| ((s_box[b2 >> 8 & 0xFF] & 0xFF) << 8)
						| ((s_box[c2 >> 16 & 0xFF] & 0xFF) << 16) | (s_box[d2 >>> 24] << 24))
						^ fe[round + 0];
				b = ((s_box[b2 & 0xFF] & 0xFF)
						| ((s_box[c2 >> 8 & 0xFF] & 0xFF) << 8)
						| ((s_box[d2 >> 16 & 0xFF] & 0xFF) << 16) | (s_box[a2 >>> 24] << 24))
						^ fe[round + 1];
				c = ((s_box[c2 & 0xFF] & 0xFF)
						| ((s_box[d2 >> 8 & 0xFF] & 0xFF) << 8)
						| ((s_box[a2 >> 16 & 0xFF] & 0xFF) << 16) | (s_box[b2 >>> 24] << 24))
						^ fe[round + 2];
				d = ((s_box[d2 & 0xFF] & 0xFF)
						| ((s_box[a2 >> 8 & 0xFF] & 0xFF) << 8)
						| ((s_box[b2 >> 16 & 0xFF] & 0xFF) << 16) | (s_box[c2 >>> 24] << 24))
						^ fe[round + 3];
			}
			switch (i % 8) {
			case 0:
				// The char cast keeps the low 16 bits, so a >> 16 supplies a's high half and a
				// alone its low half.
				ret[i] = (char) (ret[i] ^ a >> 16);
				continue;
			case 1:
				ret[i] = (char) (ret[i] ^ a);
				continue;
			case 2:
				ret[i] = (char) (ret[i] ^ b >> 16);
				continue;
			case 3:
				ret[i] = (char) (ret[i] ^ b);
				continue;
			case 4:
				ret[i] = (char) (ret[i] ^ c >> 16);
				continue;
			case 5:
				ret[i] = (char) (ret[i] ^ c);
				continue;
			case 6:
				ret[i] = (char) (ret[i] ^ d >> 16);
				continue;
			case 7:
				ret[i] = (char) (ret[i] ^ d);
			}
		}
		return new String(ret);
	}
}
