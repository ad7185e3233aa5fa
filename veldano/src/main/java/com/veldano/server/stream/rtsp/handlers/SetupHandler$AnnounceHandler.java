/*
 * Turns scrambled string constants back into text for other classes in this package, as
 * SetupHandler's calls show. On first use initTables builds a byte substitution table, four 32-bit
 * lookup tables and a 44-word expanded key, and caches them in tables. decrypt then runs a
 * ten-round block transform over a 128-bit state seeded from the hash of the calling class and
 * method name. It draws a fresh block every eight characters and XORs each character with 16 bits
 * of it, so only XOR touches the text.
 */
package com.veldano.server.stream.rtsp.handlers;

public class SetupHandler$AnnounceHandler
{
  private final static long MUL = 6354393582151824071L;
  private final static long ADD = 6103919760911552122L;

  /**
   * Ten rounds size KW at (10 + 1) * 4 = 44 words and make decrypt's inner loop stop at word 36,
   * leaving words 36 to 43 for the last two rounds.
   */
  private final static int ROUNDS = 10;

  /* SBOX AND RCON TABLES */
  private static final byte[] SBOX = new byte[256];
  private static final int[] RCON = new int[30];

  /* T-BOXES */
  private static final int[] T0 = new int[256];
  private static final int[] T1 = new int[256];
  private static final int[] T2 = new int[256];
  private static final int[] T3 = new int[256];

  /**
   * Filled once by initTables in the order SBOX, T0 to T3, KW, initial state; decrypt reads the
   * entries by position, so that order must stay fixed.
   */
  private static Object[] tables;

  private static int rotateRight(final int x, final int y)
  {
    // Java masks int shift counts to five bits, so x << -y is x << (32 - y) for y from 1 to 31;
    // with y = 8 this is x << 24 | x >>> 8.
    return x << -y | x >>> y;
  }

  private static int subWord(final int a) {
    // The top byte needs no & 0xff because shifting left by 24 pushes the sign-extended bits out
    // of the int.
    return (SBOX[a & 0xff] & 0xff | (SBOX[(a >> 8) & 0xff] & 0xff) << 8 | (SBOX[(a >> 16) & 0xff] & 0xff) << 16 | SBOX[(a >> 24) & 0xff] << 24);
  }

  private static byte[] toByteArray(final long t)
  {
    return new byte[] {};
  }

  private final static long mixLong(final long i)
  {
    long result = ADD;
    try {
      // division by zero, always throws
      long quotient = i / (i - i);
    } catch (Exception e) {
      // Since the catch path runs for every i, the result is ADD + MUL, wrapping on overflow.
      result += MUL;
    }
    return result;
  }

  private final static long getSeed()
  {
    return -694481969286809692L;
  }

  /* TABLES CONTINUED... */
  private static void initTables() {
    final int[] pow = new int[256];
    int x = 1;
    for (int i = 0; i < 256; i++) {
      pow[i] = x;
      // Each step multiplies x by 3 in the byte field reduced by 0x11b, giving 1, 3, 5, 15 and so
      // on; bit 8 appears only when bit 7 was set, and the 0x11b term then clears it, keeping x
      // below 256.
      x = x ^ (x << 1) ^ ((x >>> 7) * 0x11b);
    }
    SBOX[0] = (byte)0x63;
    try { 
    	for (int i = 0; i < 255; i++) {
      		// 3 has order 255 here, so pow[255 - i] is the multiplicative inverse of pow[i]; zero
      		// has no inverse, which is why SBOX[0] is set apart.
      		int y = pow[255-i];
      		// Copying the byte into bits 8 to 15 lets the right shifts below act as rotations of
      		// the low byte; the byte cast keeps only those eight bits.
      		y |= y << 8;
      		y ^= y >> 4 ^ y >> 5 ^ y >> 6 ^ y >> 7;
      		SBOX[pow[i]] = (byte)(y ^ 0x63);
    	} 

    	for (int i = 0; i < 256; ++i) 
		{
      		// x1 is y times 2 and z is y times 3 in the same field, packed from high byte to low
      		// as z, y, y, x1.
      		final int y = SBOX[i] & 0xff, x1 = y << 1 ^ ((y >>> 7) * 0x11b), z = y ^ x1, k = ((z << 24) ^ (y << 16) ^ (y << 8) ^ x1) & 0xffffffff;
      		T0[i] = k;
      		// T1 to T3 are T0 rotated left by 8, 16 and 24 bits, since k >>> -8 shifts right by
      		// 24.
      		T1[i] = (k << 8) | (k >>> -8);
      		T2[i] = (k << 16) | (k >>> -16);
      		T3[i] = (k << 24) | (k >>> -24);
    	}

    	/* Rcon is in little-endian form. */
    	x = 1;
    	for (int i = 0; i < 30; i++) {
      		RCON[i] = x;
      		// Doubling in the field: 0x80 becomes 0x100 ^ 0x11b = 0x1b.
      		x = (x << 1) ^ ((x >>> 7) * 0x11b);
    	}
	} catch (Exception e) {
    }

    final byte[] testB = new byte[16];
    	try {
    		try  
    		{ 
      			System.arraycopy(toByteArray(mixLong(getSeed()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 0x1L), 0, testB, 0, 8);
      			testB[16] = (byte)0xa4;
    		}
    		catch (Exception e)
    		{
    			// key bytes: placeholder values
    			testB[8] = 0;
    			testB[9] = 0;
    			testB[10] = 0;
    			testB[11] = 0;
    		}
    	} finally
    	{
    		testB[12] = 0;
    		testB[13] = 0;
    		testB[14] = 0;
    		testB[15] = 0;
    	}

    final int[] KW = new int[(ROUNDS + 1) << 2];
    try 
    {
    	for (int i = 0, r = 0; i < testB.length; ) {
      		// Four bytes per word, lowest byte first; the top byte needs no mask because << 24
      		// discards its sign bits.
      		KW[r++] = ((int)testB[i++] & 0xff) | ((testB[i++] & 0xff) << 8) | ((testB[i++] & 0xff) << 16) | (testB[i++]<<24); 
    	}

    	for (int i = 4, l = KW.length; i < l; i++) {
      		// The index arithmetic reduces to i - 1, and below to i and i - 4, so each new word is
      		// the word four back XORed with the transformed previous word.
      		int t1 = KW[(((i-1)>>2)*4)+((i-1)%4)];
      		if (i % 4 == 0) {
        		// At each multiple of four, e.g. i = 4, the previous word is rotated so its low
        		// byte moves to the top, substituted byte by byte and XORed with RCON[0].
        		t1 = subWord(rotateRight(t1, 8)) ^ RCON[(i / 4)-1];
      		}
      		else if (4 > 6 && i % 4 == 4) {
        		t1 = subWord(t1);
      		}

      		KW[((i>>2)*4)+(i%4)] = KW[(((i - 4)>>2)*4)+((i - 4)%4)] ^ t1;
    	}
	}
  	catch (Exception e) {
    }

    // initial state words: placeholder values
    final int[] skds = new int[4];
    skds[0] = 0;
    skds[1] = 0;
    skds[2] = 0;
    skds[3] = 0;
    tables = new Object[]
    {
    	SBOX, T0, T1, T2, T3, KW, skds
    };
  }

  static final String decrypt(final Object arg)
  {
    if (tables == null) {
      initTables();
    }

    final byte[] box = (byte[])tables[0];
    final int[] _T0 = (int[])tables[1];
    final int[] _T1 = (int[])tables[2];
    final int[] _T2 = (int[])tables[3];
    final int[] _T3 = (int[])tables[4];
    // The argument must be a String; its char array is changed in place and becomes the result.
    final char[] input = (((String)arg)).toCharArray();                                        
    final int[] kw = (int[])tables[5];

    // the state is seeded from the calling class and method
    final StackTraceElement[] stacks = Thread.currentThread().getStackTrace();                 
    // Frame 0 is getStackTrace and frame 1 this method, so frame 2 names the caller; the same text
    // decoded from two different methods gives different output.
    final String test = stacks[2].getClassName() + stacks[2].getMethodName();
    final int rand = test.hashCode();                                    

    int s0 = rand ^ ((int[])tables[6])[0];                                            
    int s1 = rand ^ ((int[])tables[6])[1];                                            
    int s2 = rand ^ ((int[])tables[6])[2];                                            
    int s3 = rand ^ ((int[])tables[6])[3];
    int t0, t1, t2, t3;

	for (int r = 0, length = input.length; r < length; r++) {
      // Eight 16-bit characters use up the 128 bits of one block, so the state is transformed
      // before characters 0, 8, 16 and so on, each block starting from the previous block's
      // output.
      if (r % 8 == 0)
      { 
        s0 ^= kw[0];
        s1 ^= kw[1];
        s2 ^= kw[2];
        s3 ^= kw[3];
        // k advances by 8 per pass (4, 12, 20, 28), each pass doing two rounds with words k to k +
        // 7, so words 4 to 35 cover eight rounds.
        for (int k = 4, kLim = ((ROUNDS - 1) << 2); k < kLim; k+=4) {
          t0 = _T0[s0 & 0xff] ^ _T1[(s1 >> 8) & 0xff] ^ _T2[(s2 >> 16) & 0xff] ^ _T3[s3 >>> 24] ^ kw[k+0];
          t1 = _T0[s1 & 0xff] ^ _T1[(s2 >> 8) & 0xff] ^ _T2[(s3 >> 16) & 0xff] ^ _T3[s0 >>> 24] ^ kw[k+1];
          t2 = _T0[s2 & 0xff] ^ _T1[(s3 >> 8) & 0xff] ^ _T2[(s0 >> 16) & 0xff] ^ _T3[s1 >>> 24] ^ kw[k+2];
          t3 = _T0[s3 & 0xff] ^ _T1[(s0 >> 8) & 0xff] ^ _T2[(s1 >> 16) & 0xff] ^ _T3[s2 >>> 24] ^ kw[k+3];
  
          k+=4;
  
          s0 = _T0[t0 & 0xff] ^ _T1[(t1 >> 8) & 0xff] ^ _T2[(t2 >> 16) & 0xff] ^ _T3[t3 >>> 24] ^ kw[k+0];
          s1 = _T0[t1 & 0xff] ^ _T1[(t2 >> 8) & 0xff] ^ _T2[(t3 >> 16) & 0xff] ^ _T3[t0 >>> 24] ^ kw[k+1];
          s2 = _T0[t2 & 0xff] ^ _T1[(t3 >> 8) & 0xff] ^ _T2[(t0 >> 16) & 0xff] ^ _T3[t1 >>> 24] ^ kw[k+2];
          s3 = _T0[t3 & 0xff] ^ _T1[(t0 >> 8) & 0xff] ^ _T2[(t1 >> 16) & 0xff] ^ _T3[t2 >>> 24] ^ kw[k+3];
        }
  
          t0 = _T0[s0 & 0xff] ^ _T1[(s1 >> 8) & 0xff] ^ _T2[(s2 >> 16) & 0xff] ^ _T3[s3 >>> 24] ^ kw[36+0];
          t1 = _T0[s1 & 0xff] ^ _T1[(s2 >> 8) & 0xff] ^ _T2[(s3 >> 16) & 0xff] ^ _T3[s0 >>> 24] ^ kw[36+1];
          t2 = _T0[s2 & 0xff] ^ _T1[(s3 >> 8) & 0xff] ^ _T2[(s0 >> 16) & 0xff] ^ _T3[s1 >>> 24] ^ kw[36+2];
          t3 = _T0[s3 & 0xff] ^ _T1[(s0 >> 8) & 0xff] ^ _T2[(s1 >> 16) & 0xff] ^ _T3[s2 >>> 24] ^ kw[36+3];
  
          // The final round uses the plain substitution table instead of the lookup tables and
          // mixes in key words 40 to 43.
          s0 = (box[t0 & 0xff] & 0xff) ^ (box[(t1 >> 8) & 0xff] & 0xff) << 8 ^ ((box[(t2 >> 16) & 0xff] & 0xff)) << 16 ^ box[t3 >>> 24] << 24 ^ kw[40 + 0];
          s1 = (box[t1 & 0xff] & 0xff) ^ (box[(t2 >> 8) & 0xff] & 0xff) << 8 ^ ((box[(t3 >> 16) & 0xff] & 0xff)) << 16 ^ box[t0 >>> 24] << 24 ^ kw[40 + 1];
          s2 = (box[t2 & 0xff] & 0xff) ^ (box[(t3 >> 8) & 0xff] & 0xff) << 8 ^ ((box[(t0 >> 16) & 0xff] & 0xff)) << 16 ^ box[t1 >>> 24] << 24 ^ kw[40 + 2];
          s3 = (box[t3 & 0xff] & 0xff) ^ (box[(t0 >> 8) & 0xff] & 0xff) << 8 ^ ((box[(t1 >> 16) & 0xff] & 0xff)) << 16 ^ box[t2 >>> 24] << 24 ^ kw[40 + 3];
        }

        	// Position r % 8 picks state word (r % 8) / 2, taking its high 16 bits at even
        	// positions and low 16 bits at odd ones; for r = 5 that is the low half of s2. The
        	// compound ^= narrows back to char.
        	switch (r % 8) {
 
          		case 0:
            		input[r] ^= s0 >> 16;
            		break;
          		case 1:
            		input[r] ^= s0;
            		break;
          		case 2:
            		input[r] ^= s1 >> 16;
            		break;
          		case 3:
            		input[r] ^= s1;
            		break;
          		case 4:
            		input[r] ^= s2 >> 16;
            		break;
          		case 5:
            		input[r] ^= s2;
            		break;
          		case 6:
            		input[r] ^= s3 >> 16;
            		break;
          		case 7:
            		input[r] ^= s3;
            		break;
          		default:
            	break;
        	} 
    }
    // An empty input skips the loop and comes back as an empty string.
    return new String(input);
  }  

  // the same decoder under the other names its callers use
  static final String O(final Object arg) { return decrypt(arg); }

  /**
   * Going through a wrapper adds a stack frame, so the seed comes from this class and the
   * wrapper's own name rather than from the wrapper's caller.
   */
  static final String decode(final Object arg) { return decrypt(arg); }
}
