/*
 * Turns an encoded string into plain text by XORing its characters with a key stream that depends
 * on the calling class and method. The first call to decodeString builds a substitution table,
 * four round lookup tables, an expanded round-key array and four seed words, and stores them
 * together in tables. Later calls reuse them. A 128-bit state block is run through an AES-style
 * forward cipher built from those tables, and each result gives eight 16-bit masks. Because XOR is
 * its own inverse, the same routine both encodes and decodes for the same caller.
 */
package com.veldano.server.stream;

public class ConnStrings {
    /**
     * Seven slots filled by initTables: index 0 the byte substitution table, 1 to 4 the round
     * lookup tables, 5 the round keys, 6 the seed words; null until the first decode.
     */
    private static Object[] tables;

    private static final int rotateRight(int value, int distance) {
        int marker = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int flag = 3;
            // The condition is constant, so only this branch runs and the method returns value
            // rotated right. Java masks int shift counts to five bits, so value << -distance
            // shifts left by 32 - distance; rotating 0x11223344 by 8 gives 0x44112233.
            result = value >>> distance | value << -distance;
        } else {
            Object holder = null;
            int step = 0;
            if (step == 0) {
                step++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    private static final int subWord(byte[] sbox, int word) {
        int marker = 0;
        int result = sbox[10] << 16;
        int attempt = 0;
        Throwable error = null;
        while (true) {
            if (attempt != 0) {
                Throwable lastError = error;
                int retry = 0;
                Throwable retryError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryError = t;
                    }
                }
                Throwable lastRetryError = retryError;
                return result;
            }
            try {
                attempt = 3;
                // Replaces each of the four bytes of word with its table entry and keeps byte
                // positions. The 0xff masks stop a negative byte's sign from spilling into higher
                // bytes; the top byte needs none because shifting by 24 drops those bits. Indices
                // are masked to 0-255, matching the 256-entry table.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                error = t;
            }
        }
    }

    /**
     * Ignores its argument and returns a zero-length array.
     */
    private static final byte[] emptyBytes(long value) {
        return new byte[]{};
    }

    /**
     * Returns the same value for any argument: the division throws ArithmeticException, the catch
     * sets error and loops, and the second pass adds the two constants, giving 317488561113702599.
     */
    private static final long mixLong(long value) {
        int marker = 0;
        long original = value;
        long result = 4311866114642963645L;
        long shifted = result + original >> 24;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                Exception lastError = error;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -3994377553529261046L;
                } else {
                    Object holder = null;
                }
                return result;
            }
            try {
                attempt++;
                // always divides by zero
                long quotient = value / (value - original);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return result;
        }
    }

    private static final long constantLong() {
        return 6741855761339528181L;
    }

    private static final void initTables() {
        int marker = 0;
        int flag = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long max = Long.MAX_VALUE;
        int power = 1;
        // Fills powers with successive powers of 3 in the 256-element binary field. power ^ (power
        // << 1) multiplies by 3, and the XOR with (power >>> 7) * 283 brings a result that reached
        // bit 8 back under 256. The sequence repeats after 255 steps, so powers[255 - i] is the
        // inverse of powers[i].
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero never appears among the powers, so the loop below never reaches this entry and it
        // is set here.
        sbox[0] = 99;
        int tableAttempt = 0;
        Exception tableError = null;
        while (true) {
            if (tableAttempt != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableAttempt = 1;
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    // Maps each nonzero byte to an affine transform of its inverse. doubled holds
                    // the inverse twice side by side, so the right shifts by 4 to 7 act as 8-bit
                    // rotations. The byte cast keeps only the low 8 bits.
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int s = sbox[index] & 0xff;
                    // s2 is s doubled in the same field, brought back under 256 as in the powers
                    // loop.
                    int s2 = s << 1 ^ (s >>> 7) * 283;
                    // The column packs 3·s in the top byte, s in the two middle bytes and 2·s in
                    // the low byte. te1 to te3 are that column rotated left by 8, 16 and 24 bits,
                    // so one lookup per byte does both the substitution and the column mixing.
                    int column = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                    te0[index] = column;
                    te1[index] = column << 8 | column >>> -8;
                    te2[index] = column << 16 | column >>> -16;
                    te3[index] = column << 24 | column >>> -24;
                }
                // Round constants start at 1 and double in the same field each step. The 4-word
                // schedule reads only the first ten, since index / 4 - 1 runs from 0 to 9.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableError = e;
                continue;
            }
            break;
        }
        // The 16-byte key is filled in pieces: the catch branch writes bytes 8 to 11, and the
        // finally block writes 12 to 15 on every exit from the try.
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    Exception lastKeyError = keyError;
                    Exception keyErrorCopy = lastKeyError;
                    key[8] = 93;
                    key[9] = -113;
                    key[10] = -30;
                    key[11] = 24;
                    break;
                }
                try {
                    keyAttempt = 1;
                    // emptyBytes returns a zero-length array, so copying eight bytes from it
                    // throws IndexOutOfBoundsException. The catch stores the exception, and the
                    // next pass takes the branch above.
                    System.arraycopy(emptyBytes(mixLong(constantLong()) ^ max - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -11;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            key[12] = 85;
            key[13] = -112;
            key[14] = 51;
            key[15] = -11;
        }
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandError = null;
        schedule: while (true) {
            if (expandAttempt != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int word;
            int offset;
            try {
                expandAttempt++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            expansion: while (true) {
                int step = 0;
                Exception stepError = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                // Each pass of the expansion loop loads one little-endian key
                                // word, with key[offset] as the low byte, then restarts with step
                                // 0. After four passes offset reaches 16 and control falls through
                                // to the expansion below. The index expression parses as ((word >>
                                // 2) * 4 + word) & 3, which equals word for words 0 to 3.
                                if (offset < 16) {
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepError = e;
                                continue;
                            }
                        } else {
                            Exception lastStepError = stepError;
                        }
                        // Shift binds looser than addition, so total is (10 + 1) << 2 = 44.
                        int total = rounds + 1 << 2;
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            // Every fourth word takes the previous word rotated by 8 bits,
                            // substitutes it byte by byte and XORs it with the next round
                            // constant. The keyWords > 6 case never applies to this 4-word key.
                            // Every word is then XORed with the word four places earlier.
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break expansion;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue schedule;
                }
            }
            break;
        }
        // Once XORed with the caller's hash in decodeString, these words form the starting block.
        int[] seed = new int[4];
        seed[0] = 1120355734;
        seed[1] = 1237606682;
        seed[2] = -1861011309;
        seed[3] = -218124229;
        // The slot order here must match the casts in decodeString.
        Object[] result = new Object[7];
        result[0] = sbox;
        result[1] = te0;
        result[2] = te1;
        result[3] = te2;
        result[4] = te3;
        result[5] = roundKeys;
        result[6] = seed;
        tables = result;
    }

    /**
     * Works on a copy of the characters and returns a String of the same length. An empty input
     * returns an empty string without running the cipher, and a non-String argument fails with
     * ClassCastException at the cast below.
     */
    static final String decodeString(Object encoded) {
        int marker = 0;
        int flag = 0;
        // Built on first use and reused by every later call.
        if (tables == null) {
            initTables();
        }
        // the caller's class and method name select the key stream
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace itself and 1 is this method, so 2 is the caller. Renaming that
        // class or method, moving a call into another method, or routing it through a helper
        // changes the hash and with it the whole key stream.
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // The same hash is XORed into all four seed words to form the 128-bit starting block.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) encoded).toCharArray();
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt++;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // One 128-bit block gives eight 16-bit masks, so a new block is made every
                        // eight characters. The block is replaced by its own encryption, so chunk
                        // k uses the starting block encrypted k + 1 times.
                        if (index % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // Initial step: XOR with round-key words 0 to 3.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each iteration does two table rounds, so round takes 4, 12, 20 and
                            // 28, eight rounds in all. The loop leaves round at 36, where one more
                            // table round uses keys 36 to 39.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int m0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff]
                                        ^ te3[s3 >>> 24] ^ roundKeys[round];
                                int m1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff]
                                        ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
                                int m2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff]
                                        ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
                                int m3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff]
                                        ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = te0[m0 & 0xff] ^ te1[m1 >> 8 & 0xff] ^ te2[m2 >> 16 & 0xff] ^ te3[m3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = te0[m1 & 0xff] ^ te1[m2 >> 8 & 0xff] ^ te2[m3 >> 16 & 0xff] ^ te3[m0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = te0[m2 & 0xff] ^ te1[m3 >> 8 & 0xff] ^ te2[m0 >> 16 & 0xff] ^ te3[m1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = te0[m3 & 0xff] ^ te1[m0 >> 8 & 0xff] ^ te2[m1 >> 16 & 0xff] ^ te3[m2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            int m0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int m1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int m2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int m3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The last round has no column mixing: it substitutes bytes with sbox
                            // alone and XORs round-key words 40 to 43, the end of the 44-word
                            // schedule.
                            int lastRound = round + 4;
                            block0 = sbox[m0 & 0xff] & 0xff ^ (sbox[m1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[m1 & 0xff] & 0xff ^ (sbox[m2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[m2 & 0xff] & 0xff ^ (sbox[m3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[m3 & 0xff] & 0xff ^ (sbox[m0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int charAttempt = 0;
                        Exception charError = null;
                        while (true) {
                            if (charAttempt == 0) {
                                try {
                                    charAttempt = 1;
                                    // index % 8 picks the mask: even positions take the high 16
                                    // bits of a block word and odd ones the low 16, and the char
                                    // cast drops the rest. For example, index 9 is the second
                                    // character of the second chunk, so it is XORed with the low
                                    // half of the newly made block0.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    charError = e;
                                    continue;
                                }
                            } else {
                                Exception lastCharError = charError;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    error = e;
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            // The char array was changed in place, so the returned String holds the XORed
            // characters. Passing the result through again from the same caller gives back the
            // input.
            return new String(chars);
        }
    }
}
