/*
 * Turns encoded strings into text with a block-cipher key stream. initTables runs once and stores
 * an S-box, four rotated lookup tables, the expanded round key and a four-word mask in the static
 * tables array. decryptString reads these back by position. Each call seeds a 128-bit state from
 * the hash of the calling class and method name, encrypts that state again for every 8 characters,
 * and XORs 16-bit halves of the result into the characters.
 */
package com.veldano.util;

/**
 * Decrypts strings with tables built on first use; the key stream depends on
 * the calling class and method.
 */
public class VidAccessUnitSignalerStrings {

    /**
     * Positions 0 to 6 hold sc, te1 to te4, ek and mk. decryptString casts by these positions, so
     * the order built at the end of initTables must not change.
     */
    private static Object[] tables = null;

    /**
     * Rotates right by n bits. With n = 8, 0x11223344 becomes 0x44112233, which is the rotation
     * the key expansion needs.
     */
    private static final int rotateWord(int word, int n) {
        int unused = 0;
        int original = word;
        int result = n;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = word >>> n | word << -n;
        } else {
            Object o = null;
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
     * Looks up each of the four bytes of word in sc and puts the result back in the same byte
     * position, starting with the low byte.
     */
    private static final int subWord(byte[] sc, int word) {
        int unused = 0;
        int fallback = sc[10] << 16;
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
                        return sc[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryError = t;
                    }
                }
                Throwable finalError = retryError;
                return fallback;
            }
            try {
                state = 3;
                fallback = sc[word & 0xff] & 0xff | (sc[word >> 8 & 0xff] & 0xff) << 8
                        | (sc[word >> 16 & 0xff] & 0xff) << 16 | sc[word >> 24 & 0xff] << 24;
                return fallback;
            } catch (Throwable t) {
                error = t;
            }
        }
    }

    private static final byte[] emptyBytes(long longVal) {
        return new byte[]{};
    }

    /**
     * The first pass always reaches the catch, whose continue leads to the state != 0 branch. That
     * branch adds a second constant to the first, so the result never depends on lngVal.
     */
    private static final long mixLong(long lngVal) {
        int unused = 0;
        long original = lngVal;
        long result = 3995633276475396860L;
        long mixed = result + original >> 24;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -3529505532135744419L;
                } else {
                    Object o = null;
                }
                return result;
            }
            try {
                state++;
                // divides by zero, so the second pass is always taken
                long quotient = lngVal / (lngVal - original);
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            return result;
        }
    }

    private static final long constantLong() {
        return -8611891669282031015L;
    }

    /**
     * Builds every table and the 44-word round key, and assigns tables only at the end.
     */
    private static final void initTables() {
        int i = 0;
        int j = 0;
        int[] te0 = new int[256];
        byte[] sc = new byte[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] te4 = new int[256];
        int[] rcon = new int[30];
        long endTime = Long.MAX_VALUE;
        int xtime = 1;
        // Each te0 entry is the previous one XORed with its doubled value, reduced back to eight
        // bits whenever bit 7 was set.
        for (int m = 0; m < 256; m++) {
            te0[m] = xtime;
            xtime ^= xtime << 1 ^ (xtime >>> 7) * 283;
        }
        // Set by hand because no te0 entry is zero, so the loop below never writes sc[0].
        sc[0] = 99;
        int n = 0;
        Exception tableError = null;
        while (true) {
            if (n != 0) {
                Exception lastError = tableError;
                break;
            }
            try {
                n = 1;
                // sc[te0[z]] is built from the paired entry te0[255 - z]. Doubling that byte into
                // two copies makes the shifts by 4 to 7 act as rotations, and the cast keeps the
                // low eight bits.
                for (int z = 0; z < 255; z++) {
                    int te0rec = te0[255 - z];
                    int xr = te0rec | te0rec << 8;
                    sc[te0[z]] = (byte) (xr ^ (xr >> 4 ^ xr >> 5 ^ xr >> 6 ^ xr >> 7) ^ 0x63);
                }
                // Each word packs the doubled S-box value in bits 0-7, the value itself in bits
                // 8-23, and their XOR in bits 24-31. te2 to te4 hold the same word rotated left by
                // 8, 16 and 24 bits.
                for (int y = 0; y < 256; y++) {
                    int sc2 = sc[y] & 0xff;
                    int doubled = sc2 << 1 ^ (sc2 >>> 7) * 283;
                    int word = ((sc2 ^ doubled) << 24 ^ sc2 << 16 ^ sc2 << 8 ^ doubled) & ~0;
                    te1[y] = word;
                    te2[y] = word << 8 | word >>> -8;
                    te3[y] = word << 16 | word >>> -16;
                    te4[y] = word << 24 | word >>> -24;
                }
                int u = 1;
                // Only rcon[0] to rcon[9] are read: with nk = 4 and c up to 43, c / nk - 1 is at
                // most 9.
                for (int x = 0; x < 30; x++) {
                    rcon[x] = u;
                    u = u << 1 ^ (u >>> 7) * 283;
                }
            } catch (Exception ex) {
                tableError = ex;
                continue;
            }
            break;
        }
        byte[] k = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastError = keyError;
                    Exception copiedError = lastError;
                    k[8] = 0;
                    k[9] = 0;
                    k[10] = 0;
                    k[11] = 0;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(emptyBytes(mixLong(constantLong()) ^ endTime - System.currentTimeMillis() >> 63 & 1L), 0, k, 0, 8);
                    k[16] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            k[12] = 0;
            k[13] = 0;
            k[14] = 0;
            k[15] = 0;
        }
        // Four key words and ten rounds make ek (10 + 1) * 4 = 44 words, exactly what
        // decryptString reads: kk[0..3] before the rounds and kk[4..43] during them.
        int nk = 4;
        int Nr = nk + 6;
        int[] ek = new int[(Nr + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastError = expandError;
                break;
            }
            int kl;
            int ii;
            try {
                expandState++;
                kl = 0;
                ii = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            // Each pass loads one key word with k[ii] as its low byte, then breaks out and starts
            // over with step back at 0. Once ii reaches 16 the load is skipped and control falls
            // through to the expansion, so all four words exist before any word is derived.
            words: while (true) {
                int step = 0;
                Exception stepError = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (ii < 16) {
                                    ek[(kl >> 2) * 4 + kl & 3] = k[ii] & 0xff | (k[ii + 1] & 0xff) << 8
                                            | (k[ii + 2] & 0xff) << 16 | k[ii + 3] << 24;
                                    ii += 4;
                                    kl++;
                                    break;
                                }
                            } catch (Exception ex) {
                                stepError = ex;
                                continue;
                            }
                        } else {
                            Exception lastStepError = stepError;
                        }
                        // expand the key into the round keys
                        int total = Nr + 1 << 2;
                        // Word c is word c - nk XORed with word c - 1. At every multiple of nk,
                        // word c - 1 is first rotated, passed through sc and XORed with rcon; for
                        // example, c = 4 uses rcon[0].
                        for (int c = nk; c < total; c++) {
                            int temp = ek[(c - 1 >> 2) * 4 + (c - 1 & 3)];
                            if (c % nk == 0) {
                                temp = subWord(sc, rotateWord(temp, 8)) ^ rcon[c / nk - 1];
                            } else if (nk > 6 && c % nk == 4) {
                                temp = subWord(sc, temp);
                            }
                            ek[(c >> 2) * 4 + (c & 3)] = ek[(c - nk >> 2) * 4 + (c - nk & 3)] ^ temp;
                        }
                        break words;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expand;
                }
            }
            break;
        }
        int[] mk = new int[4];
        mk[0] = 0;
        mk[1] = 0;
        mk[2] = 0;
        mk[3] = 0;
        tables = new Object[]{sc, te1, te2, te3, te4, ek, mk};
    }

    /**
     * obj must be a String, because the cast and toCharArray run before the try, so null or
     * another type throws. Stack frame 2 is the method that called decryptString, so renaming or
     * moving a caller changes the key stream and the text it yields. When reached through decode,
     * that frame is decode itself.
     */
    static final String decryptString(Object obj) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String clsName = stack[2].getClassName() + stack[2].getMethodName();
        int rounds = clsName.hashCode();
        int[] msk = (int[]) tables[6];
        int s0 = rounds ^ msk[0];
        int s1 = rounds ^ msk[1];
        int s2 = rounds ^ msk[2];
        int s3 = rounds ^ msk[3];
        int[] kk = (int[]) tables[5];
        // These locals hold the te1 to te4 tables from initTables under the names te0 to te3.
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sc = (byte[]) tables[0];
        char[] chars = ((String) obj).toCharArray();
        try {
            int mod = chars.length;
            int mask = 0;
            // When mask is a multiple of 8, the state is encrypted again first, and that output
            // also becomes the input for the next block of 8 characters.
            while (mask < mod) {
                if (mask % 8 == 0) {
                    int c0 = 0;
                    int c1 = 0;
                    int c2 = 0;
                    int c3 = 0;
                    int a = s0 ^ kk[0];
                    int b = s1 ^ kk[1];
                    int c = s2 ^ kk[2];
                    int d = s3 ^ kk[3];
                    int ki = 4;
                    // Each pass runs two rounds. Four passes move ki from 4 to 36, and the round
                    // after the loop uses kk[36..39].
                    while (ki < 36) {
                        c0 = te0[a & 255] ^ te1[b >> 8 & 255] ^
                                te2[c >> 16 & 255] ^ te3[d >>> 24] ^ kk[ki];
                        c1 = te0[b & 255] ^ te1[c >> 8 & 255] ^
                                te2[d >> 16 & 255] ^ te3[a >>> 24] ^ kk[ki + 1];
                        c2 = te0[c & 255] ^ te1[d >> 8 & 255] ^
                                te2[a >> 16 & 255] ^ te3[b >>> 24] ^ kk[ki + 2];
                        c3 = te0[d & 255] ^ te1[a >> 8 & 255] ^
                                te2[b >> 16 & 255] ^ te3[c >>> 24] ^ kk[ki + 3];
                        ki += 4;
                        a = te0[c0 & 255] ^ te1[c1 >> 8 & 255] ^ te2[c2 >> 16 & 255] ^ te3[c3 >>> 24] ^ kk[ki];
                        b = te0[c1 & 255] ^ te1[c2 >> 8 & 255] ^ te2[c3 >> 16 & 255] ^ te3[c0 >>> 24] ^ kk[ki + 1];
                        c = te0[c2 & 255] ^ te1[c3 >> 8 & 255] ^ te2[c0 >> 16 & 255] ^ te3[c1 >>> 24] ^ kk[ki + 2];
                        d = te0[c3 & 255] ^ te1[c0 >> 8 & 255] ^ te2[c1 >> 16 & 255] ^ te3[c2 >>> 24] ^ kk[ki + 3];
                        ki += 4;
                    }
                    c0 = te0[a & 255] ^ te1[b >> 8 & 255] ^ te2[c >> 16 & 255] ^ te3[d >>> 24] ^ kk[ki];
                    c1 = te0[b & 255] ^ te1[c >> 8 & 255] ^ te2[d >> 16 & 255] ^ te3[a >>> 24] ^ kk[ki + 1];
                    c2 = te0[c & 255] ^ te1[d >> 8 & 255] ^ te2[a >> 16 & 255] ^ te3[b >>> 24] ^ kk[ki + 2];
                    c3 = te0[d & 255] ^ te1[a >> 8 & 255] ^ te2[b >> 16 & 255] ^ te3[c >>> 24] ^ kk[ki + 3];
                    ki += 4;
                    // The last round uses only sc and kk[40..43]. The top byte needs no & 255
                    // because the shift by 24 drops its sign-extended bits.
                    s0 = (sc[c0 & 255] & 255)
                            ^ ((sc[c1 >> 8 & 255] & 255) << 8)
                            ^ ((sc[c2 >> 16 & 255] & 255) << 16)
                            ^ (sc[c3 >>> 24] << 24)
                            ^ kk[ki + 0];
                    s1 = (sc[c1 & 255] & 255)
                            ^ ((sc[c2 >> 8 & 255] & 255) << 8)
                            ^ ((sc[c3 >> 16 & 255] & 255) << 16)
                            ^ (sc[c0 >>> 24] << 24)
                            ^ kk[ki + 1];
                    s2 = (sc[c2 & 255] & 255)
                            ^ ((sc[c3 >> 8 & 255] & 255) << 8)
                            ^ ((sc[c0 >> 16 & 255] & 255) << 16)
                            ^ (sc[c1 >>> 24] << 24)
                            ^ kk[ki + 2];
                    s3 = (sc[c3 & 255] & 255)
                            ^ ((sc[c0 >> 8 & 255] & 255) << 8)
                            ^ ((sc[c1 >> 16 & 255] & 255) << 16)
                            ^ (sc[c2 >>> 24] << 24)
                            ^ kk[ki + 3];

                }
                // Even positions take the upper 16 bits of a state word and odd positions the
                // lower 16, cut to a char by the compound XOR. For example, index 10 gives 10 % 8
                // = 2, which is the upper half of s1 from the second block.
                switch (mask % 8) {
                    case 0:
                        chars[mask] ^= s0 >> 16;
                        break;
                    case 1:
                        chars[mask] ^= s0;
                        break;
                    case 2:
                        chars[mask] ^= s1 >> 16;
                        break;
                    case 3:
                        chars[mask] ^= s1;
                        break;
                    case 4:
                        chars[mask] ^= s2 >> 16;
                        break;
                    case 5:
                        chars[mask] ^= s2;
                        break;
                    case 6:
                        chars[mask] ^= s3 >> 16;
                        break;
                    case 7:
                        chars[mask] ^= s3;
                }
                mask += 1;
            }
        }
        catch (Exception ex) {
            // keep the characters decoded so far
        }
        return new String(chars);
    }

    // Joins the decode(...) calls of util/JSONConverter to this decoder.
    static final String decode(Object s) { return decryptString(s); }
}
