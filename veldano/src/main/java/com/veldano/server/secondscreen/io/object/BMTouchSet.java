/*
 * Reads and writes a list of touches as an int count followed by each touch. Each touch goes
 * through its own readExternal and writeExternal directly, not through readObject and writeObject.
 * Both sides must therefore agree on the BMTouch field layout.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one moment: a count, then each touch's own fields (a touch is not written as an object).
 */
public class BMTouchSet implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 2871104538233519407L;

	private static final short CLASS_ID = 6;

	private List<BMTouch> touches = new ArrayList<BMTouch>();

	public BMTouchSet() {

	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		int length = in.readInt();
		// Like the other counts, a value below zero or above the remaining byte count is refused
		// before the list is allocated.
		if (length < 0 || length > in.getBuffer().remaining()) {
			throw new IOException("Invalid touch count: " + length);
		}
		touches = new ArrayList<BMTouch>(length);
		// Each pass builds a new BMTouch, so no touch object is shared between entries.
		while (length-- > 0) {
			BMTouch touch = new BMTouch();
			touch.readExternal(in);
			touches.add(touch);
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeInt(touches.size());
		for (BMTouch touch : touches) {
			touch.writeExternal(out);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

}
