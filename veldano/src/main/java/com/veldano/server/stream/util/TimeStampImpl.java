/*
 * Compares 32-bit wrapping timestamps by taking a - b modulo 2^32 and reading it as a signed int,
 * so a value just past the wrap counts as later. A b of Long.MAX_VALUE makes every comparison
 * true. main prints comparison results for a pair stepped across the wrap for about ten
 * milliseconds.
 */
package com.veldano.server.stream.util;

public class TimeStampImpl {

	public static boolean isGreaterThan(long a, long b) {
		if(b == Long.MAX_VALUE) {
			return true;
		}
		
		// For a = 5 and b = 0xFFFFFFF0, the masked difference is 0x15, so delta is 21 and a is
		// greater. For a = 0xFFFFFFF0 and b = 5, it is 0xFFFFFFEB, read as -21.
		int delta = (int) (a - b & 0xFFFFFFFFL);
		
		return delta > 0;
	}
	
	public static boolean isLessThanOrEqual(long a, long b) {
		if(b == Long.MAX_VALUE) {
			return true;
		}
		
		int delta = (int) (a - b & 0xFFFFFFFFL);
		
		return delta <= 0;
	}
	
	public static boolean isLessThan(long a, long b) {
		if(b == Long.MAX_VALUE) {
			return true;
		}
		
		int delta = (int) (a - b & 0xFFFFFFFFL);
		
		return delta < 0;
	}
	
	public static void main(String[] args) {
		int bottom = -256;
		long top = 0xFFFFFF00L;
		long startTime = System.currentTimeMillis();
		
		while(System.currentTimeMillis()-startTime < 10) {
			
			bottom = bottom + 300;
			
			String lessThan = top < bottom ? TimeStreamStrings.decryptString("")
					: TimeStreamStrings.decryptString("");
			String lessThanOrEqual = isLessThanOrEqual(bottom, (int)top)
					? TimeStreamStrings.decryptString("")
					: TimeStreamStrings.decryptString("");
			System.out.println(lessThan + lessThanOrEqual);
			top += 310L;
			
			String lessThanAfter = top < bottom ? TimeStreamStrings.decryptString("")
					: TimeStreamStrings.decryptString("");
			String lessThanOrEqualAfter = isLessThanOrEqual(bottom, (int)top)
					? TimeStreamStrings.decryptString("")
					: TimeStreamStrings.decryptString("");
			System.out.println(lessThanAfter + lessThanOrEqualAfter);
		}
	}
}
