/*
 * Loads a class by name at run time and forwards each of its own operations to the same-named
 * method of one instance of that class through reflection. The constructor looks up a matching
 * method for every method declared here, stores each in a field, and then creates the instance
 * with its no-argument constructor. Each wrapper invokes its stored method on that instance and
 * unboxes the result; any exception is logged, printed and turned into a return value of 0.
 */
package com.veldano.override.cauldron;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to adapt process with different signature (cauldron version)
 */
public class ProcessLoader implements IProcess {
	/** The logger */
    protected static Logger log = LoggerFactory.getLogger(ProcessLoader.class);

	/**
	 * These stay null unless the constructor matches them; invoking a null one throws inside the
	 * wrapper's try, so that call returns 0.
	 */
	Method loadLibraryMethod = null;
	Method openMethod = null;
	Method brewMethod = null;
	Method closeMethod = null;
	Method writeMethod = null;
	Method readMethod = null;
	Method applyMethod = null;

	private Object instance;
	public ProcessLoader(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException {
		// find the matching method of the loaded class for each of our own methods
		Class<?> clazz = Class.forName(className);
		// getDeclaredMethods lists only methods declared on this class, leaving out inherited ones
		// and constructors.
		for(Method m : ProcessLoader.class.getDeclaredMethods()) {
			// Needs an exact name and parameter-type match declared directly on the loaded class;
			// a missing one throws NoSuchMethodException out of the constructor, so no loader is
			// built.
			Method foundMethod = clazz.getDeclaredMethod(m.getName(),m.getParameterTypes());
			String name = m.getName();
			if(name.equals(CauldronStrings.text(""))) {
				loadLibraryMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				openMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				brewMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				closeMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				writeMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				readMethod = foundMethod;
			} else if(name.equals(CauldronStrings.text(""))) {
				applyMethod = foundMethod;
			}
		}
		// Created only after every lookup has succeeded, and needs an accessible no-argument
		// constructor.
		instance = clazz.newInstance();
		log.info(CauldronStrings.text(""), className);
	}

	public long loadLibrary(String s) {
		try {
			// invoke boxes a primitive long result; a void or differently typed target makes the
			// cast or the unboxing throw, which ends in 0.
			return (Long)loadLibraryMethod.invoke(instance,s);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public long open(int framerate, int bitrate, int type, int timing, int format, int returnType) {
		try {
			return (Long)openMethod.invoke(instance,framerate,bitrate,type,timing,format,returnType);
		}catch(Exception ex) {
			log.error(CauldronStrings.text(""),ex);
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public long brew(int kind, long value) {
		try {
			return (Long)brewMethod.invoke(instance,kind,value);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}

	public long close(long handle) {
		try {
			return (Long)closeMethod.invoke(instance,handle);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int write(long handle, byte[] firstBuffer, byte[] secondBuffer, long value) {
		try {
			return (Integer)writeMethod.invoke(instance,handle,firstBuffer,secondBuffer,value);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int read(byte[] firstBuffer, byte[] secondBuffer, long value) {
		try {
			return (Integer)readMethod.invoke(instance,firstBuffer,secondBuffer,value);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int apply(long handle, String firstText, String secondText, long value) {
		try {
			return (Integer)applyMethod.invoke(instance,handle,firstText,secondText,value);
		}catch(Exception e) {
			log.error(CauldronStrings.text(""),e);
			e.printStackTrace();
		}
		return 0;
	}
}
