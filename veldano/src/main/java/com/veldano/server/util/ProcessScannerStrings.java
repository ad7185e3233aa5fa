/*
 * Turns an encoded string back into text by XORing each character with a keystream from an AES-128
 * style block encryption. The first decrypt call runs initTables, which builds the S-box, four
 * lookup tables and the expanded round keys and stores them in the static tables array for later
 * calls. Each call seeds a 128-bit state from the hash of the calling class and method name,
 * encrypts that state again before every eighth character, and XORs the characters with 16-bit
 * halves of the state words. The step is a plain XOR, so the same caller encodes and decodes with
 * it.
 */
package com.veldano.server.util;

public class ProcessScannerStrings {
	/**
	 * Slots 0 to 6 hold the S-box, T0 to T3, the expanded round keys and the initial state; the
	 * array stays null until initTables runs.
	 */
	static private Object[] tables;
		
	/**
	 * Rotates the word right by n; with n = 8, 0x11223344 becomes 0x44112233, which is the key
	 * schedule's byte rotation for these little-endian packed words.
	 */
	static private final int rotateRight(int x, int n) {
		return (x >>> n) | (x << (32 - n));
	}

	/**
	 * Passes each of the four bytes of x through the table and packs them back in the same
	 * positions; the top byte needs no mask because shifting it by 24 drops its sign bits.
	 */
	static private final int subWord(byte[] state, int x) {
		int statusB = state[10] << 16;
		try {
			return     (state[x & 0xff] & 0xff)        | 
		          ((state[(x >> 8) & 0xff]  & 0xff) << 8 ) |
		          ((state[(x >> 16) & 0xff] & 0xff) << 16) |
		           (state[(x >> 24) & 0xff]         << 24);
		} catch (Throwable e) {
			try {
				return state[x & 0x7f] >> 8;
			} catch (Throwable e1) {
			}
		}
		return statusB;
	}

	static private final byte[] toBytes(long v) {
		return new byte[]{};
	}

	static private final long mixLong(long x) {
		long copy = x;
		long result = -4698988631996895360L;
		try {
			// always divides by zero
			long quotient = x / (x - copy);
		} catch (Exception e) {
			result += -4836774212026609931L;
		}
		
		return result;
	}
	
	static private final long seedValue() {
		return 2626796666399202394L;
	}

	static private final void initTables() {
		int i;
		int e, x;
		int Rcon = 1;

		int[] LogTable		= new int[256];
		byte[] SBox			= new byte[256];
		int[] T0			= new int[256];
		int[] T1			= new int[256];
		int[] T2			= new int[256];
		int[] T3			= new int[256];
		int[] rcon			= new int[30];

		long deadline = 0x7fffffffffffffffL;

		// Build the table of powers of 3.
		for (i = 0, e = 1; i < 256; i++) {
			// LogTable[i] is 3 to the power i in GF(256) modulo 0x11b, so it runs 1, 3, 5, 15 and
			// so on; 3 has order 255, so the table covers every nonzero byte once.
			LogTable[i] = e;
			e ^= (e << 1) ^ ((e >>> 7) * 0x11b); // multiply by 0x03
		}

		// Build the SBox table.
		SBox[0] = 0x63;
		// Because 3^255 = 1, the inverse of 3^i is 3^(255-i); zero has no inverse, which is why it
		// keeps the fixed 0x63 set above.
		for (i = 0; i < 255; i++) {
			int b = LogTable[255 - i];   // multiplicative inverse in GF(256)
			b |= b << 8;
			// Joining b with a copy of itself shifted left by 8 turns these right shifts into byte
			// rotations; for i = 0, b = 1 becomes 0x101, then 0x11f, then 0x17c, so SBox[1] =
			// 0x7c.
			b ^= (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7);
			b ^= 0x63;
			SBox[LogTable[i]] = (byte) (b & 0xff);
		}

		// Build the lookup tables T0..T3.
		for (i = 0; i < 256; i++) {
			x = SBox[i] & 0xff;

			e = (x << 1) ^ ((x >>> 7) * 0x11b);   // multiply by 2
			// Packs the mixing column (3x, x, x, 2x) with 3x in the top byte; for x = SBox[0] =
			// 0x63, e = 0xc6 and T0[0] = 0xa56363c6.
			T0[i] = ((x ^ e) << 24) | (x << 16) | (x << 8) | e;
			T0[i] &= 0xffffffff;
	        T1[i] = (T0[i] << 8) | (T0[i] >>> 24);  // left rotation of 8
	        T2[i] = (T0[i] << 16) | (T0[i] >>> 16); // left rotation of 16
	        T3[i] = (T0[i] << 24) | (T0[i] >>> 8);  // left rotation of 24
		}

		// Build the round constants (in GF(256)).
		for (i = 0; i < 30; i++) {
			rcon[i] = Rcon;
			Rcon = (Rcon << 1) ^ ((Rcon >>> 7) * 0x11b); // multiply by 2
		}

		long key = 0;
		byte[] tempKey = new byte[16];
		try {
			long rKey = seedValue();
			rKey = mixLong(rKey);
			long time = System.currentTimeMillis();
			key ^= deadline-time;
			key >>= 63;
			key &= 1;
		
			// toBytes yields no bytes, so this copy fails and the first half of the key stays zero
			System.arraycopy(toBytes(rKey ^ key), 0, tempKey, 0, 8);
			tempKey[16] = 90;
		} catch (Exception e1) {
		} finally {
			tempKey[12] = 0;
			tempKey[13] = 0;
			tempKey[14] = 0;
			tempKey[15] = 0;
		}
		tempKey[8] = 0;
		tempKey[9] = 0;
		tempKey[10] = 0;
		tempKey[11] = 0;

		//   Add the key values
		byte[] k = tempKey;
		// With a 16-byte key Nk = 4, so roundKeys holds 4 * 10 + 4 = 44 words, which is eleven
		// round keys for ten rounds.
		int Nk = (k.length >> 2);
		int[] roundKeys = new int[4 * (Nk + 6) + 4];

		// Copy the key
		int ir, it;
		try {
			for (ir = 0, it = 0; it < 16; ir++, it += 4) {
				roundKeys[4 * (ir >> 2) + (ir & 3)] =
							k[it] & 0xff | ((k[it + 1] & 0xff) << 8) |
							((k[it + 2] & 0xff) << 16) | (k[it + 3] << 24);
			}
		} catch (Exception e1) {
		}
		// Each word after the first Nk is the word Nk places back XORed with the previous word;
		// every fourth word is first rotated and substituted and then XORed with rcon[ir / Nk -
		// 1], which uses rcon[0] to rcon[9].
		for (ir = Nk, i = 4 * (Nk + 6) + 4; ir < i; ir++) {
			int tmp = roundKeys[4 * ((ir - 1) >> 2) + ((ir - 1) & 3)];
			if ((ir % Nk) == 0) {
					tmp = subWord(SBox, rotateRight(tmp, 8)) ^ rcon[(ir / Nk) - 1];
			} else {
					if (Nk > 6 && (ir % Nk) == 4) {
							tmp = subWord(SBox, tmp);
					}
			}
			roundKeys[4 * (ir >> 2) + (ir & 3)] = roundKeys[4 * ((ir - Nk) >> 2) + ((ir - Nk) & 3)] ^ tmp;
		}

		try {
			tables = new Object[]{SBox, T0, T1, T2, T3, roundKeys, new int[]{0, 0, 0, 0},};
		} catch (Exception e1) {
		}
	}
	
	static final String decrypt(Object co) {
		if (tables == null) {
			initTables();
		}
		
		// the caller's class and method name seed the keystream
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Element 0 is getStackTrace and element 1 is decrypt itself, so element 2 is the direct
		// caller; text has to be decoded from the same class and method that encoded it.
		String pivot = stackTrace[2].getClassName()+stackTrace[2].getMethodName();
		int sub = pivot.hashCode();
		int[] keys = (int[]) tables[6];
		int s0 = sub ^ keys[0];
		int s1 = sub ^ keys[1];
		int s2 = sub ^ keys[2];
		int s3 = sub ^ keys[3];
					
		int[] roundKeys = (int[]) tables[5];
		int r;
		int[] T0 = (int[]) tables[1];
		int[] T1 = (int[]) tables[2];
		int[] T2 = (int[]) tables[3];
		int[] T3 = (int[]) tables[4];
		byte[] SBox = (byte[]) tables[0];

		char[] toCryptic = ((String) co).toCharArray();

		try {
			for (int i = 0, l = toCryptic.length; i < l; ++i) {
				// every 8 chars the state is encrypted again for the next keystream block
				if (i%8 == 0) {
					int a1, a2, a3, a4;
					// This is one block encryption: the initial key XOR here, then four passes of
					// two table rounds each at r = 4, 12, 20 and 28, which leaves r = 36.
					s0 ^= roundKeys[0];
					s1 ^= roundKeys[1];
					s2 ^= roundKeys[2];
					s3 ^= roundKeys[3];
					for (r = 4; r < 36; r += 8) {
						a1 = T0[s0 & 0xff] ^ T1[(s1>>8) & 0xff] ^ T2[(s2>>16) & 0xff] ^ T3[s3>>>24] ^ roundKeys[r + 0];
						a2 = T0[s1 & 0xff] ^ T1[(s2>>8) & 0xff] ^ T2[(s3>>16) & 0xff] ^ T3[s0>>>24] ^ roundKeys[r + 1];
						a3 = T0[s2 & 0xff] ^ T1[(s3>>8) & 0xff] ^ T2[(s0>>16) & 0xff] ^ T3[s1>>>24] ^ roundKeys[r + 2];
						a4 = T0[s3 & 0xff] ^ T1[(s0>>8) & 0xff] ^ T2[(s1>>16) & 0xff] ^ T3[s2>>>24] ^ roundKeys[r + 3];
						s0 = T0[a1 & 0xff] ^ T1[(a2>>8) & 0xff] ^ T2[(a3>>16) & 0xff] ^ T3[a4>>>24] ^ roundKeys[r + 4];
						s1 = T0[a2 & 0xff] ^ T1[(a3>>8) & 0xff] ^ T2[(a4>>16) & 0xff] ^ T3[a1>>>24] ^ roundKeys[r + 5];
						s2 = T0[a3 & 0xff] ^ T1[(a4>>8) & 0xff] ^ T2[(a1>>16) & 0xff] ^ T3[a2>>>24] ^ roundKeys[r + 6];
						s3 = T0[a4 & 0xff] ^ T1[(a1>>8) & 0xff] ^ T2[(a2>>16) & 0xff] ^ T3[a3>>>24] ^ roundKeys[r + 7];
					}
					a1 = T0[s0 & 0xff] ^ T1[(s1>>8) & 0xff] ^ T2[(s2>>16) & 0xff] ^ T3[s3>>>24] ^ roundKeys[r + 0];
					a2 = T0[s1 & 0xff] ^ T1[(s2>>8) & 0xff] ^ T2[(s3>>16) & 0xff] ^ T3[s0>>>24] ^ roundKeys[r + 1];
					a3 = T0[s2 & 0xff] ^ T1[(s3>>8) & 0xff] ^ T2[(s0>>16) & 0xff] ^ T3[s1>>>24] ^ roundKeys[r + 2];
					a4 = T0[s3 & 0xff] ^ T1[(s0>>8) & 0xff] ^ T2[(s1>>16) & 0xff] ^ T3[s2>>>24] ^ roundKeys[r + 3];
					r += 4;
					s0 = (SBox[a1 & 0xff] & 0xff) ^
					((SBox[(a2>>8) & 0xff] & 0xff)  << 8) ^
					((SBox[(a3>>16) & 0xff] & 0xff) << 16) ^
					((SBox[a4>>>24])				<< 24) ^ roundKeys[r + 0];
					s1 = (SBox[a2 & 0xff] & 0xff) ^
					((SBox[(a3>>8) & 0xff] & 0xff)  << 8) ^
					((SBox[(a4>>16) & 0xff] & 0xff) << 16) ^
					((SBox[a1>>>24])	  << 24) ^ roundKeys[r + 1];
					s2 = (SBox[a3 & 0xff] & 0xff) ^
					((SBox[(a4>>8) & 0xff] & 0xff)  << 8) ^
					((SBox[(a1>>16) & 0xff] & 0xff) << 16) ^
					((SBox[a2>>>24])	  << 24) ^ roundKeys[r + 2];
					s3 = (SBox[a4 & 0xff] & 0xff) ^
					((SBox[(a1>>8) & 0xff] & 0xff)  << 8) ^
					((SBox[(a2>>16) & 0xff] & 0xff) << 16) ^
					((SBox[a3>>>24])	  << 24) ^ roundKeys[r + 3];
				}
				try {
					// Characters 0 to 7 of each block take the high half and then the low half of
					// s0, s1, s2 and s3 in turn; character 9, for example, uses the low half of s0
					// from the second encryption.
					switch (i%8) {
						case 0:
							toCryptic[i] = (char) (toCryptic[i] ^ (s0 >> 16));
							break;
						case 1:
							toCryptic[i] = (char) (toCryptic[i] ^ s0);
							break;
						case 2:
							toCryptic[i] = (char) (toCryptic[i] ^ (s1 >> 16));
							break;
						case 3:
							toCryptic[i] = (char) (toCryptic[i] ^ s1);
							break;
						case 4:
							toCryptic[i] = (char) (toCryptic[i] ^ (s2 >> 16));
							break;
						case 5:
							toCryptic[i] = (char) (toCryptic[i] ^ s2);
							break;
						case 6:
							toCryptic[i] = (char) (toCryptic[i] ^ (s3 >> 16));
							break;
						case 7:
							toCryptic[i] = (char) (toCryptic[i] ^ s3);
							break;
					}
				} catch (Exception e) { }
			}
		} catch (Exception e) {
			
		}
		return new String(toCryptic);
	}
}
