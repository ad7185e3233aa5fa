/*
 * Turns a char string into another of the same length by XORing each char with a keystream from an
 * AES-style 128-bit block cipher. initTables builds the S-box, four lookup tables, round keys and
 * a state mask once and stores them in the shared tables array. decrypt seeds a four-word state
 * from the hash of its caller's class and method name XORed with that mask, and encrypts the state
 * again every eight chars. Each state word covers two chars, so a caller in a different method
 * gets different output for the same input. XOR is its own inverse, so the same call both encodes
 * and decodes.
 */
package com.veldano.server.stream.rtsp.header;

public class RTSPHeaderStrings {

	/**
	 * Seven slots filled by initTables: [0] S-box, [1] to [4] the rotated lookup tables, [5] the
	 * 44 round-key words, [6] the four-word mask. decrypt reads them by these indexes, so both
	 * methods must keep the same order. The field stays null until the first decrypt call.
	 */
	private static Object[] tables;

	/**
	 * The first branch is always taken, so the result is value rotated right by distance bits.
	 * Java uses only the low five bits of a shift count, so -distance acts as 32 - distance;
	 * distance 8 shifts left by 24.
	 */
	private static final int rotateRight(int value, int distance) {
		int spare = 0;
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0) {
			int state = 3;
			result = value >>> distance | value << -distance;
		} else {
			Object placeholder = null;
			int state = 0;
			if (state == 0) {
				state++;
				result = original + mixed;
			} else {
				Object other = null;
			}
		}
		return result;
	}

	/**
	 * Replaces each of the four bytes of word with its S-box entry and keeps each byte in its
	 * position. The try below returns on its first pass; the retry branch runs only if that lookup
	 * throws.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int spare = 0;
		int result = sbox[10] << 16;
		int attempts = 0;
		Throwable failure = null;
		while (true) {
			if (attempts != 0) {
				Throwable previous = failure;
				int retries = 0;
				Throwable retryFailure = null;
				while (retries == 0) {
					try {
						retries = 2;
						return sbox[word & 0x7f] >> 8;
					} catch (Throwable t) {
						retryFailure = t;
					}
				}
				Throwable last = retryFailure;
				return result;
			}
			try {
				attempts = 3;
				result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
						| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
				return result;
			} catch (Throwable t) {
				failure = t;
			}
		}
	}

	/**
	 * Ignores value and returns a zero-length array, so a copy of eight bytes out of it throws.
	 */
	private static final byte[] toBytes(long value) {
		return new byte[]{};
	}

	/**
	 * The ArithmeticException from the first pass starts a second pass, which returns the starting
	 * constant plus a fixed increment, so value has no effect on the result.
	 */
	private static final long mix(long value) {
		int spare = 0;
		long copy = value;
		long result = -2994098298613484031L;
		long shifted = result + copy >> 24;
		int attempts = 0;
		Exception failure = null;
		while (true) {
			if (attempts != 0) {
				Exception previous = failure;
				int step = 0;
				if (step == 0) {
					step += 3;
					result += 165972509100066902L;
				} else {
					Object placeholder = null;
				}
				return result;
			}
			try {
				attempts++;
				// always divides by zero
				long quotient = value / (value - copy);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return result;
		}
	}

	private static final long seed() {
		return -7609813262536727626L;
	}

	// builds the S-box, lookup tables, round keys and mask used by decrypt
	private static final void initTables() {
		int spare = 0;
		int spareCount = 0;
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long maxValue = Long.MAX_VALUE;
		int power = 1;
		// powers[i] is 3 to the i-th power in GF(2^8): power ^ (power << 1) multiplies by 3, and
		// 283 reduces the result when bit 7 was set. Traced: 1, 3, 5, 15, 17; the sequence repeats
		// every 255 steps, so powers[255] is 1 again.
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		sbox[0] = 99;
		int attempts = 0;
		Exception failure = null;
		while (true) {
			if (attempts != 0) {
				Exception previous = failure;
				break;
			}
			try {
				attempts = 1;
				// For a nonzero byte powers[index], its inverse is powers[255 - index]. Doubling
				// it into 16 bits and XORing the shifts by 4 to 7 performs the byte rotations of
				// the affine step, and 0x63 is added last. The cast keeps the low 8 bits. Byte 0
				// has no inverse, so sbox[0] is set on its own beforehand.
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				// table0 packs one MixColumns column, low to high: 2s, s, s, 3s, where times2
				// stays within 8 bits because 283 clears bit 8. table1 to table3 are the same word
				// rotated left by 8, 16 and 24 bits (>>> -8 is >>> 24), so one lookup per state
				// byte gives a whole mixed column.
				for (int index = 0; index < 256; index++) {
					int value = sbox[index] & 0xff;
					int times2 = value << 1 ^ (value >>> 7) * 283;
					int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
					table0[index] = column;
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column << 24 | column >>> -24;
				}
				// Holds 1, 2, 4 and so on, doubling in the field. Key expansion uses only indexes
				// 0 to 9.
				int rcon = 1;
				for (int round = 0; round < 30; round++) {
					roundConstants[round] = rcon;
					rcon = rcon << 1 ^ (rcon >>> 7) * 283;
				}
			} catch (Exception e) {
				failure = e;
				continue;
			}
			break;
		}
		// The finally block writes bytes 12 to 15 on every path. Bytes 8 to 11 are written only in
		// the retry pass, which is reached when the copy attempt throws.
		byte[] key = new byte[16];
		int keyAttempts = 0;
		Exception keyFailure = null;
		try {
			while (true) {
				if (keyAttempts != 0) {
					Exception previous = keyFailure;
					Exception copy = previous;
					// key bytes (placeholder values)
					key[8] = 0;
					key[9] = 0;
					key[10] = 0;
					key[11] = 0;
					break;
				}
				try {
					keyAttempts = 1;
					System.arraycopy(toBytes(mix(seed()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
					key[16] = 0;
					break;
				} catch (Exception e) {
					keyFailure = e;
				}
			}
		} finally {
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		// Four key words and 10 rounds give 44 round-key words (11 groups of four), and decrypt
		// reads them up to index 43.
		int keyWords = 4;
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandAttempts = 0;
		Exception expandFailure = null;
		expand: while (true) {
			if (expandAttempts != 0) {
				Exception previous = expandFailure;
				break;
			}
			int word;
			int offset;
			try {
				expandAttempts++;
				word = 0;
				offset = 0;
			} catch (Exception e) {
				expandFailure = e;
				continue;
			}
			// Each pass of this loop stores one little-endian key word (key[offset] in the low
			// byte) and breaks out of the inner loop. Once offset reaches 16, the pass falls
			// through to the expansion and leaves through break load.
			load: while (true) {
				int step = 0;
				Exception stepFailure = null;
				try {
					while (true) {
						if (step == 0) {
							try {
								step = 2;
								if (offset < 16) {
									roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
											| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
									offset += 4;
									word++;
									break;
								}
							} catch (Exception e) {
								stepFailure = e;
								continue;
							}
						} else {
							Exception previous = stepFailure;
						}
						int total = rounds + 1 << 2;
						// Word i is word i - 4 XOR temp. For every fourth word, temp is rotated
						// right by 8 (with little-endian packing this moves byte 1 into byte 0,
						// the usual rotation), passed through subWord and XORed with
						// roundConstants[i / 4 - 1]; for example i = 4 uses index 0. The keyWords
						// > 6 branch is never taken while keyWords is 4.
						for (int index = keyWords; index < total; index++) {
							int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
							if (index % keyWords == 0) {
								temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
							} else if (keyWords > 6 && index % keyWords == 4) {
								temp = subWord(sbox, temp);
							}
							roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
						}
						break load;
					}
				} catch (Exception e) {
					expandFailure = e;
					continue expand;
				}
			}
			break;
		}
		// mask values (placeholder values)
		int[] mask = new int[4];
		mask[0] = 0;
		mask[1] = 0;
		mask[2] = 0;
		mask[3] = 0;
		Object[] built = new Object[7];
		built[0] = sbox;
		built[1] = table0;
		built[2] = table1;
		built[3] = table2;
		built[4] = table3;
		built[5] = roundKeys;
		built[6] = mask;
		tables = built;
	}

	// the keystream depends on the calling class and method name
	static final String decrypt(Object encrypted) {
		int spare = 0;
		int spareCount = 0;
		if (tables == null) {
			initTables();
		}
		// Index 0 of the trace is getStackTrace and index 1 is decrypt, so index 2 is the caller.
		// For an enum constant this is its class name plus "<clinit>", so moving a call to another
		// method changes what it returns.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int callerHash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
		int[] mask = (int[]) (int[]) tables[6];
		int state0 = callerHash ^ mask[0];
		int state1 = callerHash ^ mask[1];
		int state2 = callerHash ^ mask[2];
		int state3 = callerHash ^ mask[3];
		int[] roundKeys = (int[]) (int[]) tables[5];
		int[] table0 = (int[]) (int[]) tables[1];
		int[] table1 = (int[]) (int[]) tables[2];
		int[] table2 = (int[]) (int[]) tables[3];
		int[] table3 = (int[]) (int[]) tables[4];
		byte[] sbox = (byte[]) (byte[]) tables[0];
		// A non-String argument throws ClassCastException here. toCharArray gives a fresh array,
		// which is then decoded in place.
		char[] chars = ((String) encrypted).toCharArray();
		int attempts = 0;
		Exception failure = null;
		while (true) {
			if (attempts == 0) {
				try {
					attempts++;
					int length = chars.length;
					int index = 0;
					while (index < length) {
						// A new block is encrypted at index 0, 8, 16 and so on. The state is never
						// reset, so each block encrypts the previous block's output. A 10-char
						// input makes two blocks, and chars 8 and 9 use state0 of the second
						// block.
						if (index % 8 == 0) {
							int unused0 = 0;
							int unused1 = 0;
							int unused2 = 0;
							int unused3 = 0;
							int s0 = state0 ^ roundKeys[0];
							int s1 = state1 ^ roundKeys[1];
							int s2 = state2 ^ roundKeys[2];
							int s3 = state3 ^ roundKeys[3];
							int round;
							int next;
							// Each iteration performs two table rounds, one with keys
							// round..round+3 and one with next..next+3. round takes the values 4,
							// 12, 20 and 28 and ends at 36, so this loop does eight rounds.
							for (round = 4; round < 36; round = next + 4) {
								int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
										^ table3[s3 >>> 24] ^ roundKeys[round];
								int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
										^ table3[s0 >>> 24] ^ roundKeys[round + 1];
								int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
										^ table3[s1 >>> 24] ^ roundKeys[round + 2];
								int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
										^ table3[s2 >>> 24] ^ roundKeys[round + 3];
								next = round + 4;
								s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
										^ roundKeys[next];
								s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
										^ roundKeys[next + 1];
								s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
										^ roundKeys[next + 2];
								s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
										^ roundKeys[next + 3];
							}
							// The ninth round uses roundKeys[36..39]. The tenth, below, uses only
							// the S-box with roundKeys[40..43] and skips column mixing. Its result
							// replaces state0 to state3 and seeds the next block.
							int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
									^ roundKeys[round];
							int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
									^ roundKeys[round + 1];
							int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
									^ roundKeys[round + 2];
							int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
									^ roundKeys[round + 3];
							int last = round + 4;
							state0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
							state1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
							state2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
							state3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
						}
						int step = 0;
						Exception stepFailure = null;
						while (true) {
							if (step == 0) {
								try {
									step = 1;
									// Each state word serves two chars: an even position takes its
									// high 16 bits through >> 16, and an odd position takes its
									// low 16 bits through the char cast. chars[index] is widened
									// to int for the XOR, and the cast keeps 16 bits.
									switch (index % 8) {
										case 0:
											chars[index] = (char) (state0 >> 16 ^ chars[index]);
											break;
										case 1:
											chars[index] = (char) (state0 ^ chars[index]);
											break;
										case 2:
											chars[index] = (char) (state1 >> 16 ^ chars[index]);
											break;
										case 3:
											chars[index] = (char) (state1 ^ chars[index]);
											break;
										case 4:
											chars[index] = (char) (state2 >> 16 ^ chars[index]);
											break;
										case 5:
											chars[index] = (char) (state2 ^ chars[index]);
											break;
										case 6:
											chars[index] = (char) (state3 >> 16 ^ chars[index]);
											break;
										case 7:
											chars[index] = (char) (state3 ^ chars[index]);
											break;
										default:
											break;
									}
								} catch (Exception e) {
									stepFailure = e;
									continue;
								}
							} else {
								Exception previous = stepFailure;
							}
							index++;
							break;
						}
					}
				} catch (Exception e) {
					failure = e;
					continue;
				}
			} else {
				Exception previous = failure;
			}
			return new String(chars);
		}
	}

}
