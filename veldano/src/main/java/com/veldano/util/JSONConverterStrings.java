/*
 * Recovers text from an encoded string by XORing each character with a keystream made by AES-128
 * style block encryption. On the first call, initTables builds the substitution box, four combined
 * round tables, the round constants and the 44 expanded key words, and caches them in the static
 * tables array. decrypt then hashes the calling class and method name into a 128-bit state and
 * encrypts that state once for every eight characters. The characters are XORed in place with
 * 16-bit halves of the resulting words. Only the caller's identity and the cached tables affect
 * the output, so the same method always gets the same keystream.
 */
package com.veldano.util;

public class JSONConverterStrings
{
    /**
     * Index 0 is the S-box, 1 to 4 the round tables, 5 the round keys and 6 the starting state;
     * the array is filled once by initTables.
     */
    private static Object[] tables;
    
    private static final int rotateRight(final int value, final int distance) {
        // In Java a shift by -distance uses only the low five bits, so for distance 8 the left
        // shift is by 24 and the word rotates right by 8: 0x11223344 becomes 0x44112233.
        return value << -distance | value >>> distance;
    }
    
    private static final int subWord(final byte[] sbox, int word) {
        // Substitutes all four bytes and keeps their positions; the top byte keeps its sign
        // extension, but shifting left by 24 pushes those extra bits out of the int.
        word = (sbox[word & 0xFF] & 0xFF) | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
        return word;
    }
    
    private static final byte[] toBytes(final long n) {
        return new byte[0];
    }
    
    private static final long mixLong(final long n) {
        // The catch always runs, so the return value is the sum of the two constants and does not
        // depend on n.
        long result = -5029545702240628578L;
        try {
            // n - n is zero, so the division always throws
            final long quotient = n / (n - n);
        }
        catch (Exception ex) {
            result += -2455156511953004815L;
        }
        return result;
    }
    
    private static final long constantSeed() {
        return -5881551381457275205L;
    }
    
    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = power;
            // Multiplies power by 3 in GF(256), reducing by 283 (0x11b) whenever bit 7 carries
            // out; this gives powers 1, 3, 5, 15, 17 and so on, and every nonzero byte appears
            // once in the first 255 entries.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is fixed here before the loop.
        sbox[0] = 99;
        try {
            for (int j = 0; j < 255; ++j) {
                final int inverse = powers[255 - j];
                final int spread = inverse | inverse << 8;
                // powers[255 - j] is the inverse of powers[j]; spreading it over 16 bits makes the
                // shifts act as rotations, giving the affine map; for j = 0 the inverse is 1,
                // spread is 0x101, the XOR gives 0x17c, and the byte cast stores 0x7c at sbox[1].
                sbox[powers[j]] = (byte)((spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7)) ^ 0x63);
            }
            for (int k = 0; k < 256; ++k) {
                final int value = sbox[k] & 0xFF;
                final int doubled = value << 1 ^ (value >>> 7) * 283;
                // Holds (3v, v, v, 2v) with 3v in the top byte; for k = 1, v = 0x7c, doubled =
                // 0xf8 and column = 0x847c7cf8, so table1[1] = 0x7c7cf884.
                final int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & 0xFFFFFFFF;
                table0[k] = column;
                table1[k] = (column << 8 | column >>> 24);
                table2[k] = (column << 16 | column >>> 16);
                table3[k] = (column << 24 | column >>> 8);
            }
            int roundConstant = 1;
            int index = 0;
            while (index < 30) {
                roundConstants[index] = roundConstant;
                // Doubling with reduction gives 1, 2, 4 up to 0x80 and then 0x1b and 0x36 at
                // indexes 8 and 9; the key schedule reads only those first ten.
                roundConstant = (roundConstant << 1 ^ (roundConstant >>> 7) * 283);
                ++index;
            }
        }
        catch (Exception ex) {}
        final byte[] key = new byte[16];
        try {
            // The catch fills bytes 8 to 11 and the finally fills bytes 12 to 15, whichever way
            // the try ends.
            System.arraycopy(toBytes(mixLong(constantSeed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
            key[16] = -69;
        }
        catch (Exception ex2) {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
        }
        finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        final int keyWords = 4;
        final int rounds = keyWords + 6;
        // Ten rounds need eleven round keys of four words each, so 44 ints.
        final int[] roundKeys = new int[(rounds + 1) * 4];
        int word = 0;
        int offset = 0;
        try {
            while (offset < 16) {
                // Word index (word >> 2) * 4 + (word & 3) is simply word, and the bytes are packed
                // little-endian with key[offset] in the low byte.
                roundKeys[(word >> 2) * 4 + (word & 0x3)] = ((key[offset] & 0xFF) | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24);
                offset += 4;
                ++word;
            }
            // Addition binds tighter than shift, so this is 11 << 2 = 44 and the loop fills words
            // 4 to 43.
            final int total = rounds + 1 << 2;
            for (int l = keyWords; l < total; ++l) {
                int temp = roundKeys[(l - 1 >> 2) * 4 + (l - 1 & 0x3)];
                if (l % keyWords == 0) {
                    // At each multiple of keyWords (words 4, 8 up to 40), the previous word is
                    // rotated, substituted and XORed with roundConstants[0] up to
                    // roundConstants[9].
                    temp = (subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[l / keyWords - 1]);
                }
                else if (keyWords > 6 && l % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                roundKeys[(l >> 2) * 4 + (l & 0x3)] = roundKeys[(l - keyWords >> 2) * 4 + (l - keyWords & 0x3)] ^ temp;
            }
        }
        catch (Exception ex3) {}
        final int[] initialState = { 0, 0, 0, 0 };
        // The tables are assigned only after they are all built, so a later call never sees a
        // partial set; two threads making the first call at the same moment may each build them.
        JSONConverterStrings.tables = new Object[] { sbox, table0, table1, table2, table3, roundKeys, initialState };
    }
    
    static final String decrypt(final Object encoded) {
        if (JSONConverterStrings.tables == null) {
            initTables();
        }
        // the calling class and method take part in the key stream
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Element 0 is getStackTrace and element 1 is decrypt, so element 2 names the method that
        // called decrypt; calling it through another helper changes the hash and therefore the
        // output.
        final int callerHash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        final int[] initialState = (int[])JSONConverterStrings.tables[6];
        // Each state word starts as the caller hash XORed with the stored starting state.
        int s0 = callerHash ^ initialState[0];
        int s1 = callerHash ^ initialState[1];
        int s2 = callerHash ^ initialState[2];
        int s3 = callerHash ^ initialState[3];
        final int[] roundKeys = (int[])JSONConverterStrings.tables[5];
        final int[] table0 = (int[])JSONConverterStrings.tables[1];
        final int[] table1 = (int[])JSONConverterStrings.tables[2];
        final int[] table2 = (int[])JSONConverterStrings.tables[3];
        final int[] table3 = (int[])JSONConverterStrings.tables[4];
        final byte[] sbox = (byte[])JSONConverterStrings.tables[0];
        // A null argument passes the cast and then throws NullPointerException here, before the
        // try.
        final char[] charArray = ((String)encoded).toCharArray();
        try {
            for (int length = charArray.length, i = 0; i < length; ++i) {
                if (i % 8 == 0) {
                    // encrypt the previous state to get the next eight characters of key stream
                    int t0 = 0;
                    int t1 = 0;
                    int t2 = 0;
                    int t3 = 0;
                    // The first AddRoundKey uses words 0 to 3; the state words themselves are
                    // replaced only at the end of the block.
                    int r0 = s0 ^ roundKeys[0];
                    int r1 = s1 ^ roundKeys[1];
                    int r2 = s2 ^ roundKeys[2];
                    int r3 = s3 ^ roundKeys[3];
                    int round;
                    int next;
                    // Each pass runs two rounds and advances round by 8, so round takes the values
                    // 4, 12, 20 and 28 and the loop leaves at 36, after eight rounds.
                    for (round = 4; round < 36; round = next + 4) {
                        t0 = (table0[r0 & 0xFF] ^ table1[r1 >> 8 & 0xFF] ^ table2[r2 >> 16 & 0xFF] ^ table3[r3 >>> 24] ^ roundKeys[round]);
                        t1 = (table0[r1 & 0xFF] ^ table1[r2 >> 8 & 0xFF] ^ table2[r3 >> 16 & 0xFF] ^ table3[r0 >>> 24] ^ roundKeys[round + 1]);
                        t2 = (table0[r2 & 0xFF] ^ table1[r3 >> 8 & 0xFF] ^ table2[r0 >> 16 & 0xFF] ^ table3[r1 >>> 24] ^ roundKeys[round + 2]);
                        t3 = (table0[r3 & 0xFF] ^ table1[r0 >> 8 & 0xFF] ^ table2[r1 >> 16 & 0xFF] ^ table3[r2 >>> 24] ^ roundKeys[round + 3]);
                        next = round + 4;
                        r0 = (table0[t0 & 0xFF] ^ table1[t1 >> 8 & 0xFF] ^ table2[t2 >> 16 & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[next]);
                        r1 = (table0[t1 & 0xFF] ^ table1[t2 >> 8 & 0xFF] ^ table2[t3 >> 16 & 0xFF] ^ table3[t0 >>> 24] ^ roundKeys[next + 1]);
                        r2 = (table0[t2 & 0xFF] ^ table1[t3 >> 8 & 0xFF] ^ table2[t0 >> 16 & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[next + 2]);
                        r3 = (table0[t3 & 0xFF] ^ table1[t0 >> 8 & 0xFF] ^ table2[t1 >> 16 & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[next + 3]);
                    }
                    // The ninth round uses keys 36 to 39; last then equals 40 for the final round.
                    t0 = (table0[r0 & 0xFF] ^ table1[r1 >> 8 & 0xFF] ^ table2[r2 >> 16 & 0xFF] ^ table3[r3 >>> 24] ^ roundKeys[round]);
                    t1 = (table0[r1 & 0xFF] ^ table1[r2 >> 8 & 0xFF] ^ table2[r3 >> 16 & 0xFF] ^ table3[r0 >>> 24] ^ roundKeys[round + 1]);
                    t2 = (table0[r2 & 0xFF] ^ table1[r3 >> 8 & 0xFF] ^ table2[r0 >> 16 & 0xFF] ^ table3[r1 >>> 24] ^ roundKeys[round + 2]);
                    t3 = (table0[r3 & 0xFF] ^ table1[r0 >> 8 & 0xFF] ^ table2[r1 >> 16 & 0xFF] ^ table3[r2 >>> 24] ^ roundKeys[round + 3]);
                    int last = round + 4;
                    // The final round uses the plain S-box with no column mixing and adds keys 40
                    // to 43; its output becomes the state for the next eight characters.
                    s0 = ((sbox[t0 & 0xFF] & 0xFF) ^ (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0]);
                    s1 = ((sbox[t1 & 0xFF] & 0xFF) ^ (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1]);
                    s2 = ((sbox[t2 & 0xFF] & 0xFF) ^ (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2]);
                    s3 = ((sbox[t3 & 0xFF] & 0xFF) ^ (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3]);
                }
                // The position within the block selects the half-word, high half first: character
                // 5 uses the low 16 bits of s2, and character 14 uses the high half of s3 from the
                // second block.
                switch (i % 8) {
                    case 0: {
                        // The compound XOR narrows back to char on its own, so only the selected
                        // 16 bits are applied.
                        charArray[i] ^= (char)(s0 >> 16);
                        break;
                    }
                    case 1: {
                        charArray[i] ^= (char)s0;
                        break;
                    }
                    case 2: {
                        charArray[i] ^= (char)(s1 >> 16);
                        break;
                    }
                    case 3: {
                        charArray[i] ^= (char)s1;
                        break;
                    }
                    case 4: {
                        charArray[i] ^= (char)(s2 >> 16);
                        break;
                    }
                    case 5: {
                        charArray[i] ^= (char)s2;
                        break;
                    }
                    case 6: {
                        charArray[i] ^= (char)(s3 >> 16);
                        break;
                    }
                    case 7: {
                        charArray[i] ^= (char)s3;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        // The characters were changed in place, so the result is exactly as long as the input.
        return new String(charArray);
    }

    // Joins the decryptString(...) calls of SVCPrefix and SpsInfo to this decoder.
    static final String decryptString(Object s) { return decrypt(s); }
}
