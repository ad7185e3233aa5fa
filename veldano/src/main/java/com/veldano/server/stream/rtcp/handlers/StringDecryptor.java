/*
 * Turns each encoded string constant into its plain text by XORing its chars with a key stream
 * from a 128-bit block cipher of ten rounds. initKeys builds the cipher tables and round keys once
 * and stores them in the shared keys array. decryptString then derives the block state from the
 * hash of the calling class and method name, encrypts it again for every 8 chars, and uses each
 * 128-bit output as eight 16-bit masks. Because the caller's name enters the state, the same
 * encoded text decodes differently when called from another method.
 */
package com.veldano.server.stream.rtcp.handlers;

/**
 * Decodes the protected string constants of this package. The key stream is an
 * AES-style block cipher whose state is seeded from the calling class and method names.
 */
public class StringDecryptor {

	// 0: S box, 1-4: T boxes, 5: expanded round keys, 6: state seed
	private static Object[] keys;

	/**
	 * Java uses only the low five bits of a shift count, so x << -y equals x << (32 - y), and the
	 * two shifts together rotate x right by y bits.
	 */
	private static final int rotateRight(int x, int y) {
		int value = x;
		int result = y;
		int mixed = result + value >> 24;
		if (0 == 0) {
			result = x >>> y | x << -y;
		} else {
			result = value + mixed;
		}
		return result;
	}

	/**
	 * Each of the four bytes of the word is replaced through the S box in its own position. The
	 * top byte needs no mask because its sign bits are shifted out of the int.
	 */
	private static final int subWord(byte[] S, int value) {
		int result = S[10] << 16;
		int attempted = 0;
		while (true) {
			if (attempted != 0) {
				int retried = 0;
				while (retried == 0) {
					try {
						retried = 2;
						return S[value & 0x7f] >> 8;
					} catch (Throwable ignored) {
					}
				}
				return result;
			}
			try {
				attempted = 3;
				result = S[value & 0xff] & 0xff | (S[value >> 8 & 0xff] & 0xff) << 8
						| (S[value >> 16 & 0xff] & 0xff) << 16 | S[value >> 24 & 0xff] << 24;
				return result;
			} catch (Throwable ignored) {
			}
		}
	}

	private static final byte[] longToBytes(long x) {
		return new byte[]{};
	}

	private static final long transform(long check) {
		long copy = check;
		long result = -815126185048028723L;
		int attempted = 0;
		while (true) {
			if (attempted != 0) {
				int adjusted = 0;
				if (adjusted == 0) {
					adjusted += 3;
					result += 5787924624351679971L;
				}
				return result;
			}
			try {
				attempted++;
				// always divides by zero
				long quotient = check / (check - copy);
			} catch (Exception ignored) {
				continue;
			}
			return result;
		}
	}

	private static final long constant() {
		return -163727550457398925L;
	}

	private static final void initKeys() {
		int[] exp = new int[256];
		byte[] S = new byte[256];
		int[] T1 = new int[256];
		int[] T2 = new int[256];
		int[] T3 = new int[256];
		int[] T4 = new int[256];
		int[] rcon = new int[30];
		long maxTime = Long.MAX_VALUE;

		// exp table of the generator 3
		int x = 1;
		// Each step multiplies x by 3 in GF(2^8). x ^ x << 1 is 3x, and when bit 7 was set, the
		// XOR with 283 (0x11B) clears bit 8 and reduces by the field polynomial. Starting from 1,
		// the table runs 1, 3, 5, 15.
		for (int i = 0; i < 256; i++) {
			exp[i] = x;
			x ^= x << 1 ^ (x >>> 7) * 283;
		}
		// Zero has no inverse, and the loop below visits only the 255 nonzero values, so zero's
		// entry is set here to the affine constant.
		S[0] = 99;
		int tablesTried = 0;
		while (true) {
			if (tablesTried != 0) {
				break;
			}
			try {
				tablesTried = 1;
				// S box
				for (int i = 0; i < 255; i++) {
					// exp[255 - i] is the inverse of exp[i] because their product is the 255th
					// power of 3, which is 1.
					int inverse = exp[255 - i];
					// Repeating the byte in the next 8 bits makes the right shifts act as 8-bit
					// rotations in the affine step; the byte cast keeps the low 8 bits.
					int ii = inverse | inverse << 8;
					S[exp[i]] = (byte) (ii ^ (ii >> 4 ^ ii >> 5 ^ ii >> 6 ^ ii >> 7) ^ 0x63);
				}
				// T boxes
				for (int i = 0; i < 256; i++) {
					int byteToInt = S[i] & 0xff;
					// doubled is 2s reduced in the same way. column packs 2s, s, s, 3s from low
					// byte to high, and T2 to T4 are that column rotated by 8, 16 and 24 bits, one
					// table for each byte position of the state.
					int doubled = byteToInt << 1 ^ (byteToInt >>> 7) * 283;
					int column = ((byteToInt ^ doubled) << 24 ^ byteToInt << 16 ^ byteToInt << 8 ^ doubled) & ~0;
					T1[i] = column;
					T2[i] = column << 8 | column >>> -8;
					T3[i] = column << 16 | column >>> -16;
					T4[i] = column << 24 | column >>> -24;
				}
				// round constants
				int iexp = 1;
				// Successive powers of 2 in the field; with four key words, key expansion reads
				// only the first ten.
				for (int i = 0; i < 30; i++) {
					rcon[i] = iexp;
					iexp = iexp << 1 ^ (iexp >>> 7) * 283;
				}
			} catch (Exception ignored) {
				continue;
			}
			break;
		}

		byte[] pt = new byte[16];
		int keyTried = 0;
		try {
			while (true) {
				if (keyTried != 0) {
					pt[8] = 0;
					pt[9] = 0;
					pt[10] = 0;
					pt[11] = 0;
					break;
				}
				try {
					keyTried = 1;
					System.arraycopy(longToBytes(transform(constant()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, pt, 0, 8);
					pt[16] = 115;
					break;
				} catch (Exception ignored) {
				}
			}
		} finally {
			pt[12] = 0;
			pt[13] = 0;
			pt[14] = 0;
			pt[15] = 0;
		}

		// expand the key
		int keyWords = 4;
		// Four key words give ten rounds and 44 round-key words: four per round plus the four
		// applied before the first round.
		int ROUNDS = keyWords + 6;
		int[] X1 = new int[(ROUNDS + 1) * 4];
		int expandTried = 0;
		expand: while (true) {
			if (expandTried != 0) {
				break;
			}
			int word;
			int offset;
			try {
				expandTried++;
				word = 0;
				offset = 0;
			} catch (Exception ignored) {
				continue;
			}
			load: while (true) {
				int loadTried = 0;
				try {
					while (true) {
						if (loadTried == 0) {
							try {
								loadTried = 2;
								if (offset < 16) {
									// Bytes load little-endian, with pt[offset] in the low byte.
									// The break leaves only the innermost loop, so the labelled
									// loop resets loadTried and loads the next word until offset
									// reaches 16.
									X1[(word >> 2) * 4 + word & 3] = pt[offset] & 0xff | (pt[offset + 1] & 0xff) << 8
											| (pt[offset + 2] & 0xff) << 16 | pt[offset + 3] << 24;
									offset += 4;
									word++;
									break;
								}
							} catch (Exception ignored) {
								continue;
							}
						}
						int total = ROUNDS + 1 << 2;
						// Every fourth word takes the previous word rotated, byte-substituted and
						// XORed with a round constant; every word then XORs the word four
						// positions back. With little-endian words, rotating right by 8 moves the
						// lowest byte to the top.
						for (int i = keyWords; i < total; i++) {
							int temp = X1[(i - 1 >> 2) * 4 + (i - 1 & 3)];
							if (i % keyWords == 0) {
								temp = subWord(S, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
							} else if (keyWords > 6 && i % keyWords == 4) {
								temp = subWord(S, temp);
							}
							X1[(i >> 2) * 4 + (i & 3)] = X1[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
						}
						break load;
					}
				} catch (Exception ignored) {
					continue expand;
				}
			}
			break;
		}

		int[] seed = new int[4];
		seed[0] = 0;
		seed[1] = 0;
		seed[2] = 0;
		seed[3] = 0;

		// The slot order must match the casts in decryptString.
		Object[] ctx = new Object[7];
		ctx[0] = S;
		ctx[1] = T1;
		ctx[2] = T2;
		ctx[3] = T3;
		ctx[4] = T4;
		ctx[5] = X1;
		ctx[6] = seed;
		keys = ctx;
	}

	static final String decryptString(Object s) {
		// The tables are built on first use and then reused by every later call.
		if (keys == null) {
			initKeys();
		}

		// the caller's class and method names select the key stream
		StackTraceElement[] xs = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace and 1 is this method, so 2 is the caller. Renaming or moving a
		// call changes the key stream and so the decoded text.
		int idx = (xs[2].getClassName() + xs[2].getMethodName()).hashCode();

		int[] kk = (int[]) keys[6];
		int s0 = idx ^ kk[0];
		int s1 = idx ^ kk[1];
		int s2 = idx ^ kk[2];
		int s3 = idx ^ kk[3];

		int[] x = (int[]) keys[5];
		int[] T1 = (int[]) keys[1];
		int[] T2 = (int[]) keys[2];
		int[] T3 = (int[]) keys[3];
		int[] T4 = (int[]) keys[4];
		byte[] S = (byte[]) keys[0];

		char[] ks = ((String) s).toCharArray();
		int decoded = 0;
		while (true) {
			if (decoded == 0) {
				try {
					decoded++;
					int n = ks.length;
					int i = 0;
					while (i < n) {
						// A new block is encrypted at i = 0, 8, 16 and so on. The output replaces
						// s0 to s3, so each block encrypts the one before it; a 20-char string
						// needs three blocks.
						if (i % 8 == 0) {
							// encrypt the state to get the next 8 chars of key stream
							int w0 = s0 ^ x[0];
							int w1 = s1 ^ x[1];
							int w2 = s2 ^ x[2];
							int w3 = s3 ^ x[3];
							int k;
							int next;
							// Each pass does two rounds, starting at k = 4, 12, 20 and 28, eight
							// in all. The round after the loop uses x[36] to x[39], and the final
							// round uses x[40] to x[43].
							for (k = 4; k < 36; k = next + 4) {
								int t0 = T1[w0 & 0xff] ^ T2[w1 >> 8 & 0xff] ^ T3[w2 >> 16 & 0xff] ^ T4[w3 >>> 24] ^ x[k];
								int t1 = T1[w1 & 0xff] ^ T2[w2 >> 8 & 0xff] ^ T3[w3 >> 16 & 0xff] ^ T4[w0 >>> 24] ^ x[k + 1];
								int t2 = T1[w2 & 0xff] ^ T2[w3 >> 8 & 0xff] ^ T3[w0 >> 16 & 0xff] ^ T4[w1 >>> 24] ^ x[k + 2];
								int t3 = T1[w3 & 0xff] ^ T2[w0 >> 8 & 0xff] ^ T3[w1 >> 16 & 0xff] ^ T4[w2 >>> 24] ^ x[k + 3];
								next = k + 4;
								w0 = T1[t0 & 0xff] ^ T2[t1 >> 8 & 0xff] ^ T3[t2 >> 16 & 0xff] ^ T4[t3 >>> 24] ^ x[next];
								w1 = T1[t1 & 0xff] ^ T2[t2 >> 8 & 0xff] ^ T3[t3 >> 16 & 0xff] ^ T4[t0 >>> 24] ^ x[next + 1];
								w2 = T1[t2 & 0xff] ^ T2[t3 >> 8 & 0xff] ^ T3[t0 >> 16 & 0xff] ^ T4[t1 >>> 24] ^ x[next + 2];
								w3 = T1[t3 & 0xff] ^ T2[t0 >> 8 & 0xff] ^ T3[t1 >> 16 & 0xff] ^ T4[t2 >>> 24] ^ x[next + 3];
							}
							int t0 = T1[w0 & 0xff] ^ T2[w1 >> 8 & 0xff] ^ T3[w2 >> 16 & 0xff] ^ T4[w3 >>> 24] ^ x[k];
							int t1 = T1[w1 & 0xff] ^ T2[w2 >> 8 & 0xff] ^ T3[w3 >> 16 & 0xff] ^ T4[w0 >>> 24] ^ x[k + 1];
							int t2 = T1[w2 & 0xff] ^ T2[w3 >> 8 & 0xff] ^ T3[w0 >> 16 & 0xff] ^ T4[w1 >>> 24] ^ x[k + 2];
							int t3 = T1[w3 & 0xff] ^ T2[w0 >> 8 & 0xff] ^ T3[w1 >> 16 & 0xff] ^ T4[w2 >>> 24] ^ x[k + 3];
							int last = k + 4;

							// last round is special
							s0 = S[t0 & 0xff] & 0xff ^ (S[t1 >> 8 & 0xff] & 0xff) << 8
									^ (S[t2 >> 16 & 0xff] & 0xff) << 16 ^ S[t3 >>> 24] << 24 ^ x[last + 0];
							s1 = S[t1 & 0xff] & 0xff ^ (S[t2 >> 8 & 0xff] & 0xff) << 8
									^ (S[t3 >> 16 & 0xff] & 0xff) << 16 ^ S[t0 >>> 24] << 24 ^ x[last + 1];
							s2 = S[t2 & 0xff] & 0xff ^ (S[t3 >> 8 & 0xff] & 0xff) << 8
									^ (S[t0 >> 16 & 0xff] & 0xff) << 16 ^ S[t1 >>> 24] << 24 ^ x[last + 2];
							s3 = S[t3 & 0xff] & 0xff ^ (S[t0 >> 8 & 0xff] & 0xff) << 8
									^ (S[t1 >> 16 & 0xff] & 0xff) << 16 ^ S[t2 >>> 24] << 24 ^ x[last + 3];
						}
						int applied = 0;
						while (true) {
							if (applied == 0) {
								try {
									applied = 1;
									// Even positions take the high 16 bits of a word and odd
									// positions the low 16, so i = 9 uses the low half of s0 and i
									// = 10 the high half of s1. The char cast keeps 16 bits.
									switch (i % 8) {
										case 0:
											ks[i] = (char) (s0 >> 16 ^ ks[i]);
											break;
										case 1:
											ks[i] = (char) (s0 ^ ks[i]);
											break;
										case 2:
											ks[i] = (char) (s1 >> 16 ^ ks[i]);
											break;
										case 3:
											ks[i] = (char) (s1 ^ ks[i]);
											break;
										case 4:
											ks[i] = (char) (s2 >> 16 ^ ks[i]);
											break;
										case 5:
											ks[i] = (char) (s2 ^ ks[i]);
											break;
										case 6:
											ks[i] = (char) (s3 >> 16 ^ ks[i]);
											break;
										case 7:
											ks[i] = (char) (s3 ^ ks[i]);
											break;
										default:
											break;
									}
								} catch (Exception ignored) {
									continue;
								}
							}
							i++;
							break;
						}
					}
				} catch (Exception ignored) {
					continue;
				}
			}
			// The chars were changed in the array that toCharArray returned, so the input string
			// itself is unchanged.
			return new String(ks);
		}
	}

}
