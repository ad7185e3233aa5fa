package com.veldano.server.stream.rtsp;

/**
 * Decrypts string constants with an AES based key stream that is derived
 * from the calling class and method.
 */
public class RTSPStrings {
	
	private static Object[] tables;
	
	/**
	 * Rotates an integer right by the given number of bits.
	 * @param value the value to rotate
	 * @param shift number of bits
	 * @return the rotated value
	 */
	private static final int rotateRight(int value, int shift) {
		int mix = value >>> shift;
		mix = mix | value << 32 - shift;
		return mix;
	}
	
	/**
	 * Applies the S-box to each byte of a word.
	 * @param word the S-box
	 * @param key the word to substitute
	 * @return the substituted word
	 */
	private static final int subWord(byte[] word, int key) {
		int xored = word[10] << 16;
		try {
			int bit0 = key;
			int bit1 = (key >> 8) ;
			int bit2 = (key >> 16);
			int bit3 = (key >> 24);
			int off0 = word[bit0 & 255] & 255;
			int off1 = word[bit1 & 255] & 255;
			int off2 = word[bit2 & 255] & 255;
			int off3 = word[bit3 & 255];
			xored = off0 | (off1 << 8) | (off2 << 16) | off3 << 24;
		} catch (Throwable t) {
			try {
				xored = word[key & 0x7f] >> 8;
			} catch (Throwable t2) {
				// keep the fallback value
			}
		}
		return xored;
	}
	
	/**
	 * Returns an empty byte array.
	 * @param seed ignored
	 * @return an empty array
	 */
	private static final byte[] emptyBytes(long seed) {
		return new byte[]{};
	}
	
	/**
	 * Always ends in the division by zero branch and returns a fixed value.
	 * @param master any value
	 * @return the fixed value
	 */
	private static final long mixLong(long master) {
		long a = 1620874069179103537L;
		try {
			a += (master) / (master - master);
		} catch (Exception e) {
			a = (a + -1604310695309760676L);
		}
		return a;
	}
	
	/**
	 * Returns a constant value
	 * @return the constant
	 */
	private static final long constantSeed() {
		return 1043829877168579571L;
	}
	
	/**
	 * Builds the AES tables, the round keys and the block seed.
	 */
	private static final void initTables() {
        long lastRefread = Long.MAX_VALUE;
        
        // Powers of the generator 3 in GF(2^8)
        int[] alog = new int[256];
        byte[] SubBox = new byte[256];
        int[] SubOfShiftRow0 = new int[256];
        int[] SubOfShiftRow1 = new int[256];
        int[] SubOfShiftRow2 = new int[256];
        int[] SubOfShiftRow3 = new int[256];
        int[] roundKeys = null;
        
        // Round constants
        int[] irr = new int[30];
        int attr;
        int key;
        int iRound;
        
        attr = 1;
        for (int c = 0; c < 256; c += 1) {
            alog[c] = attr;
            attr ^= attr << 1 ^ (attr >>> 7) * 0x11B;
        }

        SubBox[0] = 0x63;

        try {
        	
	        // S-box from the multiplicative inverses and the affine transform
	        for (int c = 0; c < 255; c += 1) {
	        	iRound = alog[255 - c];
	            iRound |= iRound << 8;
	            iRound = iRound ^ (iRound >> 4) ^ (iRound >> 5) ^ (iRound >> 6) ^ (iRound >> 7);
	            iRound ^= 0x63;
	            
	            attr = alog[c];
	            SubBox[attr] = (byte) iRound;
	        }

	        // Combined SubBytes and MixColumns tables
	        for (int c = 0; c < 256; c += 1) {
	            key = SubBox[c]&0xff;

	            attr = key << 1 ^ (key >>> 7) * 0x11B;
	            iRound = (key ^ attr) << 24 ^ key << 16 ^ key << 8 ^ attr;
	            iRound &= 0xFFFFFFFF;
	            SubOfShiftRow0[c] = iRound;
	            SubOfShiftRow1[c] = iRound << 8 | iRound >>> -8;
	            SubOfShiftRow2[c] = iRound << 16 | iRound >>> -16;
	            SubOfShiftRow3[c] = iRound << 24 | iRound >>> -24;
	        }

	        iRound = 1;
	        for (int c = 0; c < 30; c += 1) {
	            irr[c] = iRound;
	            iRound = iRound << 1 ^ (iRound >>> 7) * 0x11B;
	        }

        } catch (Exception e){
        	// the tables stay as far as they were filled
        }

        byte[] keyBytes = new byte[16];
        try {
			long seedA = mixLong(constantSeed());
			long sysMillis = System.currentTimeMillis();
			// Sign bit of the difference between the maximum value and the system time
			seedA = seedA ^ ((lastRefread - sysMillis) >> 63 & 1l);
			// The seeded array is empty, so this copy fails
			System.arraycopy(emptyBytes(seedA), 0, keyBytes, 0, 8);
			keyBytes[16] = -13;
        } catch (Exception e) {
	        keyBytes[8] = 0;
	        keyBytes[9] = 0;
	        keyBytes[10] = 0;
	        keyBytes[11] = 0;
        } finally {
	        keyBytes[12] = 0;
	        keyBytes[13] = 0;
	        keyBytes[14] = 0;
	        keyBytes[15] = 0;
        }

        int Nb = 16; // Key length in bytes
        int Nk = Nb/4;
        int Nr = 6 + Nk; // Number of rounds
        
        roundKeys = new int[(Nr+1)*4];

        for (int i = 0, j = 0; j < Nb; i++, j += 4) {

        	// Pack bytes into integers
            roundKeys[((i >> 2)*4) + (i & 3)] = (
            	keyBytes[j] & 0xff |
	            (keyBytes[j + 1] & 0xff) << 8 |
	            (keyBytes[j + 2] & 0xff) << 16 |
	            keyBytes[j + 3] << 24
			);
        }
        
		// Key expansion
        for (iRound = Nk; iRound < ((Nr + 1) << 2); iRound += 1) {            
            attr = roundKeys[((iRound-1)>>2)*4+((iRound-1)&3)];
            
            if (iRound % Nk == 0) {
                attr = subWord(SubBox, rotateRight(attr, 8)) ^ irr[iRound / Nk - 1];
            } else if (Nk > 6 && iRound % Nk == 4) {
                attr = subWord(SubBox, attr);
            }
            
            roundKeys[((iRound>>2)*4)+(iRound&3)] = roundKeys[((iRound-Nk)>>2)*4+((iRound-Nk)&3)] ^ attr;
        }
        
        int[] blockSeed = new int[] { 0, 0, 0, 0 };
        
        Object[] rbag = new Object[] { SubBox, SubOfShiftRow0, SubOfShiftRow1, SubOfShiftRow2, SubOfShiftRow3, roundKeys, blockSeed };
        tables = rbag;
    }

    static final String decrypt(Object value) {
        if (tables == null) {
            initTables();
        }
        // The key stream depends on the calling class and method
        StackTraceElement[] steArr = Thread.currentThread().getStackTrace();
        StackTraceElement ste = steArr[2];
        String cname = ste.getClassName() + ste.getMethodName();
        int ctmp = cname.hashCode();

        int t0 = ctmp;
        int t1 = ctmp;
        int t2 = ctmp;
        int t3 = ctmp;
        int[] keys = (int[]) tables[6];

        t0 = t0 ^ keys[0];
        t1 = t1 ^ keys[1];
        t2 = t2 ^ keys[2];
        t3 = t3 ^ keys[3];
        int[] rkeys = (int[]) tables[5];
        int t0b, t1b, t2b, t3b;
        int[] enc0 = (int[]) tables[1];
        int[] enc1 = (int[]) tables[2];
        int[] enc2 = (int[]) tables[3];
        int[] enc3 = (int[]) tables[4];
        byte[] buf = (byte[]) tables[0];

        char[] origStr = ((String) value).toCharArray();

        try {
	        int len = origStr.length;
	        for (int i = 0; i < len; i++) {
	            if (i % 8 == 0) {
	                // Encrypt the running block for the next 8 characters
	                int w0 = t0 ^ rkeys[0];
	                int w1 = t1 ^ rkeys[1];
	                int w2 = t2 ^ rkeys[2];
	                int w3 = t3 ^ rkeys[3];

	                int round;
	                for (round = 4; round < 36; round += 8) {
	                    t0b = enc0[w0 & 0xff] ^ enc1[(w1 >> 8) & 0xff] ^ enc2[(w2 >> 16) & 0xff] ^ enc3[w3 >>> 24] ^ rkeys[round];
	                    t1b = enc0[w1 & 0xff] ^ enc1[(w2 >> 8) & 0xff] ^ enc2[(w3 >> 16) & 0xff] ^ enc3[w0 >>> 24] ^ rkeys[round + 1];
	                    t2b = enc0[w2 & 0xff] ^ enc1[(w3 >> 8) & 0xff] ^ enc2[(w0 >> 16) & 0xff] ^ enc3[w1 >>> 24] ^ rkeys[round + 2];
	                    t3b = enc0[w3 & 0xff] ^ enc1[(w0 >> 8) & 0xff] ^ enc2[(w1 >> 16) & 0xff] ^ enc3[w2 >>> 24] ^ rkeys[round + 3];
	                    w0 = enc0[t0b & 0xff] ^ enc1[(t1b >> 8) & 0xff] ^ enc2[(t2b >> 16) & 0xff] ^ enc3[t3b >>> 24] ^ rkeys[round + 4];
	                    w1 = enc0[t1b & 0xff] ^ enc1[(t2b >> 8) & 0xff] ^ enc2[(t3b >> 16) & 0xff] ^ enc3[t0b >>> 24] ^ rkeys[round + 5];
	                    w2 = enc0[t2b & 0xff] ^ enc1[(t3b >> 8) & 0xff] ^ enc2[(t0b >> 16) & 0xff] ^ enc3[t1b >>> 24] ^ rkeys[round + 6];
	                    w3 = enc0[t3b & 0xff] ^ enc1[(t0b >> 8) & 0xff] ^ enc2[(t1b >> 16) & 0xff] ^ enc3[t2b >>> 24] ^ rkeys[round + 7];
	                }
	                t0b = enc0[w0 & 0xff] ^ enc1[(w1 >> 8) & 0xff] ^ enc2[(w2 >> 16) & 0xff] ^ enc3[w3 >>> 24] ^ rkeys[round];
	                t1b = enc0[w1 & 0xff] ^ enc1[(w2 >> 8) & 0xff] ^ enc2[(w3 >> 16) & 0xff] ^ enc3[w0 >>> 24] ^ rkeys[round + 1];
	                t2b = enc0[w2 & 0xff] ^ enc1[(w3 >> 8) & 0xff] ^ enc2[(w0 >> 16) & 0xff] ^ enc3[w1 >>> 24] ^ rkeys[round + 2];
	                t3b = enc0[w3 & 0xff] ^ enc1[(w0 >> 8) & 0xff] ^ enc2[(w1 >> 16) & 0xff] ^ enc3[w2 >>> 24] ^ rkeys[round + 3];
	                round += 4;

	                // Final round without MixColumns
	                t0 = buf[t0b & 0xff] & 0xff ^ (buf[(t1b >> 8) & 0xff] & 0xff) << 8
	                        ^ (buf[(t2b >> 16) & 0xff] & 0xff) << 16 ^ buf[t3b >>> 24] << 24 ^ rkeys[round];
	                t1 = buf[t1b & 0xff] & 0xff ^ (buf[(t2b >> 8) & 0xff] & 0xff) << 8
	                        ^ (buf[(t3b >> 16) & 0xff] & 0xff) << 16 ^ buf[t0b >>> 24] << 24 ^ rkeys[round + 1];
	                t2 = buf[t2b & 0xff] & 0xff ^ (buf[(t3b >> 8) & 0xff] & 0xff) << 8
	                        ^ (buf[(t0b >> 16) & 0xff] & 0xff) << 16 ^ buf[t1b >>> 24] << 24 ^ rkeys[round + 2];
	                t3 = buf[t3b & 0xff] & 0xff ^ (buf[(t0b >> 8) & 0xff] & 0xff) << 8
	                        ^ (buf[(t1b >> 16) & 0xff] & 0xff) << 16 ^ buf[t2b >>> 24] << 24 ^ rkeys[round + 3];
	            }

	            switch (i % 8) {
	                case 0:
	                    origStr[i] = (char) (t0 >> (16) ^ origStr[i]);
	                    break;
	                case 1:
	                    origStr[i] = (char) (t0 ^ origStr[i]);
	                    break;
	                case 2:
	                    origStr[i] = (char) (t1 >> (16) ^ origStr[i]);
	                    break;
	                case 3:
	                    origStr[i] = (char) (t1 ^ origStr[i]);
	                    break;
	                case 4:
	                    origStr[i] = (char) (t2 >> (16) ^ origStr[i]);
	                    break;
	                case 5:
	                    origStr[i] = (char) (t2 ^ origStr[i]);
	                    break;
	                case 6:
	                    origStr[i] = (char) (t3 >> (16) ^ origStr[i]);
	                    break;
	                case 7:
	                    origStr[i] = (char) (t3 ^ origStr[i]);
	                    break;
	            }

	        }
        } catch (Exception e) {
        	// return what has been processed so far
        }
        String s = new String(origStr);
        return s;
    }

    static final String c(Object value) { return decrypt(value); }
}
