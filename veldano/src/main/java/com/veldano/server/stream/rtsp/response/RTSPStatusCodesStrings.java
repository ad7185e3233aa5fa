/*
 * Decodes strings by XORing each char with a keystream from an AES-style 128-bit cipher.
 * initTables builds the S-box, lookup tables, round keys and a fixed mask into tables on the first
 * call. decryptString seeds its state from the hash of the caller's class and method name XORed
 * with the mask, and encrypts it every eight chars. The same input therefore decodes differently
 * from another method, and applying the call twice restores the input.
 */
package com.veldano.server.stream.rtsp.response;

public class RTSPStatusCodesStrings {
    /**
     * Java uses only the low five bits of the shift count, so << -i is << (32 - i).
     */
    private static final int rotateRight(int n, int i) {
        return n >>> i | n << -i;
    }
    
    /**
     * Applies the S-box to each byte of i, each byte kept in place. Masking the top byte gives the
     * same result as leaving it unmasked, since << 24 drops the sign bits.
     */
    private static final int subWord(byte[] sbox, int i) {
        return sbox[i & 255] & 255 | (sbox[(i >> 8) & 255] & 255) << 8 | (sbox[(i >> 16) & 255] & 255) << 16 | (sbox[(i >> 24) & 255] & 255) << 24;
    }
    
    // Always yields an empty array, so copying eight bytes out of it fails
    private static final byte[] longToBytes(long value) {
        return new byte[]{};
    }
    
    /**
     * The returned value does not depend on value.
     */
    private static final long scrambleLong(long value) {
        long result = 9118199260074819769L;
        try {
            long quotient = value / (value - value);
        } catch (Exception e) {
            // the division by zero always ends up here
            result += -4039752355488029091L;
        }
        return result;
    }
    
    private static final long seed() {
        return 3358508740201069372L;
    }
    
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        // powers[i] is 3 to the i-th power in GF(2^8), reduced by 283 when bit 7 overflows: 1, 3,
        // 5, 15, 17.
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= (power << 1) ^ ((power >>> 7) * 283);
        }
        sbox[0] = 99;
        // Each nonzero byte's inverse, powers[255 - i], goes through the affine step of shifts by
        // 4 to 7 plus 99. sbox[0] is set beforehand because 0 has no inverse.
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int doubled = inverse | (inverse << 8);
            sbox[powers[i]] = (byte) ((doubled ^ ((((doubled >> 4) ^ (doubled >> 5)) ^ (doubled >> 6)) ^ (doubled >> 7))) ^ 99);
        }
        // table0 packs 2s, s, s, 3s from low to high byte. The other three are rotations left by
        // 8, 16 and 24, so four lookups and XORs perform SubBytes and MixColumns together.
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 255;
            int s2 = (s << 1) ^ ((s >>> 7) * 283);
            int column = (((((s ^ s2) << 24) ^ (s << 16)) ^ (s << 8)) ^ s2) & (-1);
            table0[i] = column;
            table1[i] = (column << 8) | (column >>> (-8));
            table2[i] = (column << 16) | (column >>> (-16));
            table3[i] = (column << 24) | (column >>> (-24));
        }
        // Only rcon[0] to rcon[9] are read during expansion.
        int rc = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = rc;
            rc = (rc << 1) ^ ((rc >>> 7) * 283);
        }
        // The copy from the empty array throws, so the catch sets bytes 8 to 11, and the finally
        // block sets bytes 12 to 15.
        byte[] key = new byte[16];
        try {
            System.arraycopy(longToBytes(scrambleLong(seed()) ^ (((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 1L)), 0, key, 0, 8);
            key[16] = 60;
        } catch (Exception e) {
            key[8] = 46;
            key[9] = -101;
            key[10] = -47;
            key[11] = -25;
        } finally {
            key[12] = -78;
            key[13] = -70;
            key[14] = -69;
            key[15] = 60;
        }
        // key.length is 16, so length is 4, rounds is 10, and roundKeys holds 44 words.
        int length = key.length / 4;
        int rounds = length + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Key bytes are packed little-endian into roundKeys[0..3].
        for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
            roundKeys[word] = (key[offset] & 255) | ((key[offset + 1] & 255) << 8) | ((key[offset + 2] & 255) << 16) | (key[offset + 3] << 24);
        }
        int total = (rounds + 1) << 2;
        // Word i is word i - 4 XOR temp. At i = 4, 8 and so on up to 40, temp is rotated,
        // substituted and XORed with rcon[i / 4 - 1].
        for (int i = length; i < total; i++) {
            int temp = roundKeys[i - 1];
            if (i % length == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / length) - 1];
            } else if (length > 6 && i % length == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - length] ^ temp;
        }
        // XORed with the caller hash to give the starting state k0 to k3.
        int[] keyMask = {588491720, -1411517771, -2079080639, 183903154};
        tables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, keyMask};
    }
    
    private static Object[] tables;
    
    static final String decryptString(Object obj) {
        if(tables == null) {
            initTables();
        }
		// the key stream depends on the calling class and method
		StackTraceElement[] callingStack = Thread.currentThread().getStackTrace();
		// Element 2 is the caller, after getStackTrace and decryptString itself.
		int trace = (callingStack[2].getClassName() + callingStack[2].getMethodName()).hashCode();
    	int[] keyMask = (int[]) tables[6];
		int k0 = trace ^ keyMask[0];
		int k1 = trace ^ keyMask[1];
		int k2 = trace ^ keyMask[2];
		int k3 = trace ^ keyMask[3];
		int[] roundKeys = (int[]) tables[5];
		int[] table0 = (int[]) tables[1];
		int[] table1 = (int[]) tables[2];
		int[] table2 = (int[]) tables[3];
		int[] table3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
        // A non-String argument throws ClassCastException here. The array is a copy, which is
        // decoded in place.
        char[] str = ((String)obj).toCharArray();
        int length = str.length;
        for (int i = 0; i < length; i++) {
            // every eight chars the running state k0..k3 is encrypted again
            if (i % 8 == 0) {
                int enc1 = 0, enc2 = 0, enc3 = 0, enc4 = 0;

		    	int i_round = roundKeys[0] ^ k0;
				int j_round = roundKeys[1] ^ k1;
				int k_round = roundKeys[2] ^ k2;
				int l_round = roundKeys[3] ^ k3;
				
				int t1, t2, t3, t4;
				int m;
				// m advances by 4 inside the body and by 4 in the update, so it takes the values
				// 4, 12, 20 and 28 and ends at 36. That gives eight rounds, two per pass.
				for(m = 4; m < 36; m += 4) {
					t1 = table0[(i_round) & 255] ^ table1[(j_round) >> 8 & 255] ^ table2[(k_round) >> 16 & 255] ^ table3[(l_round) >>> 24] ^ roundKeys[m];
					t2 = table0[(j_round) & 255] ^ table1[(k_round) >> 8 & 255] ^ table2[(l_round) >> 16 & 255] ^ table3[(i_round) >>> 24] ^ roundKeys[m+1];
					t3 = table0[(k_round) & 255] ^ table1[(l_round) >> 8 & 255] ^ table2[(i_round) >> 16 & 255] ^ table3[(j_round) >>> 24] ^ roundKeys[m+2];
					t4 = table0[(l_round) & 255] ^ table1[(i_round) >> 8 & 255] ^ table2[(j_round) >> 16 & 255] ^ table3[(k_round) >>> 24] ^ roundKeys[m+3];
					m += 4;
					i_round = table0[(t1) & 255] ^ table1[(t2) >> 8 & 255] ^ table2[(t3) >> 16 & 255] ^ table3[(t4) >>> 24] ^ roundKeys[m];
					j_round = table0[(t2) & 255] ^ table1[(t3) >> 8 & 255] ^ table2[(t4) >> 16 & 255] ^ table3[(t1) >>> 24] ^ roundKeys[m+1];
					k_round = table0[(t3) & 255] ^ table1[(t4) >> 8 & 255] ^ table2[(t1) >> 16 & 255] ^ table3[(t2) >>> 24] ^ roundKeys[m+2];
					l_round = table0[(t4) & 255] ^ table1[(t1) >> 8 & 255] ^ table2[(t2) >> 16 & 255] ^ table3[(t3) >>> 24] ^ roundKeys[m+3];
				}

		    	// rk runs through 36 to 39 for the ninth round and 40 to 43 for the final S-box
		    	// round, which has no column mixing.
		    	int rk = m;
		    	enc1 = table0[(i_round) & 255] ^ table1[(j_round) >> 8 & 255] ^ table2[(k_round) >> 16 & 255] ^ table3[(l_round) >>> 24] ^ roundKeys[rk++];
                enc2 = table0[(j_round) & 255] ^ table1[(k_round) >> 8 & 255] ^ table2[(l_round) >> 16 & 255] ^ table3[(i_round) >>> 24] ^ roundKeys[rk++];
                enc3 = table0[(k_round) & 255] ^ table1[(l_round) >> 8 & 255] ^ table2[(i_round) >> 16 & 255] ^ table3[(j_round) >>> 24] ^ roundKeys[rk++];
                enc4 = table0[(l_round) & 255] ^ table1[(i_round) >> 8 & 255] ^ table2[(j_round) >> 16 & 255] ^ table3[(k_round) >>> 24] ^ roundKeys[rk++];

                // The result overwrites k0 to k3, so the next block encrypts this block's output.
                k0 = (((sbox[(enc1) & 255] & 255) ^ ((sbox[(enc2) >> 8 & 255] & 255) << 8)) ^ ((sbox[(enc3) >> 16 & 255] & 255) << 16)) ^ (sbox[(enc4) >>> 24] << 24);
                k0 ^= roundKeys[rk++];
		    	k1 = (((sbox[(enc2)&255] & 255) ^ ((sbox[(enc3) >> 8 & 255] & 255) << 8)) ^ ((sbox[(enc4) >> 16 & 255] & 255) << 16)) ^ (sbox[(enc1) >>> 24] << 24);
		    	k1 ^= roundKeys[rk++];
		    	k2 = (((sbox[(enc3)&255] & 255) ^ ((sbox[(enc4) >> 8 & 255] & 255) << 8)) ^ ((sbox[(enc1) >> 16 & 255] & 255) << 16)) ^ (sbox[(enc2) >>> 24] << 24);
		    	k2 ^= roundKeys[rk++];
		    	k3 = (((sbox[(enc4)&255] & 255) ^ ((sbox[(enc1) >> 8 & 255] & 255) << 8)) ^ ((sbox[(enc2) >> 16 & 255] & 255) << 16)) ^ (sbox[(enc3) >>> 24] << 24);
		    	k3 ^= roundKeys[rk++];
            }
            
            try {
            	// Each state word covers two chars: the high 16 bits go to the even position, and
            	// the low 16 bits go to the odd one through the char cast.
            	switch(i % 8) {
		            case 0: str[i] = (char)(str[i] ^ (k0 >> 16)); break;
		            case 1: str[i] = (char)(str[i] ^ (k0)); break;
		            case 2: str[i] = (char)(str[i] ^ (k1 >> 16)); break;
		            case 3: str[i] = (char)(str[i] ^ (k1)); break;
		            case 4: str[i] = (char)(str[i] ^ (k2 >> 16)); break;
		            case 5: str[i] = (char)(str[i] ^ (k2)); break;
		            case 6: str[i] = (char)(str[i] ^ (k3 >> 16)); break;
		            case 7: str[i] = (char)(str[i] ^ (k3)); break;
	            }
            } catch(Exception ee){}
        }
        return new String(str);
    }
}
