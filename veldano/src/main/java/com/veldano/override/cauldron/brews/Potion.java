package com.veldano.override.cauldron.brews;

import java.util.HashMap;

/**
 * Key/value pairs that configure a stream's media process.
 */
public class Potion extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
