/*
 * Immutable value holding one subscriber count, created only through build because both
 * constructors are private.
 */
package com.veldano.override.internal;

public class StreamSubscriberState {

	private final int count;
	
	private StreamSubscriberState(){
		count = 0;
	}
	
	private StreamSubscriberState(int c){
		count = c;
	}
	
	public int getCount(){
		return count;
	}
	
	public static StreamSubscriberState build(int c){
		return new StreamSubscriberState(c);
	}
}
