/*
 * Decodes strings by XORing each char with a keystream from the same AES-style cipher as the
 * header package. initTables builds the S-box, lookup tables, round keys and mask once into
 * tables. decrypt derives its starting state from the calling class and method, and encrypts it
 * every eight chars. The output therefore depends on where decrypt is called from.
 */
package com.veldano.server.stream.rtsp.request;

public class RTSPRequestStrings {

    /**
     * Slots in order: S-box, four lookup tables, 44 round-key words, and a four-word mask. decrypt
     * reads them by these indexes.
     */
    private static Object[] tables;

    /**
     * null != null is false, so the else branch runs and a becomes t rotated right by distance
     * bits. b does not affect the result.
     */
    private static final int getRightRotate(int t, final int distance) {
        int a = 0;int b=(t+distance)>>24;
        if (null!=null)b+=b-t;
        else
        a = t>>>distance | t<<-distance;
        return a;
    }

    /**
     * Returns word with each of its four bytes replaced through box, each byte kept in place. The
     * fallback runs only if the first lookup throws.
     */
    private static final int subWord(final byte[] box, int t) {
        int b = box[10] << 16;
        try {
            b = ((box[t & 0xff] & 0xff) | ((box[t >> 8 & 0xff] & 0xff) << 8) | ((box[t >> 16 & 0xff] & 0xff) << 16)
                    | (box[t >> 24 & 0xff] << 24));
            return b;
        } catch (final Throwable e) {
            try {
                return box[(t)&0x07f] >> 8;
            } catch (final Throwable ignored) {
            }
        }
        return b;
    }

    /**
     * Returns an empty array whatever x is.
     */
    private static final byte[] getNoBytes(long x){
        return new byte[0];
    }

    /**
     * The division by zero sends control to the catch, so the return is always the starting
     * constant plus the fixed increment; ft does not matter.
     */
    private static final long getTrueCond(final long ft){
        long d = 8819850296114581070L;
        long b = (d + ft) >> 24;
        try{
            // always divides by zero
            b = ft / (ft - ft);
        }catch(Exception v){
            d += -3810768806949410997L;
        }
        return d;
    }

    private static final long getFalseCond(){
        long f=-8593223962750005465L;
        return f;
    }

    private static final void initTables() {
        long r = getFalseCond();
        // d is passed only to getNoBytes, which ignores it.
        long d = getTrueCond(r) ^ (((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 1L);

        int y, o, j;

        final int[] s = new int[256];
        final byte[] h = new byte[256];
        final int[] t = new int[256];
        final int[] u = new int[256];
        final int[] v = new int[256];
        final int[] w = new int[256];
        final int[] q = new int[30];

        // s[y] is 3 to the y-th power in GF(2^8), reduced by 0x11b. It starts 1, 3, 5, 15.
        for (y = 0, j = 1; y < 256; ++y) {
            s[y] = j;
            j ^= (j << 1) ^ ((j >>> 7) * 0x11b);
        }
        h[0] = 0x63;
        // The body runs once, since both the try and the catch end in break.
        for (y = 0;;) try {
            for (j = 1; y < 255; ++y) {
                o = s[0xff - y];
                o = o | (o << 8);
                // An S-box entry is the inverse s[255 - y] put through the affine step (shifts by
                // 4 to 7 on the doubled byte, then 0x63). h[0] is set beforehand because 0 has no
                // inverse.
                h[s[y]] = (byte) (o ^ (o >> 4) ^ (o >> 5) ^ (o >> 6) ^ (o >> 7) ^ 0x63);
            }
            // t holds the column 2y, y, y, 3y from low to high byte. u, v and w are t rotated left
            // by 8, 16 and 24 bits, which lets one lookup per byte perform the column mixing.
            for (j = 0; j < 256; ++j) {
                y = (h[j]) & 0xff;
                o = (y << 1) ^ ((y >>> 7) * 0x11b);
                t[j] = ((((y ^ o) << 24) | (y << 16) | (y << 8) | o) & 0xffffffff);
                u[j] = (t[j] << 8) | (t[j] >>> -8);
                v[j] = (t[j] << 16) | (t[j] >>> -16);
                w[j] = (t[j] << 24) | (t[j] >>> -24);
            }
            // Doubling sequence; only q[0] to q[9] are read during expansion.
            for (y = 0, j = 1; y < 30;) {
                q[y] = j;
                y += 1;
                j = (j << 1) ^ ((j >>> 7) * 0x11b);
            }
            break;
        } catch (final Exception e) {
            break;
        }
        // The finally block sets bytes 12 to 15 on every path. Bytes 8 to 11 are set only when the
        // copy or the write before it throws.
        byte[] key = new byte[16];
        try {
            System.arraycopy(getNoBytes(d), 0, key, 0, 8);
            key[16] = 0x27;
        } catch (final Exception e) {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
        } finally {
            key[12] = 0x00;
            key[13] = 0x00;
            key[14] = 0x00;
            key[15] = 0x00;
        }
        int bC = 4;// key.length / 4
        int rC = bC + 6;// key.length / 4 + 6
        int[] k = new int[4 * (rC + 1)];
        for (y = 0;;) try {
            // Packs the 16 key bytes into k[0..3], with key[j] in the low byte of each word.
            for (y = 0, j = 0; j < 16;) {
                k[4 * (y >> 2) + (y & 3)] = (key[j] & 0xff)
                        | ((key[j + 1] & 0xff) << 8) | ((key[j + 2] & 0xff) << 16)
                        | (key[j + 3] << 24);
                j += 4;
                y += 1;
            }

            // j is 44, matching 11 groups of four. Every fourth word gets rotation, S-box
            // substitution and q[y / 4 - 1]; the bC > 6 branch never runs because bC is 4.
            for (y = bC, j = 4 * (bC + 7); y < j; ++y) {
                o = k[4 * ((y - 1) >> 2) + ((y - 1) & 3)];
                if (y % bC == 0)
                    o = subWord(h, getRightRotate(o, 8)) ^ q[(y / bC) - 1];
                else if (bC > 6 && y % bC == 4)
                    o = subWord(h, o);
                k[4 * (y >> 2) + (y & 3)] = k[4 * ((y - bC) >> 2) + ((y - bC) & 3)] ^ o;
            }
            break;
        } catch (final Exception e) {
            break;
        }
        // Stored in slot 6 and XORed with the caller hash to give the starting state.
        final int[] c = new int[] {0x00000000, 0x00000000, 0x00000000,
                0x00000000 };
        tables = new Object[] {h, t, u, v, w, k, c };
    }

    static final String decrypt(final Object obj) {
        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // st[2] is decrypt's caller, because st[0] is getStackTrace and st[1] is decrypt.
        final int hCode = (st[2].getClassName() + st[2].getMethodName()).hashCode();
        int l1, l2, l3;
        // l3, l2, q1 and q0 are the four state words. They carry over from block to block and are
        // not reset.
        final int[] q = (int[]) tables[6];
        l3 = hCode ^ q[0];
        l2 = hCode ^ q[1];
        int q1 = hCode ^ q[2];
        int q0 = hCode ^ q[3];
        final int[] k = (int[]) tables[5];
        final int[] t = (int[]) tables[1];
        final int[] u = (int[]) tables[2];
        final int[] v = (int[]) tables[3];
        final int[] w = (int[]) tables[4];
        final byte[] h = (byte[]) tables[0];
        int x;
        final char[] z = ((String) obj).toCharArray();
        // An exception inside this loop ends decoding, and z is returned as it stands.
        try {
            for (x = 0, l1 = z.length; x < l1; ++x) {
                // Every eighth char whitens the state with k[0..3] and encrypts it again. A 9-char
                // input therefore encrypts twice.
                if (x % 8 == 0) {
                    l3 = l3 ^ k[0];
                    l2 = l2 ^ k[1];
                    q1 = q1 ^ k[2];
                    q0 = q0 ^ k[3];
                    // While y is below 36, one table round runs with k[y..y+3]; y = 4 to 32 gives
                    // eight rounds. At y = 36 the branch runs the ninth round, then the S-box-only
                    // tenth round with k[40..43], and exits.
                    for (int v0 = 0, v1 = 0, v2 = 0, v3 = 0, p = 36, y = 4;;) {
                        if (y >= p) {
                            v0 = t[l3 & 0xff] ^ u[(l2 >> 8) & 0xff] ^ v[(q1 >> 16) & 0xff] ^ w[q0 >>> 24] ^ k[y];
                            v1 = t[l2 & 0xff] ^ u[(q1 >> 8) & 0xff] ^ v[(q0 >> 16) & 0xff] ^ w[l3 >>> 24] ^ k[y + 1];
                            v2 = t[q1 & 0xff] ^ u[(q0 >> 8) & 0xff] ^ v[(l3 >> 16) & 0xff] ^ w[l2 >>> 24] ^ k[y + 2];
                            v3 = t[q0 & 0xff] ^ u[(l3 >> 8) & 0xff] ^ v[(l2 >> 16) & 0xff] ^ w[q1 >>> 24] ^ k[y + 3];
                            y += 4;
                            l3 = ((h[v0 & 0xff] & 0xff) | ((h[(v1 >> 8) & 0xff] & 0xff) << 8)
                                    | ((h[(v2 >> 16) & 0xff] & 0xff) << 16) | (h[v3 >>> 24] << 24))
                                    ^ k[y];
                            l2 = ((h[v1 & 0xff] & 0xff) | ((h[(v2 >> 8) & 0xff] & 0xff) << 8)
                                    | ((h[(v3 >> 16) & 0xff] & 0xff) << 16) | (h[v0 >>> 24] << 24))
                                    ^ k[y + 1];
                            q1 = ((h[v2 & 0xff] & 0xff) | ((h[(v3 >> 8) & 0xff] & 0xff) << 8)
                                    | ((h[(v0 >> 16) & 0xff] & 0xff) << 16) | (h[v1 >>> 24] << 24))
                                    ^ k[y + 2];
                            q0 = ((h[v3 & 0xff] & 0xff) | ((h[(v0 >> 8) & 0xff] & 0xff) << 8)
                                    | ((h[(v1 >> 16) & 0xff] & 0xff) << 16) | (h[v2 >>> 24] << 24))
                                    ^ k[y + 3];
                            break;
                        }
                        v0 = t[l3 & 0xff] ^ u[(l2 >> 8) & 0xff] ^ v[(q1 >> 16) & 0xff] ^ w[(q0) >>> 24] ^ k[y];
                        v1 = t[l2 & 0xff] ^ u[(q1 >> 8) & 0xff] ^ v[(q0 >> 16) & 0xff] ^ w[(l3) >>> 24] ^ k[y + 1];
                        v2 = t[q1 & 0xff] ^ u[(q0 >> 8) & 0xff] ^ v[(l3 >> 16) & 0xff] ^ w[(l2) >>> 24] ^ k[y + 2];
                        v3 = t[q0 & 0xff] ^ u[(l3 >> 8) & 0xff] ^ v[(l2 >> 16) & 0xff] ^ w[(q1) >>> 24] ^ k[y + 3];
                        l3 = v0;
                        l2 = v1;
                        q1 = v2;
                        q0 = v3;
                        y += 4;
                    }
                }
                // An even x takes the high 16 bits of its state word, and the odd x after it takes
                // the low 16 bits through the char cast.
                switch (x % 8) {
                    case 0:
                        z[x] = (char) (z[x] ^ (l3 >> 16));
                        break;
                    case 2:
                        z[x] = (char) (z[x] ^ (l2 >> 16));
                        break;
                    case 4:
                        z[x] = (char) (z[x] ^ (q1 >> 16));
                        break;
                    case 6:
                        z[x] = (char) (z[x] ^ (q0 >> 16));
                        break;
                    case 1:
                        z[x] = (char) (z[x] ^ l3);
                        break;
                    case 3:
                        z[x] = (char) (z[x] ^ l2);
                        break;
                    case 5:
                        z[x] = (char) (z[x] ^ q1);
                        break;
                    case 7:
                        z[x] = (char) (z[x] ^ q0);
                        break;
                }
            }
        } catch (final Exception n) {
        }
        return (new String(z));
    }
}
