/*
 * Transforms a string by XOR with a keystream produced by an AES-style block cipher. initTables
 * computes the S-box, four round lookup tables, the round constants and an expanded 128-bit key,
 * storing them in the static tables array; decrypt builds them on its first call. The keystream is
 * seeded from the hash of the calling class and method names mixed with four fixed words, so the
 * same input gives different output from different call sites. Because the transform is an XOR,
 * applying it twice from the same call site restores the input.
 */
package com.veldano.server.html5.websockets.session.apps;

/**
 * Local cipher tool for decrypting private strings.
 * 
 */
public class StringCipher {

    // symmetric encryption tables
    private static Object[] tables;

    /**
     * Java masks int shift distances to five bits, so v << -s is v << (32 - s) for s from 1 to 31.
     * For s = 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int v, int s) {
        return ((v >>> s) | (v << -s));
    }

    /**
     * Replaces each byte of the word with its S-box entry, low byte to high; the top entry is not
     * masked, but shifting it left by 24 discards its sign-extended bits.
     */
    private static final int subWord(byte[] sbox, int in) {
        try {
            return ((sbox[in & 0xFF] & 0xFF) | (sbox[(in >> 8) & 0xFF] & 0xFF) << 8
                    | (sbox[(in >> 16) & 0xFF] & 0xFF) << 16 | sbox[(in >> 24) & 0xFF] << 24);
        } catch (Throwable t) {
            return sbox[in & 0x7F] >> 8;
        }
    }

    /** returns an empty byte array */
    private static final byte[] toBytes(long l) {
        byte[] bytes = new byte[0];
        return bytes;
    }

    private static final long guardedDivide(long l) {
        try {
            // l - l is zero for every l, so the division throws ArithmeticException and the catch
            // returns the sum of the two constants, which wraps around in long arithmetic.
            return 9153486688854501683L + l / (l - l);
        } catch (Exception e) {
            return 9153486688854501683L + 6503053125252090741L;
        }
    }

    static private long seedValue() {
        return 6530692856544074532L;
    }

    /** setup decryption tables */
    private static final void initTables() {
        // alog holds successive powers of 3 in GF(2^8), reduced by the polynomial 0x11b: alog[0] =
        // 1, alog[1] = 3, alog[2] = 5. The S-box loop uses it to find multiplicative inverses.
        final int[] alog = new int[256];
        final byte[] sbox = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] rcon = new int[30];
        int i, x;
        long ts = Long.MAX_VALUE;
        // compute alog table
        for (i = 0, x = 1; i < 256; i++) {
            alog[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        // compute sbox
        sbox[0x00] = (byte) 0x63;
        for (i = 0; i < 255; i++) {
            // alog[255 - i] is the inverse of alog[i] because 3 has order 255. Copying the byte
            // into bits 8 to 15 makes the shifts by 4 to 7 act as rotations once the cast keeps
            // the low eight bits, which is the affine step of the AES S-box. Zero has no inverse,
            // so it is set to 0x63 separately.
            x = alog[255 - i];
            x |= x << 8;
            sbox[alog[i]] = (byte) ((x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
        }
        // compute lookup tables
        for (i = 0; i < 256; i++) {
            x = sbox[i] & 0xFF;
            // x_ is x doubled in GF(2^8). te packs 3x, x, x and 2x from the high byte down, and
            // te1 to te3 are its left rotations by 8, 16 and 24 bits, since >>> -8 shifts by 24.
            int x_ = x << 1 ^ (x >>> 7) * 0x11b;
            int te = ((x ^ x_) << 24) ^ (x << 16) ^ (x << 8) ^ x_;
            te0[i] = te;
            te1[i] = te << 8 | te >>> -8;
            te2[i] = te << 16 | te >>> -16;
            te3[i] = te << 24 | te >>> -24;
        }
        // compute round constants
        for (i = 0, x = 1; i < 30; i++) {
            // rcon[i] is 2 to the power i in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b. Only the
            // first ten entries are read for a four-word key.
            rcon[i] = x;
            x = x << 1 ^ (x >>> 7) * 0x11b;
        }
        // the seed bytes are empty, so the copy fails and the fixed key bytes are used
        byte[] key = new byte[16];
        // The finally block fills bytes 12 to 15 whether or not the copy throws, and the catch
        // fills bytes 8 to 11; bytes 0 to 7 keep their default of zero.
        try {
            System.arraycopy(toBytes(guardedDivide(seedValue()) ^ (ts - System.currentTimeMillis() >> 63 & 1L)), 0, key, 0, 8);
            key[16] = (byte) 0x24;
        } catch (Exception e) {
            key[8] = (byte) 0x5a;
            key[9] = (byte) 0xA1;
            key[10] = (byte) 0xAE;
            key[11] = (byte) 0x8D;
        } finally {
            key[12] = (byte) 0x4b;
            key[13] = (byte) 0x7D;
            key[14] = (byte) 0x9B;
            key[15] = (byte) 0x24;
        }
        // init key block
        int ROUNDS;
        int KC = 4;
        int ROUNDS2 = 10;
        int ROUNDS3 = 12;
        int ROUNDS4 = 14;
        // With KC = 4 key words the branch picks 10 rounds, which gives a 44-word expanded key:
        // (10 + 1) * 4.
        if (KC > 6) {
            ROUNDS = ROUNDS4;
        } else if (KC > 4) {
            ROUNDS = ROUNDS3;
        } else {
            ROUNDS = ROUNDS2;
        }
        // rounds / expanded keysize
        int[] workingKey = new int[(ROUNDS + 1) * 4];
        int temp;
        int ptr = 0;
        int t = 0;
        // Each group of four key bytes is packed little-endian into one word, so the 16-byte key
        // fills words 0 to 3; the index (ptr >> 2) * 4 + (ptr & 3) reduces to ptr.
        while (t < key.length) {
            workingKey[(ptr >> 2) * 4 + (ptr & 3)] = key[t] & 0xff | ((key[t + 1] & 0xff) << 8)
                    | ((key[t + 2] & 0xff) << 16) | (key[t + 3] << 24);
            t += 4;
            ptr++;
        }
        // expand the user-supplied key material to n times the required length
        int v = (ROUNDS + 1) * 4;
        // Every fourth word is the previous word rotated, substituted and XORed with a round
        // constant, then XORed with the word four places back; every other word is only XORed with
        // the word four places back.
        for (t = KC; t < v; t++) {
            temp = workingKey[((t - 1) >> 2) * 4 + ((t - 1) & 3)];
            if (t % KC == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[t / KC - 1];
            } else if (KC > 6 && t % KC == 4) {
                temp = subWord(sbox, temp);
            }
            workingKey[(t >> 2) * 4 + (t & 3)] = workingKey[((t - KC) >> 2) * 4 + ((t - KC) & 3)] ^ temp;
        }
        // tables
        int[] scrambler = new int[] { 153121437, -1464284062, -1648593558, -989193270 };
        tables = new Object[] { sbox, te0, te1, te2, te3, workingKey, scrambler };
    }

    static final String decrypt(Object id) {
        if (tables == null) {
            initTables();
        }
        // get the stack trace element of the calling method
        StackTraceElement stel = Thread.currentThread().getStackTrace()[2];
        // get class name, concat with method
        String cname = stel.getClassName();
        String mname = stel.getMethodName();
        // Class and method names are joined with no separator before hashing.
        int n = (cname + mname).hashCode();
        // pull sbox
        byte[] S = (byte[]) tables[0];
        // pull key block
        int[] sk = (int[]) tables[5];
        // accumulate
        int a1 = n ^ ((int[]) tables[6])[0];
        int a2 = n ^ ((int[]) tables[6])[1];
        int a3 = n ^ ((int[]) tables[6])[2];
        int a4 = n ^ ((int[]) tables[6])[3];
        // table
        int[] T1 = (int[]) tables[1];
        int[] T2 = (int[]) tables[2];
        int[] T3 = (int[]) tables[3];
        int[] T4 = (int[]) tables[4];
        // The argument must be a String or the cast throws ClassCastException; the result has the
        // same length as the input.
        char[] chars = ((String) id).toCharArray();
        int length = chars.length;
        // round = 5 makes the inner loop run four times at two rounds each, followed by one full
        // round and the final S-box round, ten rounds in all, with k ending at 44, the length of
        // the expanded key.
        int round = 5;
        int r;
        int k = 0;
        int x1, x2, x3, x4, r0, r1, r2, r3;
        for (int i = 0; i < length; i++) {
            // Each new block encrypts the previous block's output, so the keystream runs in
            // output-feedback style; the four words of a block cover 8 chars, two per word.
            if (i % 8 == 0) {
                // generate the next keystream block
                r = round;
                k = 4;
                r0 = a1 ^ sk[0];
                r1 = a2 ^ sk[1];
                r2 = a3 ^ sk[2];
                r3 = a4 ^ sk[3];
                for (; r > 1; r--) {
                    x1 = T1[r0 & 0xff] ^ T2[(r1 >> 8) & 0xff] ^ T3[(r2 >> 16) & 0xff] ^ T4[r3 >>> 24] ^ sk[k++];
                    x2 = T1[r1 & 0xff] ^ T2[(r2 >> 8) & 0xff] ^ T3[(r3 >> 16) & 0xff] ^ T4[r0 >>> 24] ^ sk[k++];
                    x3 = T1[r2 & 0xff] ^ T2[(r3 >> 8) & 0xff] ^ T3[(r0 >> 16) & 0xff] ^ T4[r1 >>> 24] ^ sk[k++];
                    x4 = T1[r3 & 0xff] ^ T2[(r0 >> 8) & 0xff] ^ T3[(r1 >> 16) & 0xff] ^ T4[r2 >>> 24] ^ sk[k++];
                    r0 = T1[x1 & 0xff] ^ T2[(x2 >> 8) & 0xff] ^ T3[(x3 >> 16) & 0xff] ^ T4[x4 >>> 24] ^ sk[k++];
                    r1 = T1[x2 & 0xff] ^ T2[(x3 >> 8) & 0xff] ^ T3[(x4 >> 16) & 0xff] ^ T4[x1 >>> 24] ^ sk[k++];
                    r2 = T1[x3 & 0xff] ^ T2[(x4 >> 8) & 0xff] ^ T3[(x1 >> 16) & 0xff] ^ T4[x2 >>> 24] ^ sk[k++];
                    r3 = T1[x4 & 0xff] ^ T2[(x1 >> 8) & 0xff] ^ T3[(x2 >> 16) & 0xff] ^ T4[x3 >>> 24] ^ sk[k++];
                }
                x1 = T1[r0 & 0xff] ^ T2[(r1 >> 8) & 0xff] ^ T3[(r2 >> 16) & 0xff] ^ T4[r3 >>> 24] ^ sk[k++];
                x2 = T1[r1 & 0xff] ^ T2[(r2 >> 8) & 0xff] ^ T3[(r3 >> 16) & 0xff] ^ T4[r0 >>> 24] ^ sk[k++];
                x3 = T1[r2 & 0xff] ^ T2[(r3 >> 8) & 0xff] ^ T3[(r0 >> 16) & 0xff] ^ T4[r1 >>> 24] ^ sk[k++];
                x4 = T1[r3 & 0xff] ^ T2[(r0 >> 8) & 0xff] ^ T3[(r1 >> 16) & 0xff] ^ T4[r2 >>> 24] ^ sk[k++];
                a1 = (S[x1 & 0xff] & 0xff) ^ ((S[(x2 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((S[(x3 >> 16) & 0xff] & 0xff) << 16) ^ (S[x4 >>> 24] << 24) ^ sk[k++];
                a2 = (S[x2 & 0xff] & 0xff) ^ ((S[(x3 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((S[(x4 >> 16) & 0xff] & 0xff) << 16) ^ (S[x1 >>> 24] << 24) ^ sk[k++];
                a3 = (S[x3 & 0xff] & 0xff) ^ ((S[(x4 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((S[(x1 >> 16) & 0xff] & 0xff) << 16) ^ (S[x2 >>> 24] << 24) ^ sk[k++];
                a4 = (S[x4 & 0xff] & 0xff) ^ ((S[(x1 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((S[(x2 >> 16) & 0xff] & 0xff) << 16) ^ (S[x3 >>> 24] << 24) ^ sk[k++];
            }
            // Even positions take the high 16 bits of a word and odd positions the low 16 bits,
            // because the compound ^= narrows the int to char. For i = 9, i % 8 is 1, so chars[9]
            // is XORed with the low half of a1 from the second block.
            switch (i % 8) {
                case 0:
                    chars[i] ^= (a1 >> 16);
                    break;
                case 1:
                    chars[i] ^= a1;
                    break;
                case 2:
                    chars[i] ^= (a2 >> 16);
                    break;
                case 3:
                    chars[i] ^= a2;
                    break;
                case 4:
                    chars[i] ^= (a3 >> 16);
                    break;
                case 5:
                    chars[i] ^= a3;
                    break;
                case 6:
                    chars[i] ^= (a4 >> 16);
                    break;
                case 7:
                    chars[i] ^= a4;
                    break;
            }
        }
        return new String(chars);
    }

}
