/*
 * Recovers text by XOR with a generated keystream. On first use initTables builds an AES-128-style
 * S-box, four round lookup tables, round constants and 44 round-key words into tables; each
 * decipher call then starts a 128-bit state from the hash of its calling frame, encrypts that
 * state once per eight chars and XORs its eight 16-bit halves into those chars. XOR being its own
 * inverse, one routine both encodes and decodes for a given calling method, and text forwards to
 * decipher.
 */
package com.veldano.override.cauldron;

// Decodes string literals with a table-driven block cipher keyed by the calling class and method name.
public class CauldronStrings {
    /**
     * Seven arrays at fixed slots: 0 the S-box, 1 to 4 the lookup tables, 5 the round keys, 6 the
     * block seed; null until the first decipher call builds them.
     */
    private static Object[] tables;

    // Rotates value right by distance bits; the else branch is never taken.
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int step = 3;
            // Java keeps only the low five bits of an int shift count, so value << -distance
            // shifts left by 32 - distance; for distance 8, 0x11223344 becomes 0x44112233.
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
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

    // Replaces each byte of word through the S-box.
    private static final int subWord(byte[] sbox, int word) {
        int unused = 0;
        int result = sbox[10] << 16;
        int state = 0;
        Throwable error = null;
        while (true) {
            if (state != 0) {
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
                Throwable finalError = retryError;
                return result;
            }
            try {
                state = 3;
                // Each byte goes through the S-box and back to its place; the top byte needs no &
                // 0xff because << 24 pushes the sign-extension bits out. With sbox[0] = 99, a zero
                // word maps to 0x63636363.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                error = t;
            }
        }
    }

    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    private static final long deriveKey(long value) {
        int unused = 0;
        long original = value;
        long key = -4462605045120738874L;
        long mixed = key + original >> 24;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    key += -3428355764956391968L;
                } else {
                    Object placeholder = null;
                }
                return key;
            }
            try {
                state++;
                // Divides by zero, so the catch path always runs
                long quotient = value / (value - original);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return key;
        }
    }

    private static final long seedConstant() {
        return -3944058678522697481L;
    }

    // Builds the S-box, lookup tables, round constants and round keys.
    private static final void initTables() {
        int unused = 0;
        int alsoUnused = 0;
        // powers[i] will hold 3 to the power i in the AES field with reduction polynomial 283
        // (0x11B); 3 generates all 255 nonzero elements, so the table starts 1, 3, 5, 15 and lists
        // each once.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // power << 1 ^ (power >>> 7) * 283 doubles in the field, reducing when bit 7 was set;
            // XOR with power adds the original, giving multiplication by 3 and keeping the value
            // below 256.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and is no power of 3, so its entry is set directly to the affine
        // constant 0x63 and the loop below never writes it.
        sbox[0] = 99;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                break;
            }
            try {
                state = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - i] is the field inverse of powers[i] because the powers repeat
                    // every 255 steps; for i = 0, powers[255] is 1 again.
                    int inverse = powers[255 - index];
                    // Copying the byte into bits 8 to 15 lets right shifts by 4 to 7 act as left
                    // rotations by 4 to 1 once the byte cast keeps the low eight bits; for input 1
                    // the XOR gives 0x11F, then ^ 0x63 and the cast give 0x7C.
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    // Each column packs 2s, s, s, 3s from the low byte up, s being the S-box
                    // value; for index 0, s = 0x63 gives 0xA56363C6. table1 to table3 hold that
                    // word rotated left by 8, 16 and 24 bits, so a round needs four lookups per
                    // state word instead of separate substitution and column mixing.
                    int value = sbox[index] & 0xff;
                    int doubledValue = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ doubledValue) << 24 ^ value << 16 ^ value << 8 ^ doubledValue) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Round constants double in the field: 1, 2, 4 up to 128, then 128 << 1 ^ 283 =
                // 27; key expansion reads only the first ten.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                error = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception reported = lastKeyError;
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(toBytes(deriveKey(seedConstant()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -9;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four 32-bit key words make a 128-bit key, which takes 10 rounds and (10 + 1) × 4 = 44
        // round-key words: the initial group of four plus one group per round.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (byteIndex < 16) {
                                    // Packs four key bytes into one word with the first byte
                                    // lowest, so word 0 holds bytes 0 to 3.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    // Leaves the inner loop after one word; the enclosing load
                                    // loop re-enters it until byteIndex reaches 16, and only then
                                    // does control fall through to the expansion.
                                    break;
                                }
                            } catch (Exception e) {
                                loadError = e;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        // The + binds tighter than <<, so totalWords is (10 + 1) << 2 = 44.
                        int totalWords = rounds + 1 << 2;
                        for (int index = keyWords; index < totalWords; index++) {
                            // (i >> 2) * 4 + (i & 3) equals i, so roundKeys is one flat array;
                            // each new word is the word keyWords back XOR the previous word,
                            // transformed at the start of each group of four.
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                // Rotating right by 8 moves the lowest byte to the top, which on
                                // these little-endian words is the key schedule's byte rotation;
                                // the S-box follows, and the round constant lands in the low byte.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expand;
                }
            }
            break;
        }
        int[] blockSeed = new int[4];
        blockSeed[0] = 0;
        blockSeed[1] = 0;
        blockSeed[2] = 0;
        blockSeed[3] = 0;
        // decipher reads these slots by fixed index and casts them, so slot order and element
        // types must stay in step with it.
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = blockSeed;
        tables = built;
    }

    static final String decipher(Object input) {
        int unused = 0;
        int alsoUnused = 0;
        if (tables == null) {
            initTables();
        }
        // On the usual JVM stack layout element 0 is getStackTrace and 1 is decipher, so element 2
        // is decipher's caller; moving a call into another method changes the seed, the keystream
        // and so the output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] blockSeed = (int[]) tables[6];
        // The four state words start as the hash XORed with the block seed and form the 128-bit
        // block that is encrypted into each keystream block.
        int state0 = hashCode ^ blockSeed[0];
        int state1 = hashCode ^ blockSeed[1];
        int state2 = hashCode ^ blockSeed[2];
        int state3 = hashCode ^ blockSeed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray gives a fresh array, so the input string is left untouched; a non-String
        // input fails the cast and null fails toCharArray.
        char[] chars = ((String) input).toCharArray();
        int pass = 0;
        Exception error = null;
        while (true) {
            if (pass == 0) {
                try {
                    pass++;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // Every 8 chars the keystream block is encrypted again
                        if (index % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Initial key addition with words 0 to 3; each pass of the loop below
                            // then does two full rounds, with words round to round + 3 and next to
                            // next + 3, for round = 4, 12, 20, 28, covering rounds 1 to 8 with
                            // words 4 to 35.
                            int t0 = state0 ^ roundKeys[0];
                            int t1 = state1 ^ roundKeys[1];
                            int t2 = state2 ^ roundKeys[2];
                            int t3 = state3 ^ roundKeys[3];
                            int round;
                            int next;
                            for (round = 4; round < 36; round = next + 4) {
                                // Each output word takes byte 0 from its own input word and bytes
                                // 1, 2 and 3 from the next three words in turn, which is the row
                                // shift; the four table lookups then substitute and mix the
                                // column.
                                int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                        ^ roundKeys[next];
                                t1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                        ^ roundKeys[next + 1];
                                t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                        ^ roundKeys[next + 2];
                                t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // The loop exits with round = 36, so this is the ninth full round,
                            // using words 36 to 39.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // Final round: plain S-box bytes with the same row shift and no column
                            // mixing, keyed with words 40 to 43. The result replaces the state, so
                            // the next block encrypts this block's output: chars 0 to 7 use
                            // E(seed), chars 8 to 15 use E(E(seed)).
                            state0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                            state1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                            state2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                            state3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int charState = 0;
                        Exception charError = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 1;
                                    // Each state word yields two chars: its high 16 bits for the
                                    // even position and its low 16 bits, kept by the char cast,
                                    // for the odd one. Index 5 uses the low half of state2, and
                                    // index 8 starts a fresh block.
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
            // The output always has exactly as many chars as the input, since each char is
            // replaced in place.
            return new String(chars);
        }
    }

    /**
     * Forwarding adds one frame, so for every caller of text the frame decipher keys on is text
     * itself.
     */
    static final String text(Object input) { return decipher(input); }
}
