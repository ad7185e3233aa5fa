/*
 * Turns a string into another of the same length by XORing each char with a keystream. The
 * keystream comes from a 128-bit state, seeded from a hash of the calling class and method, which
 * is run through table-driven AES-style rounds once every eight chars; each 32-bit state word then
 * yields two 16-bit keystream values. initTables builds the tables (S-box, four T-tables, expanded
 * round keys, initial state) on the first decrypt call and caches them in the static tables array,
 * which decrypt only reads afterwards. Because XOR is its own inverse, the same routine maps a
 * string both ways for a given caller.
 */
package com.veldano.license;

public class LicenseManager$IAuditable {
    static final String decrypt(Object key) {
        // The check-then-build has no lock, so concurrent first calls may each build and assign a
        // table set; every build yields the same content, so the last assignment wins.
        if (tables == null) {
            initTables();
        }
        
        // key derived from the calling class and method
        StackTraceElement elem = Thread.currentThread().getStackTrace()[2];
        // Index 0 is getStackTrace and index 1 is decrypt itself, so index 2 is the immediate
        // caller (a static initializer reports its method as <clinit>). Moving a decrypt call into
        // another method or class changes keyHash and therefore the whole keystream, so the
        // literal passed there would no longer map to the same text.
        int keyHash = (elem.getClassName() + elem.getMethodName()).hashCode();
        
        byte[] sbox = (byte[]) tables[0];
        
        // Each of the four stored initial state words is XORed with the caller hash, so the caller
        // affects every word of the first block input.
        int K0 = ((int[]) tables[6])[0] ^ keyHash;
        int K1 = ((int[]) tables[6])[1] ^ keyHash;
        int K2 = ((int[]) tables[6])[2] ^ keyHash;
        int K3 = ((int[]) tables[6])[3] ^ keyHash;
        
        // Index order in tables: 0 S-box, 1 to 4 T-tables, 5 round keys, 6 initial state;
        // initTables must store them in exactly this order.
        int[] R_KEY = (int[]) tables[5];
        int[] T0 = (int[]) tables[1];
        int[] T1 = (int[]) tables[2];
        int[] T2 = (int[]) tables[3];
        int[] T3 = (int[]) tables[4];
        
        final int MASK = 0x000000FF;

        // A non-String key throws ClassCastException and null throws NullPointerException;
        // toCharArray returns a new array, so the caller's String is untouched.
        char[] chars = ((String) key).toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            // every 8 chars the state is encrypted again to give the next keystream block
            if ((i % 0x08) == 0) {
                // Each block encrypts the current K0..K3, which hold the previous block's output,
                // so successive blocks chain in output-feedback fashion.
                int round = 0x00000000;
                int T5 = 0x00000000;
                int T6 = 0x00000000;
                int T7 = 0x00000000;
                int T8 = 0x00000000;
                int T9 = K0 ^ R_KEY[round | 0x00000000];
                int T10 = K1 ^ R_KEY[round | 0x00000001];
                int T11 = K2 ^ R_KEY[round | 0x00000002];
                int T12 = K3 ^ R_KEY[round | 0x00000003];
                // Each pass does two rounds and adds 4 to round twice, so round takes the values
                // 4, 12, 20 and 28 at the top and reaches 36 on exit; round keys 4 to 35 give
                // eight full rounds. The code after the loop adds a ninth full round with keys 36
                // to 39 and a final S-box-only round with keys 40 to 43, the last of the 44 words
                // in Ke.
                for (round = round + 0x00000004; round < 0x00000024; round = round + 0x00000004) {
                    // Each output word takes byte 0 of the same-position input word and bytes 1 to
                    // 3 of the next words cyclically, one lookup per table. The unsigned shift by
                    // 24 already yields 0..255, so that term needs no mask.
                    T5 = T0[T9 & MASK]
                    ^ T1[T10 >> 0x08 & MASK]
                    ^ T2[T11 >> 0x10 & MASK]
                    ^ T3[T12 >>> 0x18]
                    ^ R_KEY[round | 0x00000000];
                    
                    T6 = T0[T10 & MASK]
                    ^ T1[T11 >> 0x08 & MASK]
                    ^ T2[T12 >> 0x10 & MASK]
                    ^ T3[T9 >>> 0x18]
                    ^ R_KEY[round | 0x00000001];
                    
                    T7 = T0[T11 & MASK]
                    ^ T1[T12 >> 0x08 & MASK]
                    ^ T2[T9 >> 0x10 & MASK]
                    ^ T3[T10 >>> 0x18]
                    ^ R_KEY[round | 0x00000002];
                    
                    T8 = T0[T12 & MASK]
                    ^ T1[T9 >> 0x08 & MASK]
                    ^ T2[T10 >> 0x10 & MASK]
                    ^ T3[T11 >>> 0x18]
                    ^ R_KEY[round | 0x00000003];
                    
                    round = round + 0x00000004;
                    
                    T9 = T0[T5 & MASK]
                    ^ T1[T6 >> 0x08 & MASK]
                    ^ T2[T7 >> 0x10 & MASK]
                    ^ T3[T8 >>> 0x18]
                    ^ R_KEY[round | 0x00000000];
                    
                    T10 = T0[T6 & MASK]
                    ^ T1[T7 >> 0x08 & MASK]
                    ^ T2[T8 >> 0x10 & MASK]
                    ^ T3[T5 >>> 0x18]
                    ^ R_KEY[round | 0x00000001];
                    
                    T11 = T0[T7 & MASK]
                    ^ T1[T8 >> 0x08 & MASK]
                    ^ T2[T5 >> 0x10 & MASK]
                    ^ T3[T6 >>> 0x18]
                    ^ R_KEY[round | 0x00000002];
                    
                    T12 = T0[T8 & MASK]
                    ^ T1[T5 >> 0x08 & MASK]
                    ^ T2[T6 >> 0x10 & MASK]
                    ^ T3[T7 >>> 0x18]
                    ^ R_KEY[round | 0x00000003];
                }

                T5 = T0[T9 & MASK]
                ^ T1[T10 >> 0x08 & MASK]
                ^ T2[T11 >> 0x10 & MASK]
                ^ T3[T12 >>> 0x18]
                ^ R_KEY[round | 0x00000000];
        
                T6 = T0[T10 & MASK]
                ^ T1[T11 >> 0x08 & MASK]
                ^ T2[T12 >> 0x10 & MASK]
                ^ T3[T9 >>> 0x18]
                ^ R_KEY[round | 0x00000001];
        
                T7 = T0[T11 & MASK]
                ^ T1[T12 >> 0x08 & MASK]
                ^ T2[T9 >> 0x10 & MASK]
                ^ T3[T10 >>> 0x18]
                ^ R_KEY[round | 0x00000002];
        
                T8 = T0[T12 & MASK]
                ^ T1[T9 >> 0x08 & MASK]
                ^ T2[T10 >> 0x10 & MASK]
                ^ T3[T11 >>> 0x18]
                ^ R_KEY[round | 0x00000003];
        
                round = round + 0x00000004;
        
                // The final round uses only the S-box, with no column mixing. The low three bytes
                // are masked to 0..255 because Java bytes are signed; the top byte needs no mask,
                // since shifting left by 24 discards its sign-extension bits.
                K0 = (sbox[T5 & MASK] & MASK)
                ^ (sbox[T6 >> 0x08 & MASK] & MASK) << 0x08 
                ^ (sbox[T7 >> 0x10 & MASK] & MASK) << 0x10 
                ^ sbox[T8 >>> 0x18] << 0x18 
                ^ R_KEY[round | 0x00000000];
        
                K1 = (sbox[T6 & MASK] & MASK)
                ^ (sbox[T7 >> 0x08 & MASK] & MASK) << 0x08 
                ^ (sbox[T8 >> 0x10 & MASK] & MASK) << 0x10 
                ^ sbox[T5 >>> 0x18] << 0x18 
                ^ R_KEY[round | 0x00000001];
        
                K2 = (sbox[T7 & MASK] & MASK)
                ^ (sbox[T8 >> 0x08 & MASK] & MASK) << 0x08 
                ^ (sbox[T5 >> 0x10 & MASK] & MASK) << 0x10 
                ^ sbox[T6 >>> 0x18] << 0x18 
                ^ R_KEY[round | 0x00000002];
        
                K3 = (sbox[T8 & MASK] & MASK)
                ^ (sbox[T5 >> 0x08 & MASK] & MASK) << 0x08 
                ^ (sbox[T6 >> 0x10 & MASK] & MASK) << 0x10 
                ^ sbox[T7 >>> 0x18] << 0x18 
                ^ R_KEY[round | 0x00000003];
            }
            // Each state word supplies two chars. Even positions take its high 16 bits and odd
            // positions its low 16 bits, and the (char) cast drops everything above bit 15.
            // Example: with K0 = 0x12345678, char 0 is XORed with 0x1234 and char 1 with 0x5678.
            switch (i % 0x08) {
                case 0x00: {
                    chars[i] = (char)((chars[i]) ^ (K0 >> 0x10));
                    break; 
                }
                case 0x01: {
                    chars[i] = (char)((chars[i]) ^ (K0)); 
                    break; 
                }
                case 0x02: {
                    chars[i] = (char)((chars[i]) ^ (K1 >> 0x10));
                    break; 
                }
                case 0x03: {
                    chars[i] = (char)((chars[i]) ^ (K1));
                    break; 
                }
                case 0x04: {
                    chars[i] = (char)((chars[i]) ^ (K2 >> 0x10));
                    break; 
                }
                case 0x05: {
                    chars[i] = (char)((chars[i]) ^ (K2));
                    break; 
                }
                case 0x06: {
                    chars[i] = (char)((chars[i]) ^ (K3 >> 0x10));
                    break; 
                }
                case 0x07: {
                    chars[i] = (char)((chars[i]) ^ (K3));
                    break; 
                }
            }
        }
        return (new String(chars));
    }
    
    /**
     * Generates the tables needed for encryption / decryption
     */
    private static final void initTables() {
        // S-box
        int[] powTable = new int[0x100]; 
        // logTable holds the 256-byte substitution box, stored at index 0 of tables.
        byte[] logTable = new byte[0x100]; 
        int[] t0 = new int[0x100]; 
        int[] t1 = new int[0x100]; 
        int[] t2 = new int[0x100]; 
        int[] t3 = new int[0x100]; 
        // Key expansion with keySize 4 and 10 rounds reads only rcon[0] to rcon[9] of the 30
        // entries.
        int[] rcon = new int[0x1E];
        
        // build powTable
        int i=1;
        // Each step multiplies i by 3 in GF(2^8): i is XORed with i shifted left once, and the
        // result is reduced by 0x11B when bit 7 was set, so powTable[j] is 3^j. Example: 1, 3, 5,
        // 15, and powTable[255] is back to 1.
        for (int j = 0; j < 256; j ++) {
            powTable[j] = i;
            i ^= i << 1 ^ (i >>> 7) * 0x11B;
        }
        
        // calc sbox
        logTable[0] = (byte)0x63;
        for (int j = 0; j < 255; j++) {
            // For x = 3^j, 3^(255-j) is its inverse. Copying the byte into bits 8 to 15 lets the
            // right shifts by 4 to 7 act as 8-bit rotations, and the (byte) cast keeps the low 8
            // bits of the affine result.
            i = powTable[255 - j];
            i = i | (i << 8);
            logTable[powTable[j]] = (byte)(i ^ ((i >> 4) ^ (i >> 5) ^ (i >> 6) ^ (i >> 7) ^ 0x63));
        }
        
        //build T boxes
        for (int j = 0; j < 256; j ++) {
            // c2 is 2·c in GF(2^8) and always fits in 8 bits after reduction. c3 packs 2c in byte
            // 0, c in bytes 1 and 2, and 3c in byte 3; t1 to t3 are c3 rotated left by 8, 16 and
            // 24 to match the byte position each table receives in decrypt.
            final int c = logTable[j] & 0xFF;
            final int c2 = (c << 1) ^ ((c >>> 7) * 0x11B);
            final int c3 = ((c ^ c2) << 24) ^ (c << 16) ^ (c << 8) ^ c2;
            final int c4 = ~0;
            t0[j] = c3 & c4;
            t1[j] = (c3 << 8) | (c3 >>> 24);
            t2[j] = (c3 << 16) | (c3 >>> 16);
            t3[j] = (c3 << 24) | (c3 >>> 8);
        }
        
        // generate rcon
        int j = 1;
        // Successive powers of 2 in GF(2^8): 1, 2, 4, ..., 0x80, then 0x1B and 0x36 after
        // reduction by 0x11B.
        for (i = 0; i < 30; i ++) {
            rcon[i] = j;
            j = j << 1 ^ ((j >>> 7) * 0x11B);
        }
        
        // cipher key bytes (placeholders); emptyBytes returns an empty array,
        // so the copy always fails and the catch block fills the key
        byte[] pwd = new byte[16];
        try {
            System.arraycopy(emptyBytes(guardedMix(seedValue()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L),0,pwd,0,8);
            pwd[16] = (byte) 0xD8;
        } catch (Exception e) {
            pwd[8] = (byte) 0x00;
            pwd[9] = (byte) 0x00;
            pwd[10] = (byte) 0x00;
            pwd[11] = (byte) 0x00;
        } finally {
            pwd[12] = (byte) 0x00;
            pwd[13] = (byte) 0x00;
            pwd[14] = (byte) 0x00;
            pwd[15] = (byte) 0x00;
        }
        // keySize counts 32-bit key words (16 bytes of pwd) and sets 10 rounds, so Ke holds 44
        // words: one 4-word round key for the initial whitening and one for each round.
        final int keySize = 4;
        final int rounds = keySize + 6;
        final int[] Ke = new int[(rounds + 1) * 4];
        // expand the key into the round keys
        int temp = 0;
        int word;
        // Packs pwd little-endian, four bytes per word. The top byte is left unmasked because
        // shifting it left by 24 discards its sign extension. With temp running from 0 to 3, the
        // index expression equals temp, so Ke[0..3] are filled.
        for (i = 0 ; i < pwd.length ; i = i + 4){
            word = (pwd[i] & 0x000000FF) | ((pwd[i+1] & 0x000000FF)<<8) | ((pwd[i+2] & 0x000000FF)<<16) | (pwd[i+3]<<24);
            Ke[(temp >> 2) * 4 + temp & 3] = word;
            temp ++;
        }
        
        // For non-negative i, ((i >> 2) * 4 + (i & 3)) equals i, so Ke is addressed linearly. Each
        // new word is the word keySize places back XORed with t. On every fourth word, t is first
        // rotated, substituted and XORed with rcon. The keySize > 6 branch is for longer keys and
        // never runs with keySize 4.
        for (i = keySize; i < ((rounds + 1) << 2); i ++) {
            int t = Ke[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if ((i % keySize) == 0) {
                t = subWord(logTable, rotateRight(t, 8)) ^ rcon[(i / keySize) - 1];
            } else if ((keySize > 6) && ((i % keySize) == 4)) {
                t = subWord(logTable, t);
            }
            Ke[(i >> 2) * 4 + (i & 3)] = Ke[((i - keySize) >> 2) * 4 + ((i - keySize) & 3)] ^ t;
        }        
        // store the tables
        tables = new Object[] {
            logTable, 
            t0, 
            t1, 
            t2, 
            t3,
            Ke,
            // initial state (placeholders)
            new int[] {
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000
            }
        }; 
    }
    
    private static final int rotateRight(int input, int rotate) {
        // (1 >> 24) is 0, and Java masks shift counts to five bits, so << -rotate shifts by 32 -
        // rotate. For rotate 8 this rotates right by 8 bits, e.g. 0x11223344 becomes 0x44112233.
        return input + (1 >> 24) >>> rotate | (input << -rotate);
    }
    
    private static final int subWord(byte[] in, int input) {
        int result = 0x00000000;
        result = 0x00000000 + 0x00000000 
        + (in[10] << 0x10);
        try {
            // Substitutes each of the four bytes through the table in place; every index is masked
            // to 0..255, so lookups into the 256-entry S-box stay in bounds.
            result = 0x00000000 + 0x00000000 
            + (in[(input & 0xFF)] & 0xFF) 
            | (in[(input >> 0x08) & 0xFF] & 0xFF) << 0x08 
            | (in[(input >> 0x10) & 0xFF] & 0xFF) << 0x10 
            | (in[(input >> 0x18) & 0xFF] << 0x18);
        } catch (Throwable T) {
            result = 0x00000000 + 0x00000000 
            + (in[(input & 0x7F)] >> 0x08);
        }
        return result;
    }

    private static final byte[] emptyBytes(long input) {
        return new byte[] {};
    }
    
    /**
     * For every long, input - input is 0, so the division throws ArithmeticException and the
     * result is the sum of the two constants with long wraparound.
     */
    private static final long guardedMix(long input) {
        long result = -8436539683751220091L;
        try {
            // always divides by zero
            long quotient = input / (input - input);
        } catch (Exception e) {
            result = result + -2652064296485795490L;
        }
        return result;
    }
    
    private static final long seedValue() {
        return 2541425463625779160L;
    }
    
    /**
     * Null until the first decrypt call; after that it holds the seven arrays from initTables.
     */
    private static Object[] tables = null;
}
