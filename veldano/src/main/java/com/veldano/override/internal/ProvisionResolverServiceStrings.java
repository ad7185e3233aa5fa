/*
 * Recovers string constants by xoring their chars with a keystream from AES encryption with a
 * 128-bit key, run so that each block encrypts the one before. initTables builds the S-box, four
 * round tables and the 44-word key schedule once from a 16-byte key and stores them with four seed
 * words in the shared tables array. decode builds them on its first call, then starts from the
 * hash of its caller's class and method name mixed with the seed words. The keystream depends only
 * on that caller, so the same input gives different chars from different methods.
 */
package com.veldano.override.internal;

/**
 * Decodes the string constants of ProvisionResolverService with a key derived from the calling class and method.
 */
public class ProvisionResolverServiceStrings {
    /**
     * Holds the S-box at 0, the four round tables at 1 to 4, the 44-word key schedule at 5 and the
     * seed words at 6; decode reads them by these positions.
     */
    private static Object[] tables;

    /**
     * Rotates value right by distance bits; the shift by -distance is taken mod 32, so for 8 it is
     * a left shift by 24. The test is always true, so the result is always that rotation.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Substitutes each of the four bytes of word through the S-box, keeping each in its place: the
     * low byte indexes sbox and its entry lands in the low byte again. The masks keep every index
     * within 0 to 255, so with a 256-entry table the try returns on its first pass.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unused = 0;
        int result = sbox[10] << 16;
        int state = 0;
        Throwable error = null;
        while (true) {
            if (state != 0) {
                Throwable firstError = error;
                int retry = 0;
                Throwable retryError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable caught) {
                        retryError = caught;
                    }
                }
                Throwable lastError = retryError;
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable caught) {
                error = caught;
            }
        }
    }

    /**
     * Returns an array with no elements for any value.
     */
    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    /**
     * The copy equals value, so the divisor is zero and the long division throws
     * ArithmeticException; the catch sets state and the next pass returns the first constant plus
     * the second, for any input.
     */
    private static final long mix(long value) {
        int unused = 0;
        long copy = value;
        long result = 1109341019657881666L;
        long shifted = result + copy >> 24;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception previous = error;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -2065653117263882303L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                state++;
                long quotient = value / (value - copy);
            } catch (Exception caught) {
                error = caught;
                continue;
            }
            return result;
        }
    }

    private static final long seed() {
        return -3531477356744372282L;
    }

    /**
     * Builds the powers of 3 in the field of bytes modulo 283 (0x11B), the S-box from inverses and
     * the affine step, the encryption tables, the round constants and the key schedule, then
     * stores them in tables.
     */
    private static final void initTables() {
        int unusedA = 0;
        int unusedB = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        long maxTime = Long.MAX_VALUE;
        int power = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = power;
            // Multiplies power by 3 in that field: power xored with power doubled, with 283 xored
            // in when bit 7 was set. Since 3 generates the nonzero bytes, the first 255 entries
            // hold each nonzero byte once; from 1 the sequence runs 3, then 3 ^ 6 = 5.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly; the loop covers every other byte.
        sbox[0] = 99;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = error;
                break;
            }
            try {
                attempt = 1;
                for (int n = 0; n < 255; n++) {
                    // powers[255 - n] is the inverse of powers[n], because 3 to the 255th power is
                    // 1.
                    int inverse = powers[255 - n];
                    // Doubling the byte into 16 bits makes the right shifts by 4 to 7 act as left
                    // rotations by 4 to 1 on its low eight bits; the byte cast keeps those bits
                    // after the 0x63 xor.
                    int spread = inverse | inverse << 8;
                    sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int n = 0; n < 256; n++) {
                    int value = sbox[n] & 0xff;
                    // twice is the S-box value times 2 in the field and value ^ twice is times 3,
                    // so each column packs the column-mixing factors 3, 1, 1, 2 from the top byte
                    // down; the & ~0 changes nothing.
                    int twice = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice) & ~0;
                    t0[n] = column;
                    // t1 to t3 are the column rotated left by 8, 16 and 24 bits, so one lookup per
                    // state byte covers its row position.
                    t1[n] = column << 8 | column >>> -8;
                    t2[n] = column << 16 | column >>> -16;
                    t3[n] = column << 24 | column >>> -24;
                }
                int rc = 1;
                // Round constants double in the field from 1; only the first ten are read, since
                // rcon[n / 4 - 1] runs for n = 4 to 40.
                for (int n = 0; n < 30; n++) {
                    rcon[n] = rc;
                    rc = rc << 1 ^ (rc >>> 7) * 283;
                }
            } catch (Exception caught) {
                error = caught;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    Exception previous = keyError;
                    Exception alias = previous;
                    key[8] = -50;
                    key[9] = -3;
                    key[10] = -84;
                    key[11] = 13;
                    break;
                }
                try {
                    keyAttempt = 1;
                    // Copying eight bytes from toBytes's empty array throws, so the catch records
                    // it and the next pass sets bytes 8 to 11; the finally sets 12 to 15 on every
                    // path, and bytes 0 to 7 are not written.
                    System.arraycopy(toBytes(mix(seed()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -58;
                    break;
                } catch (Exception caught) {
                    keyError = caught;
                }
            }
        } finally {
            key[12] = -6;
            key[13] = -22;
            key[14] = -113;
            key[15] = -58;
        }
        // Four key words take ten rounds, so the schedule needs eleven round keys of four words,
        // 44 in all.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] schedule = new int[(rounds + 1) * 4];
        int scheduleAttempt = 0;
        Exception scheduleError = null;
        build: while (true) {
            if (scheduleAttempt != 0) {
                Exception previous = scheduleError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                scheduleAttempt++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                scheduleError = caught;
                continue;
            }
            expand: while (true) {
                // Each pass of the expand loop loads one word from four key bytes with byte 0 in
                // the low bits, so the first four passes fill schedule[0] to schedule[3].
                int loadAttempt = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadAttempt == 0) {
                            try {
                                loadAttempt = 2;
                                if (byteIndex < 16) {
                                    // The index adds before it masks; for word indices 0 to 3 that
                                    // still gives the index itself.
                                    schedule[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                loadError = caught;
                                continue;
                            }
                        } else {
                            Exception previous = loadError;
                        }
                        // Once byteIndex reaches 16 the load is skipped and control falls through
                        // here, expanding words 4 to 43 in one pass before leaving both loops.
                        int limit = rounds + 1 << 2;
                        for (int n = keyWords; n < limit; n++) {
                            int temp = schedule[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                // Every fourth word takes the previous word rotated one byte
                                // (right by 8 with this byte order), substituted and xored with a
                                // round constant; n = 8 uses rcon[1].
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // Each new word is the word four places back xored with temp; (n >> 2)
                            // * 4 + (n & 3) is just n.
                            schedule[(n >> 2) * 4 + (n & 3)] = schedule[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break expand;
                    }
                } catch (Exception caught) {
                    scheduleError = caught;
                    continue build;
                }
            }
            break;
        }
        // Xored with the caller's hash in decode, these words form the first block fed to the
        // cipher.
        int[] seedWords = new int[4];
        seedWords[0] = -1406990034;
        seedWords[1] = 900306072;
        seedWords[2] = 1843528725;
        seedWords[3] = -607991240;
        Object[] result = new Object[7];
        result[0] = sbox;
        result[1] = t0;
        result[2] = t1;
        result[3] = t2;
        result[4] = t3;
        result[5] = schedule;
        result[6] = seedWords;
        tables = result;
    }

    static final String decode(Object encoded) {
        int unusedA = 0;
        int unusedB = 0;
        // The tables are built on the first call and shared by later calls.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // On the usual JVM frame 0 is getStackTrace and frame 1 is decode, so frame 2 is decode's
        // caller; moving a call into another method, or wrapping decode in a helper, changes the
        // keystream and the output.
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] seedWords = (int[]) tables[6];
        int s0 = hashCode ^ seedWords[0];
        int s1 = hashCode ^ seedWords[1];
        int s2 = hashCode ^ seedWords[2];
        int s3 = hashCode ^ seedWords[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // Anything but a String fails this cast outside the try, and the exception reaches the
        // caller.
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
                        // A new block is made at each multiple of 8, since one 128-bit block
                        // covers eight 16-bit chars; an input with no chars skips the loop and
                        // returns a string with none.
                        if (index % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Xors the state with round key words 0 to 3 before the first round.
                            int x0 = s0 ^ roundKeys[0];
                            int x1 = s1 ^ roundKeys[1];
                            int x2 = s2 ^ roundKeys[2];
                            int x3 = s3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass runs two full rounds, with keys at round and round + 4,
                            // and round steps by 8: passes at 4, 12, 20 and 28 give eight rounds
                            // and leave round at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff]
                                        ^ t3[x3 >>> 24] ^ roundKeys[round];
                                int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff]
                                        ^ t3[x0 >>> 24] ^ roundKeys[round + 1];
                                int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff]
                                        ^ t3[x1 >>> 24] ^ roundKeys[round + 2];
                                int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff]
                                        ^ t3[x2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24]
                                        ^ roundKeys[nextRound];
                                x1 = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // The ninth full round uses key words 36 to 39.
                            int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The last round uses the S-box alone, without column mixing, and key
                            // words 40 to 43; the result replaces s0 to s3, so the next block
                            // encrypts this one.
                            s0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            s1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            s2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            s3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int step = 0;
                        Exception stepError = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 1;
                                    // Positions 0 to 7 of a block take the high then low 16 bits
                                    // of s0, s1, s2 and s3 in turn; the char cast keeps the low 16
                                    // bits, so s >> 16 gives the high half whatever its sign.
                                    // Index 10 gives 10 % 8 = 2 and takes the high half of s1 from
                                    // the block made at index 8.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (s0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (s1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (s2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (s3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    stepError = caught;
                                    continue;
                                }
                            } else {
                                Exception previous = stepError;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception caughtOuter) {
                    error = caughtOuter;
                    // attempt is already 1, so the next pass returns the chars as far as they were
                    // processed.
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            // Since every char is only xored with the keystream, running decode on this output
            // from the same caller gives back its input.
            return new String(chars);
        }
    }
}
