/*
 * Builds Rijndael-style lookup tables and a 44-word round-key schedule once, then uses them in
 * decrypt to make a keystream that is XORed over a string's characters. initTables fills the
 * shared static tables array the first time decrypt runs, and decrypt reads the entries back by
 * position. The keystream is seeded from a hash of the calling frame's class and method name, so
 * the same input transforms differently depending on which method makes the call. Because the
 * transform is an XOR, applying it twice with the same seed restores the input.
 */
package com.veldano.server.stream.sdp;

public class SDPStringDecryptor {

    /**
     * Null until the first decrypt call runs initTables.
     */
    private static Object[] tables;

    /** Right rotation */
    private static final int rotateRight(int xin, int bits) {
        // Rotates right by bits. For example, with bits = 8, 0x11223344 becomes 0x44112233.
        return (xin << (32 - bits)) | (xin >>> bits);
    }

    /**
     * Substitutes each of the four bytes of inp through sbox and reassembles the word. Every index
     * is masked to 0–255, so with the 256-entry table from initTables the first try block returns.
     * The top byte is not masked, but << 24 pushes its sign-extension bits out of the int.
     */
    private static final int subWord(byte[] sbox, int inp) {
        int fallback = sbox[10] << 16;
        try {
            int val = 0;
            val |= ((sbox[(inp >> 0) & 0xFF] & 0xFF) << 0);
            val |= ((sbox[(inp >> 8) & 0xFF] & 0xFF) << 8);
            val |= ((sbox[(inp >> 16) & 0xFF] & 0xFF) << 16);
            val |= ((sbox[(inp >> 24) & 0xFF]) << 24);
            return val;
        } catch (Throwable e1) {

        }
        try {
            return sbox[inp & 0x7F] >> 8;
        } catch (Throwable e2) {

        }
        return fallback;
    }

    private static final byte[] longToBytes(long inp) {
        // Returns an empty array whatever the input.
        return new byte[]{};
    }

    private static final long hashLong(long inp) {
        long result = 5557788126550566721L;
        try {
            // Since inp - inp is always zero, the long division throws ArithmeticException. The
            // catch branch therefore runs for every input, and the result is the sum of the two
            // constants.
            long input = inp / (inp - inp);
        } catch (Exception e1) {
            result += -5153903082484153449L;
        }
        return result;
    }

    private static final long keyConstant() {
        return 27914167584052203L;
    }

    private static final void initTables() {
        int[] pow = null;
        int[] rcon = null;
        byte[] sbox = null;
        int[] ftab0, ftab1, ftab2, ftab3;
        int nk = 4;
        int bc = 256;
        pow = new int[bc];
        rcon = new int[30];
        ftab0 = new int[bc];
        ftab1 = new int[bc];
        ftab2 = new int[bc];
        ftab3 = new int[bc];
        sbox = new byte[bc];
        int i, x, x2, y;
        x = 1;
        // pow[i] holds 3^i in GF(2^8) under the polynomial 0x11b. x ^= (x << 1) ^ reduction
        // multiplies x by 3, giving 1, 3, 5, 15, 17 and so on.
        for (i = 0; i < bc; i++) {
            pow[i] = x;

            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }
        sbox[0] = 0x63;
        // pow[255 - x] is the multiplicative inverse of pow[x]. Doubling y into 16 bits makes the
        // right shifts act as rotations, which gives the affine step with constant 0x63. The value
        // 0 has no inverse, so sbox[0] is set separately above.
        for (x = 0; x < (bc - 1); x++) {
            y = pow[(bc - 1) - x];
            y |= y << 8;
            y = y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63;
            sbox[pow[x]] = (byte) y;
        }
        for (x = 0; x < bc; x++) {
            // Each ftab0 entry packs 3·s, s, s and 2·s from the high byte to the low byte, where
            // x2 is s doubled with reduction. ftab1 to ftab3 hold the same word rotated left by 8,
            // 16 and 24 bits, because a shift by -8 is taken mod 32 as 24.
            int w = sbox[x] & 0xFF;
            x2 = (w << 1) ^ ((w >>> 7) * 0x11b);
            y = (x2 ^ w) << 24;
            y |= w << 16;
            y |= w << 8;
            y |= x2;
            y &= 0xffffffff;
            ftab0[x] = y;
            ftab1[x] = (y << 8) | (y >>> -8);
            ftab2[x] = (y << 16) | (y >>> -16);
            ftab3[x] = (y << 24) | (y >>> -24);
        }
        // rcon holds successive doublings with the same reduction: 1, 2, 4 and so on up to 0x80,
        // then 0x1b. The schedule below reads only rcon[0..9].
        for (x = 0, y = 1; x < 30; x++) {
            rcon[x] = y;
            y = (y << 1) ^ (((y >>> 7) & 1) * 0x11b);
        }
        byte[] keyBytes = new byte[16];
        try {
            try {
                // The copy from the empty array from longToBytes throws, so the catch branch sets
                // bytes 8–11. The finally block then sets bytes 12–15 whatever happened.
                System.arraycopy(longToBytes(hashLong(keyConstant()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1), 0, keyBytes, 0, 8);
                keyBytes[16] = 0;
            } catch (Exception e1) {
                // placeholder key bytes
                keyBytes[8] = 0;
                keyBytes[9] = 0;
                keyBytes[10] = 0;
                keyBytes[11] = 0;
            }
        } finally {
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        /*  Calculate the round keys */
        bc = 6 + nk;
        // With nk = 4 key words, bc is 10 rounds. The schedule therefore needs (10 + 1) << 2 = 44
        // words, since + binds tighter than <<.
        int[] key = new int[bc + 1 << 2];
        try {
            int i2 = 0;
            for (int i1 = 0; i1 < 16; i1 += 4) {
                // Packs each group of four key bytes little-endian into one word. The index (i2 >>
                // 2) * 4 + (i2 & 3) equals i2, so the words land in key[0..3].
                key[(i2 >> 2) * 4 + (i2 & 3)] = ((keyBytes[i1 + 0] & 0xFF) << 0) | ((keyBytes[i1 + 1] & 0xFF) << 8) | ((keyBytes[i1 + 2] & 0xFF) << 16) | (keyBytes[i1 + 3] << 24);
                i2++;
            }
            bc = bc + 1 << 2;
            // Expands words 4 to 43. Every fourth word takes the rotated, substituted previous
            // word XOR rcon[x / 4 - 1]; each word is then XORed with the word four back. The nk >
            // 6 branch never runs, because nk is 4.
            for (x = nk; x < bc; x++) {
                int w = key[((x - 1) >> 2) * 4 + ((x - 1) & 3)];
                if (x % nk == 0) {
                    w = (subWord(sbox, rotateRight(w, 8)) ^ rcon[x / nk - 1]);
                } else if (nk > 6 && x % nk == 4) {
                    w = subWord(sbox, w);
                }
                key[(x >> 2) * 4 + (x & 3)] = key[((x - nk) >> 2) * 4 + ((x - nk) & 3)] ^ w;
            }
        } catch (Exception e1) {

        }

        // placeholder block seed
        int[] param = new int[]{0, 0, 0, 0};
        // The order here fixes the indices decrypt reads: 0 is sbox, 1–4 are ftab0–ftab3, 5 is key
        // and 6 is param.
        tables = new Object[]{sbox, ftab0, ftab1, ftab2, ftab3, key, param};
    }

    /**
     * src must be a String, since it is cast without a check.
     */
    static final String decrypt(Object src) {
        if (tables == null) {
            SDPStringDecryptor.initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The seed is the hash of the class name plus the method name in stack[2], which is taken
        // as the frame that called decrypt. Moving a call into another method therefore changes
        // the keystream.
        int tag = (stack[2].getClassName() + stack[2].getMethodName()).hashCode();
        int[] param = (int[]) tables[6];
        int tag0 = tag ^ param[0];
        int tag1 = tag ^ param[1];
        int tag2 = tag ^ param[2];
        int tag3 = tag ^ param[3];
        int[] key = (int[]) tables[5];
        int[] ftab0 = (int[]) tables[1];
        int[] ftab1 = (int[]) tables[2];
        int[] ftab2 = (int[]) tables[3];
        int[] ftab3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];

        char[] query = ((String) src).toCharArray();
        try {
            int charCount = query.length;
            for (int i = 0; i < charCount; i++) {
                if (i % 8 == 0) {
                    // every 8 chars the block is encrypted again to give fresh keystream
                    int te1 = tag0 ^ key[0];
                    int te2 = tag1 ^ key[1];
                    int te3 = tag2 ^ key[2];
                    int te4 = tag3 ^ key[3];
                    int temp4;
                    for (temp4 = 4; temp4 < 36; temp4 += 8) {
                        int te0 = ftab0[te1 & 0xFF] ^ ftab1[(te2 >> 8) & 0xFF] ^ ftab2[(te3 >> 16) & 0xFF] ^ ftab3[te4 >>> 24] ^ key[temp4];
                        int te5 = ftab0[te2 & 0xFF] ^ ftab1[(te3 >> 8) & 0xFF] ^ ftab2[(te4 >> 16) & 0xFF] ^ ftab3[te1 >>> 24] ^ key[temp4 + 1];
                        int te6 = ftab0[te3 & 0xFF] ^ ftab1[(te4 >> 8) & 0xFF] ^ ftab2[(te1 >> 16) & 0xFF] ^ ftab3[te2 >>> 24] ^ key[temp4 + 2];
                        int te7 = ftab0[te4 & 0xFF] ^ ftab1[(te1 >> 8) & 0xFF] ^ ftab2[(te2 >> 16) & 0xFF] ^ ftab3[te3 >>> 24] ^ key[temp4 + 3];
                        te1 = ftab0[te0 & 0xFF] ^ ftab1[(te5 >> 8) & 0xFF] ^ ftab2[(te6 >> 16) & 0xFF] ^ ftab3[te7 >>> 24] ^ key[temp4 + 4];
                        te2 = ftab0[te5 & 0xFF] ^ ftab1[(te6 >> 8) & 0xFF] ^ ftab2[(te7 >> 16) & 0xFF] ^ ftab3[te0 >>> 24] ^ key[temp4 + 5];
                        te3 = ftab0[te6 & 0xFF] ^ ftab1[(te7 >> 8) & 0xFF] ^ ftab2[(te0 >> 16) & 0xFF] ^ ftab3[te5 >>> 24] ^ key[temp4 + 6];
                        te4 = ftab0[te7 & 0xFF] ^ ftab1[(te0 >> 8) & 0xFF] ^ ftab2[(te5 >> 16) & 0xFF] ^ ftab3[te6 >>> 24] ^ key[temp4 + 7];
                    }

                    // After the loop temp4 is 36, so this ninth round uses key[36..39]. temp4 then
                    // becomes 40, and the last round, which uses sBox in place of the mixing
                    // tables, takes key[40..43]. Its output replaces tag0 to tag3, so the next
                    // block encrypts this block's output.
                    int te0 = ftab0[te1 & 0xFF] ^ ftab1[(te2 >> 8) & 0xFF] ^ ftab2[(te3 >> 16) & 0xFF] ^ ftab3[te4 >>> 24] ^ key[temp4];
                    int te5 = ftab0[te2 & 0xFF] ^ ftab1[(te3 >> 8) & 0xFF] ^ ftab2[(te4 >> 16) & 0xFF] ^ ftab3[te1 >>> 24] ^ key[temp4 + 1];
                    int te6 = ftab0[te3 & 0xFF] ^ ftab1[(te4 >> 8) & 0xFF] ^ ftab2[(te1 >> 16) & 0xFF] ^ ftab3[te2 >>> 24] ^ key[temp4 + 2];
                    int te7 = ftab0[te4 & 0xFF] ^ ftab1[(te1 >> 8) & 0xFF] ^ ftab2[(te2 >> 16) & 0xFF] ^ ftab3[te3 >>> 24] ^ key[temp4 + 3];
                    temp4 += 4;
                    tag0 = (sBox[te0 & 0xFF] & 0xFF) ^ ((sBox[(te5 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(te6 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[te7 >>> 24] << 24) ^ key[temp4 + 0];
                    tag1 = (sBox[te5 & 0xFF] & 0xFF) ^ ((sBox[(te6 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(te7 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[te0 >>> 24] << 24) ^ key[temp4 + 1];
                    tag2 = (sBox[te6 & 0xFF] & 0xFF) ^ ((sBox[(te7 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(te0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[te5 >>> 24] << 24) ^ key[temp4 + 2];
                    tag3 = (sBox[te7 & 0xFF] & 0xFF) ^ ((sBox[(te0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(te5 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[te6 >>> 24] << 24) ^ key[temp4 + 3];
                }
                try {
                    // Each 32-bit word supplies two chars, high 16 bits first. For example, i = 10
                    // gives i % 8 = 2, which takes tag1 >> 16 from the second block.
                    switch (i % 8) {
                        case 0:
                            query[i] ^= (char) (tag0 >> 16);
                            break;
                        case 1:
                            query[i] ^= (char) tag0;
                            break;
                        case 2:
                            query[i] ^= (char) (tag1 >> 16);
                            break;
                        case 3:
                            query[i] ^= (char) tag1;
                            break;
                        case 4:
                            query[i] ^= (char) (tag2 >> 16);
                            break;
                        case 5:
                            query[i] ^= (char) tag2;
                            break;
                        case 6:
                            query[i] ^= (char) (tag3 >> 16);
                            break;
                        case 7:
                            query[i] ^= (char) tag3;
                            break;
                    }
                } catch (Exception e2) {

                }
            }
        } catch (Exception e1) {

        }

        return new String(query);
    }
}
