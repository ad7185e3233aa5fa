package com.veldano.io.id3;

import java.util.ArrayList;

/**
 * List of the notify keys whose metadata ID3Creator turns into ID3 tags. The key texts are not in the tree, so the
 * list starts empty.
 */
public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
		super();
	}

}
