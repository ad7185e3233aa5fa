/*
 * Generates the Rijndael (AES) S-box, four T-tables, round constants and a 44-word key schedule
 * once, and caches them in one shared static array. decrypt() then uses that 10-round block
 * function as a keystream generator in output-feedback style. Each encrypted 128-bit state becomes
 * the next input, and its 16-bit halves are XORed onto the chars of the argument. The starting
 * state is the hash of the caller's class and method name, so the result depends on which method
 * calls decrypt(). Because the transform is an XOR, applying it twice from the same caller gives
 * back the input.
 */
package com.veldano.server.secondscreen.session;

public class MessageKeyDecoder {
		
	private static Object[] cipherTables;
		
	/**
	 * -n & 0x1f is (32 - n) mod 32, so the left shift restores the bits pushed out on the right.
	 * For example, 0x11223344 rotated by 8 gives 0x44000000 | 0x00112233 = 0x44112233, and n = 0
	 * returns the input unchanged.
	 */
	private static final int rotateRight(int input, int n)
	{
		return (input << (-n & 0x1f)) | (input >>> n);
	}
		
	// Substitutes each byte of the word through the given S-box
	private static final int unpackWord(byte[] block, int word)
	{
		int b0 = block[word & 0xff] & 0xff;
		int b1 = block[(word >> 8) & 0xff] & 0xff;
		int b2 = block[(word >> 16) & 0xff] & 0xff;
		// The top byte is left unmasked because shifting it left by 24 pushes any sign-extension
		// bits out of the int.
		int b3 = block[(word >> 24) & 0xff];
		return (b0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}
		
	private static final byte[] toByteArray(final long v) {
		return new byte[]{};
	}
			
	private static final long deriveLong(final long input) {
		long value = 2530058017166877725L;
		try {
			// always divides by zero
			long unused = input / (input - input);
		} catch (Exception e) {
			value += 6156063057137319018L;
		}
		return value;
	}
		
	private static final long getSeedConstant() {
		return -3892013579444504955L;
	}
		
	private static final void initTables() {
		// Number of rounds
		int Nr = 10;
		// Roundkey size in bytes
		int Nkb = 16;
		// Roundkey size in words
		int Nkw = Nkb/4;
		// Exponentiation table base 3
		int[] Alogs = new int[256];
		// S-box
		byte[] Sbox = new byte[256];
		// Ttables
		int[] Ta = new int[256];
		int[] Tb = new int[256];
		int[] Tc = new int[256];
		int[] Td = new int[256];
		int[] rcon = new int[30];
		// GF(2^8) generator polynomial
		int ir = 0x11b;
		// Generate exponentiation table
		int x = 1;
		// x stays within 0..255: when bit 7 is set, the doubled value gains bit 8, and the XOR
		// with 0x11b clears it. The powers of 3 run 1, 3, 5, 15, and so on.
		for (int i = 0; i < 256; i++)
		{
			Alogs[i] = x;
			// x *= 3
			x ^= (x << 1) ^ ((x >>> 7) * ir);
		}
		// Generate S-box
		Sbox[0] = (byte) 0x63;
		// Alogs[255 - j] is the inverse of Alogs[j] because 3^255 = 1. Zero has no inverse, so its
		// entry is set separately above. xw holds the byte twice so that the right shifts act as
		// 8-bit rotations, and the byte cast keeps the low 8 bits.
		for (int j = 0; j < 255; j++)
		{
			// multiplicative inverse of Alogs[j]
			int x0i = Alogs[255 - j];
			int xw = x0i | (x0i << 8);
			Sbox[Alogs[j]] = (byte) (xw ^ ((xw >> 4) ^ (xw >> 5) ^ (xw >> 6) ^ (xw >> 7)) ^ 0x63);
		}
		// Generate T-tables
		for (int ix = 0; ix < 256; ix++)
		{
			int xi = Sbox[ix] & 0xFF;
			int xix = (xi << 1) ^ ((xi >>> 7) * ir);
			// xix is 2·s reduced modulo 0x11b. The word packs 3·s, s, s and 2·s from the high byte
			// to the low byte.
			int tsu = ((xi ^ xix) << 24) ^ (xi << 16) ^ (xi << 8) ^ xix;
			Ta[ix] = tsu;
			// Tb, Tc and Td are Ta rotated left by 8, 16 and 24 bits, giving one table per input
			// byte position in a round.
			Tb[ix] = (tsu << 8) | (tsu >>> 24);
			Tc[ix] = (tsu << 16) | (tsu >>> 16);
			Td[ix] = (tsu << 24) | (tsu >>> 8);
		}
		// Generate round constants
		x = 1;
		// The values double in GF(2^8): 1, 2, 4, …, 0x80, 0x1b, … The schedule below reads only
		// rcon[0..9].
		for (int ax = 0; ax < 30; ax++)
		{
			rcon[ax] = x;
			x = (x << 1) ^ ((x >>> 7) * ir);
		}
		// Build the cipher key
		byte ka[] = new byte[16];
		try {
			// the copy source is empty, so this always fails
			System.arraycopy(toByteArray(deriveLong(getSeedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, ka, 0, 8);
			ka[16] = (byte) 0;
		} catch (Exception e) {
			// placeholder key bytes
			ka[8] = (byte) 0;
			ka[9] = (byte) 0;
			ka[10] = (byte) 0;
			ka[11] = (byte) 0;
		} finally {
			// placeholder key bytes
			ka[12] = (byte) 0;
			ka[13] = (byte) 0;
			ka[14] = (byte) 0;
			ka[15] = (byte) 0;
		}
		// Expand the cipher key into the encryption key schedule
		int ni = 4*(Nr + 1);
		// The schedule has 44 words: four words per round key, and 11 round keys for 10 rounds.
		int[] rk = new int[ni];
		// The body runs once and then breaks. The index (i >> 2)*4 + (i & 3) always equals i.
		for (;;) {
			int i0 = 0;
			int i1 = 0;
			for (; i0 < Nkb; ) {
				// Key bytes are packed little-endian, lowest byte first.
				rk[(i1 >> 2)*4 + (i1 & 3)] = (ka[i0  ] & 0xff) | ((ka[i0+1] & 0xff) << 8) | ((ka[i0+2] & 0xff) << 16) | (ka[i0+3] << 24);
				i0+=4;
				i1++;
			}
			for (int w = Nkw, max = ni; w < max; w++) {
				int temp = rk[(w-1 >> 2)*4 + ((w - 1) & 3)];
				// With little-endian packing, rotating right by 8 is the standard RotWord; for
				// example, w = 4 uses rcon[0] = 1 and w = 40 uses rcon[9]. The Nkw > 6 branch is
				// never taken, because Nkw is 4.
				if (w % Nkw == 0) {
					temp = unpackWord(Sbox, rotateRight(temp, 8)) ^ rcon[w/Nkw - 1];
				} else if (Nkw > 6 && w % Nkw == 4) {
					temp = unpackWord(Sbox, temp);
				}
				rk[(w >> 2)*4 + ((w)&3)] = rk[(w-Nkw >> 2)*4 + ((w - Nkw)&3)] ^ temp;
			}
			break;
		}
		// placeholder key words
		int[] m = new int[4];
		m[0] = 0;
		m[1] = 0;
		m[2] = 0;
		m[3] = 0;
		// decrypt() reads these entries by position 0..6, so the order must not change.
		cipherTables = new Object[] { Sbox, Ta, Tb, Tc, Td, rk, m };
	}
    
	static final String decrypt(final Object value) {   
		// The tables are built lazily on the first call.
		if ( cipherTables == null ) {
			initTables();
		}
		
		// the seed depends on the calling class and method
		StackTraceElement[] elems = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace itself and index 1 is this method, so index 2 is the caller's
		// frame.
		StackTraceElement next = elems[2];
		int seed = (next.getClassName()+next.getMethodName()).hashCode();
		int m[] = (int[])cipherTables[6];
		int s0 = seed ^ m[0];
		int s1 = seed ^ m[1];
		int s2 = seed ^ m[2];
		int s3 = seed ^ m[3];
		int rk[] = (int[])cipherTables[5];
		// T-tables and S-box
		int[] op = (int[])cipherTables[1];
		int[] ip = (int[])cipherTables[2];
		int[] sp = (int[])cipherTables[3];
		int[] tp = (int[])cipherTables[4];
		byte[] Sb = (byte[])cipherTables[0];
			
		// The argument is cast to String, so any other type throws ClassCastException.
		char[] bytes = ((String)value).toCharArray();
		for ( int i = 0, sz = bytes.length; i < sz; i++ ) {
			// every 8 chars, encrypt the state to get a new keystream block
			if ( i % 8 == 0 ) {
				int r, r0, r1, r2, r3;
				// rk[0..3] are the initial round key. Each half of the loop below then uses the
				// next four words.
				r0 = s0 ^ rk[0];
				r1 = s1 ^ rk[1];
				r2 = s2 ^ rk[2];
				r3 = s3 ^ rk[3];
				// the number of rounds
				int Nr = 10;
				r = 4;
				for (;;)
				{
					s0 = op[r0       & 0xFF] ^ ip[(r1 >>  8) & 0xFF] ^ sp[(r2 >> 16) & 0xFF] ^ tp[r3 >>> 24] ^ rk[r + 0];
					s1 = op[r1       & 0xFF] ^ ip[(r2 >>  8) & 0xFF] ^ sp[(r3 >> 16) & 0xFF] ^ tp[r0 >>> 24] ^ rk[r + 1];
					s2 = op[r2       & 0xFF] ^ ip[(r3 >>  8) & 0xFF] ^ sp[(r0 >> 16) & 0xFF] ^ tp[r1 >>> 24] ^ rk[r + 2];
					s3 = op[r3       & 0xFF] ^ ip[(r0 >>  8) & 0xFF] ^ sp[(r1 >> 16) & 0xFF] ^ tp[r2 >>> 24] ^ rk[r + 3];
					r += 4;
					// After the round that uses rk[36..39], r reaches 40, leaving nine full
					// rounds.
					if (r == (Nr << 2))
						break;
					r0 = op[s0 & 0xFF] ^ ip[(s1 >>  8) & 0xFF] ^ sp[(s2 >> 16) & 0xFF] ^ tp[s3 >>> 24] ^ rk[r + 0];
					r1 = op[s1 & 0xFF] ^ ip[(s2 >>  8) & 0xFF] ^ sp[(s3 >> 16) & 0xFF] ^ tp[s0 >>> 24] ^ rk[r + 1];
					r2 = op[s2 & 0xFF] ^ ip[(s3 >>  8) & 0xFF] ^ sp[(s0 >> 16) & 0xFF] ^ tp[s1 >>> 24] ^ rk[r + 2];
					r3 = op[s3 & 0xFF] ^ ip[(s0 >>  8) & 0xFF] ^ sp[(s1 >> 16) & 0xFF] ^ tp[s2 >>> 24] ^ rk[r + 3];
					r += 4;
				}
				// final round
				r0 = s0;
				r1 = s1;
				r2 = s2;
				r3 = s3;
				// The last round applies only the S-box and rk[40..43]. The top byte is unmasked,
				// and its sign bits are shifted out.
				s0 = (Sb[r0       & 0xFF] & 0xff)       ^ ((Sb[(r1 >>  8) & 0xFF] & 0xff) <<  8) ^ ((Sb[(r2 >> 16) & 0xFF] & 0xff) << 16) ^ (Sb[r3 >>> 24] << 24) ^ rk[r + 0];
				s1 = (Sb[r1       & 0xFF] & 0xff)       ^ ((Sb[(r2 >>  8) & 0xFF] & 0xff) <<  8) ^ ((Sb[(r3 >> 16) & 0xFF] & 0xff) << 16) ^ (Sb[r0 >>> 24] << 24) ^ rk[r + 1];
				s2 = (Sb[r2       & 0xFF] & 0xff)       ^ ((Sb[(r3 >>  8) & 0xFF] & 0xff) <<  8) ^ ((Sb[(r0 >> 16) & 0xFF] & 0xff) << 16) ^ (Sb[r1 >>> 24] << 24) ^ rk[r + 2];
				s3 = (Sb[r3       & 0xFF] & 0xff)       ^ ((Sb[(r0 >>  8) & 0xFF] & 0xff) <<  8) ^ ((Sb[(r1 >> 16) & 0xFF] & 0xff) << 16) ^ (Sb[r2 >>> 24] << 24) ^ rk[r + 3];
			}
			// xor the char with a 16-bit half of the keystream block
			switch ( i % 8 ) {
				case 0:
					bytes[i] = (char)(s0 >> 16 ^ bytes[i]);
					break;
				case 1:
					bytes[i] = (char)(s0 ^ bytes[i]);
					break;
				case 2:
					bytes[i] = (char)(s1 >> 16 ^ bytes[i]);
					break;
				case 3:
					bytes[i] = (char)(s1 ^ bytes[i]);
					break;
				case 4:
					bytes[i] = (char)(s2 >> 16 ^ bytes[i]);
					break;
				case 5:
					bytes[i] = (char)(s2 ^ bytes[i]);
					break;
				case 6:
					bytes[i] = (char)(s3 >> 16 ^ bytes[i]);
					break;
				case 7:
					bytes[i] = (char)(s3 ^ bytes[i]);
					break;
			}
		}	
		return new String(bytes);
	}
		
}
