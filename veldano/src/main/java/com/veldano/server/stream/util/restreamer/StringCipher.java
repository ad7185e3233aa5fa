/*
 * Builds an S-box, four round tables and an AES-128 expanded key on first use, then XORs a
 * string's characters with a keystream from them. The first keystream input is the hash of the
 * calling class and method name XORed with a fixed four-word mask. Each later block is the
 * encryption of the one before, so the result depends on which method calls decode. Calling decode
 * twice from the same caller gives back the original characters, since XOR undoes itself.
 */
package com.veldano.server.stream.util.restreamer;

/*
Decodes strings by XOR with an AES-128 keystream. The tables and the expanded key are built once,
and the keystream is seeded from the calling class and method name.
*/
public class StringCipher {
	
	//S-box, T-tables, expanded key and seed mask
	private static Object[] tables;
	
	/**
	 * Java masks shift counts to five bits, so shifting left by -distance equals shifting by 32 -
	 * distance; rotateRight(0x11223344, 8) gives 0x44112233.
	 */
	private static final int rotateRight(int value, int distance){
		return (value >>> distance) | (value << -distance);
	}

    /**
     * Replaces each byte of word with its S-box entry in the same position; with sbox[0] = 99,
     * word 0x00000001 becomes 0x63636300 | sbox[1], and the top byte needs no mask because the
     * shift by 24 drops its sign bits.
     */
    private static final int subWord(byte[] sbox, int word){
        int fallback = sbox[10] << 16;
        try{
            return sbox[word & 0xFF] & 0xFF |
                       (sbox[word >>   8 & 0xFF] & 0xFF) << 8 |
                       (sbox[word >>  16 & 0xFF] & 0xFF) << 16 |
                       sbox[word >>  24 & 0xFF] << 24;
        }catch(Throwable throwable){
        }

        try{
            return(sbox[word & 127] >> 8);
        }catch(Throwable throwable){
            return fallback;
        }
    }

	// Yields no bytes, so copying the first key half always fails and the fallback key bytes are used
	private static final byte[] longToBytes(long l) {
		return new byte[]{};
	}

	private static final long mixLong(long input){
		long factor = -1678361396038597365L;
		try{
			long quotient = input/(input-input);
		}catch(Exception e){
			// input - input is zero, so this path is always taken
			factor += -4973427633971090762L;
		}
		return factor;
	}
	
	private static final long seedConstant(){
		return 7080592477335487066l;
	}

	/**
	 * Fills the tables in dependency order (powers of 3, S-box, round tables, round constants,
	 * key, expanded key, mask) and publishes them together at the end.
	 */
	private static final void initTables(){
		final int[] powers = new int[256];
		final byte[] sbox = new byte[256];
		
		final int[] t0 = new int[256];
		final int[] t1 = new int[256];
		final int[] t2 = new int[256];
		final int[] t3 = new int[256];
		
		final int[] rcon = new int[30];
		
		long startTime = 0x7FFFFFFFFFFFFFFFl;
		
		//Powers of 3 in GF(2^8)
		int counter = 1;
		// counter ^ (counter doubled) is counter times 3 in GF(2^8), with 0x11B XORed in only when
		// bit 7 was set, e.g. 0x80 doubles to 0x100 ^ 0x11B = 0x1B; powers[255 - x] is then the
		// inverse of powers[x].
		for (int x = 0; x < 0x100; x++){
			powers[x] = counter;
			counter = counter^((counter<<1)^((counter>>>7)*0x11B));
		}
		// Zero has no inverse, so its entry is the affine constant alone.
		sbox[0] = 99;
		
		try {
			for (int x = 0; x < 0xFF; x++){
				int inverse = powers[0xFF-x];
				// Copying the inverse into bits 8-15 turns the shifts by 4 to 7 into byte
				// rotations, and the byte cast keeps only the low eight bits.
				int doubled = inverse | (inverse << 8);
				sbox[powers[x]] = (byte)(doubled ^ (doubled >> 4) ^ (doubled >> 5) ^ (doubled >> 6) ^ (doubled >> 7) ^ 0x63);
			}
			for (int x = 0; x < 0x100; x++){
				int s = sbox[x] & 0xFF;
				int s2 = (s << 1) ^ ((s >>> 7) * 0x11B);
				// The word holds the column 2s, s, s, 3s from low byte to high, and t1 to t3 are
				// it rotated left by 8, 16 and 24 bits, one table per state byte in each round.
				int word = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
				t0[x] = word;
				t1[x] = (word << 8) | (word >>> 24);
				t2[x] = (word << 16) | (word >>> 16);
				t3[x] = (word << 24) | (word >>> 8);
			}
			counter = 1;
			// Successive doublings: 1, 2, 4, up to 0x80, then 0x1B; the key expansion reads only
			// the first ten.
			for (int x = 0; x < 30; x++){
				rcon[x] = counter;
				counter = (counter << 1) ^ ((counter >>> 7) * 0x11B);
			}
		}catch(Exception e){
		}
		
		long seedNumber = mixLong(seedConstant()) ^ (startTime - System.currentTimeMillis() >> 63 & 1L);
		
		//Fill the key
		byte[] private_key = new byte[16];
		try{
			System.arraycopy(longToBytes(seedNumber), 0, private_key, 0, 8);
			private_key[16] = 90;
		}catch(Exception e){
			private_key[8] = 98;
			private_key[9] = 67;
			private_key[10]= 81;
			private_key[11]= 87;
		}finally{
			private_key[12]= -14;
			private_key[13]= -30;
			private_key[14]= -126;
			private_key[15]= 90;
		}
		
		//Key expansion
		int wordLength = 4;
		int rounds = wordLength + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		try{
			for (int i = 0, word = 0; i < 16; i += 4, word++){
				// Packs key bytes little-endian, so byte i lands in word i/4 at bit 8*(i%4).
				roundKeys[word] = private_key[i] & 255 | (private_key[i+1] & 255) << 8 | (private_key[i+2] & 255) << 16 | private_key[i+3] << 24;
			}
			// The bound parses as (rounds + 1) << 2, which is 44; the index expressions reduce to
			// y - 1 here and to y and y - 4 in the store below.
			for (int y = wordLength; y < rounds+1<<2; y++){
				int temp = roundKeys[(y-1>>2)*4+(y-1&3)];
				if (y%wordLength == 0){
					// Every fourth word gets the rotation, S-box and round constant; with
					// little-endian words, rotating right by 8 moves byte 0 to the top as the
					// standard byte rotation does.
					temp = subWord(sbox, rotateRight(temp, 8))^rcon[y/wordLength-1];
				}else if (wordLength > 6 && y%wordLength == 4){
					temp = subWord(sbox, temp);
				}
				roundKeys[(y>>2)*4+(y&3)] = roundKeys[(y-wordLength>>2)*4+(y-wordLength&3)]^temp;
			}
		}catch(Exception e){
		}
		
		int[] the_ese_mask = new int[4];
		the_ese_mask[0] = 1584343964;
		the_ese_mask[1] = 226369476;
		the_ese_mask[2] = -774424108;
		the_ese_mask[3] = -1019517244;
		
		// decode reads these by index 0 to 6, so the order must stay as it is.
		tables = new Object[] {
			sbox, /* s */
			t0, /* t0 */
			t1, /* t1 */
			t2, /* t2 */
			t3, /* t3 */
			roundKeys, /* expanded key */
			the_ese_mask  /* seed mask */
		};
	}
	
	/**
	 * The argument must be a String; any other type throws ClassCastException, because the cast
	 * happens outside the try.
	 */
	final static String decode(Object array){
		if(tables == null){
			initTables();
		}
		// Frame 0 is getStackTrace and frame 1 is decode, so frame 2 is the direct caller; calls
		// through ConnectorShell.StringCipher all seed from that wrapper's own class and decode
		// method.
		StackTraceElement[] thel = Thread.currentThread().getStackTrace();
		String classMethodName = thel[2].getClassName() + thel[2].getMethodName();
		// Class and method names are joined with no separator, and the String hash is XORed into
		// all four block words.
		int initBytes = classMethodName.hashCode();
		int[] the_ese_mask = ((int[])tables[6]);
		int gamma1 = (initBytes^the_ese_mask[0]);
		int gamma2 = (initBytes^the_ese_mask[1]);
		int gamma3 = (initBytes^the_ese_mask[2]);
		int gamma4 = (initBytes^the_ese_mask[3]);
		int[] roundKeys = ((int[])tables[5]);
        
		int[] t0 = ((int[])tables[1]);
		int[] t1 = ((int[])tables[2]);
		int[] t2 = ((int[])tables[3]);
		int[] t3 = ((int[])tables[4]);
		byte[] sbox = ((byte[])tables[0]);
		
		int state1;
		int state2;
		int state3;
		int state4;
		int beta1;
		int beta2;
		int beta3;
		int beta4;
		
		char[] wipple = ((String)array).toCharArray();
		try{
	        for (int i = 0,sl = wipple.length; i < sl; i++)
            {
                // Each 128-bit block gives eight 16-bit chars, so a new block is encrypted from
                // the previous one at every eighth char; a 20-char string uses three blocks, the
                // last for chars 16-19 only.
                if ((i % 8) == 0)
                {
                    //Encrypt the current block to get the next 8 keystream chars
                    state1 = gamma1 ^ roundKeys[0];
                    state2 = gamma2 ^ roundKeys[1];
                    state3 = gamma3 ^ roundKeys[2];
                    state4 = gamma4 ^ roundKeys[3];
                    
                    int r;
                    // Each pass does two rounds through beta and back to state; r takes 4, 12, 20
                    // and 28, covering rounds 1 to 8, and leaves the loop at 36.
                    for (r = 4; r < 9*4; r+=8){
                        beta1 = t0[state1 & 0xFF] ^
                            t1[(state2 >>  8) & 0xFF] ^
                            t2[(state3 >> 16) & 0xFF] ^
                            t3[state4 >>> 24] ^
                            roundKeys[r];
                        beta2 = t0[state2 & 0xFF] ^
                            t1[(state3 >>  8) & 0xFF] ^
                            t2[(state4 >> 16) & 0xFF] ^
                            t3[state1 >>> 24] ^
                            roundKeys[r+1];
                        beta3 = t0[state3 & 0xFF] ^
                            t1[(state4 >>  8) & 0xFF] ^
                            t2[(state1 >> 16) & 0xFF] ^
                            t3[state2 >>> 24] ^
                            roundKeys[r+2];
                        beta4 = t0[state4 & 0xFF] ^
                            t1[(state1 >>  8) & 0xFF] ^
                            t2[(state2 >> 16) & 0xFF] ^
                            t3[state3 >>> 24] ^
                            roundKeys[r+3];
                        state1 = t0[beta1 & 0xFF] ^
                             t1[(beta2 >>  8) & 0xFF] ^
                             t2[(beta3 >> 16) & 0xFF] ^
                             t3[beta4 >>> 24] ^
                             roundKeys[r+4];
                        state2 = t0[beta2 & 0xFF] ^
                             t1[(beta3 >>  8) & 0xFF] ^
                             t2[(beta4 >> 16) & 0xFF] ^
                             t3[beta1 >>> 24] ^
                             roundKeys[r+5];
                        state3 = t0[beta3 & 0xFF] ^
                             t1[(beta4 >>  8) & 0xFF] ^
                             t2[(beta1 >> 16) & 0xFF] ^
                             t3[beta2 >>> 24] ^
                             roundKeys[r+6];
                        state4 = t0[beta4 & 0xFF] ^
                             t1[(beta1 >>  8) & 0xFF] ^
                             t2[(beta2 >> 16) & 0xFF] ^
                             t3[beta3 >>> 24] ^
                             roundKeys[r+7];
                    }
                    
                    // Round 9 uses words 36 to 39, after which r moves to 40.
                    beta1 = t0[state1 & 0xFF] ^
                        t1[(state2 >>  8) & 0xFF] ^
                        t2[(state3 >> 16) & 0xFF] ^
                        t3[state4 >>> 24] ^
                        roundKeys[r];
                    beta2 = t0[state2 & 0xFF] ^
                        t1[(state3 >>  8) & 0xFF] ^
                        t2[(state4 >> 16) & 0xFF] ^
                        t3[state1 >>> 24] ^
                        roundKeys[r+1];
                    beta3 = t0[state3 & 0xFF] ^
                        t1[(state4 >>  8) & 0xFF] ^
                        t2[(state1 >> 16) & 0xFF] ^
                        t3[state2 >>> 24] ^
                        roundKeys[r+2];
                    beta4 = t0[state4 & 0xFF] ^
                        t1[(state1 >>  8) & 0xFF] ^
                        t2[(state2 >> 16) & 0xFF] ^
                        t3[state3 >>> 24] ^
                        roundKeys[r+3];
                    r += 4;

		            /* the final round's table is a simple function of SBox */

                    {
                        // The last round has no column mix, so it reads the S-box directly and
                        // adds words 40 to 43; the result is both the keystream and the next
                        // block's input.
                        gamma1 = (sbox[beta1 & 0xFF] & 255)      |
                                 (sbox[(beta2 >>  8) & 0xFF] & 255) << 8 |
                                 (sbox[(beta3 >> 16) & 0xFF] & 255) << 16 |
                                 (sbox[beta4 >>> 24]) << 24 ;
                        gamma1 ^= roundKeys[r];
                        gamma2 = (sbox[beta2 & 0xFF] & 255)      |
	                             (sbox[(beta3 >>  8) & 0xFF] & 255) << 8 |
	                             (sbox[(beta4 >> 16) & 0xFF] & 255) << 16 |
	                             (sbox[beta1 >>> 24]) << 24 ;
                        gamma2 ^= roundKeys[r+1];
                        gamma3 = (sbox[beta3 & 0xFF] & 255)      |
	                             (sbox[(beta4 >>  8) & 0xFF] & 255) << 8 |
	                             (sbox[(beta1 >> 16) & 0xFF] & 255) << 16 |
	                             (sbox[beta2 >>> 24]) << 24 ;
                        gamma3 ^= roundKeys[r+2];
                        gamma4 = (sbox[beta4 & 0xFF] & 255)      |
	                             (sbox[(beta1 >>  8) & 0xFF] & 255) << 8 |
	                             (sbox[(beta2 >> 16) & 0xFF] & 255) << 16 |
	                             (sbox[beta3 >>> 24]) << 24 ;
                        gamma4 ^= roundKeys[r+3];
                    }
                }
		    	// i % 8 picks the high or low 16 bits of one block word; with gamma1 = 0x12345678,
		    	// char 0 is XORed with 0x1234 and char 1 with 0x5678.
		    	switch ((i % 8))
	            {
	            case 0x0:
	            	wipple[i] ^= (char)(gamma1 >> 16); break;
	            case 0x1:
	                wipple[i] ^= (char)gamma1; break;
	            case 0x2:
	                wipple[i] ^= (char)(gamma2 >> 16); break;
	            case 0x3:
	                wipple[i] ^= (char)gamma2; break;
	            case 0x4:
	                wipple[i] ^= (char)(gamma3 >> 16); break;
	            case 0x5:
	                wipple[i] ^= (char)gamma3; break;
	            case 0x6:
	                wipple[i] ^= (char)(gamma4 >> 16); break;
	            case 0x7:
	                wipple[i] ^= (char)gamma4; break;
	            } 
		    }
		}catch(Exception e){
			//Return what has been decoded so far
		}
		return new String(wipple);
	}

}
