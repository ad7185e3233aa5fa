/*
 * Represents one touch event: an id, a float position and a phase. The stream layout is x, y,
 * phase as an int, then the touch id, and readExternal consumes these fields in exactly the order
 * writeExternal emits them.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Serializable;

public class BMTouch implements BMExternalisable, Serializable {
	private static final long serialVersionUID = 343362231L;
	/**
	 * 0xffff cast to short gives -1, which is the value getClassId returns.
	 */
	private static final short classId = (short) 0xffff;
	/**
	 * Starts at (0, 0) for instances made with the no-argument constructor.
	 */
	private Point2D.Float location = new Point2D.Float();
	private BMTouchPhase phase;
	public int touchId;
	
	public BMTouch() {
		
	}
	
	public BMTouch(int id, float x, float y, BMTouchPhase phase) {
		this.location = new Point2D.Float();
		this.location.setLocation(x, y);
		this.touchId = id;
		this.phase = phase;
	}
	
	/** {@inheritDoc} */
	@Override
	public void readExternal(BMStream dataInput) throws IOException, ClassNotFoundException {
		this.location = new Point2D.Float();
		// Java evaluates arguments left to right, so x is read before y, matching the write order.
		this.location.setLocation( dataInput.readFloat(),dataInput.readFloat() );
		// The int on the stream is turned back into a phase by BMTouchPhase.getPhase.
		this.phase = BMTouchPhase.getPhase( dataInput.readInt() );
		this.touchId = dataInput.readInt();
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(BMStream dataOutput) throws IOException {
		dataOutput.writeFloat(location.x);
		dataOutput.writeFloat(location.y);
		// phase must be set before writing; the no-argument constructor leaves it null.
		dataOutput.writeInt(phase.getPhase());
		dataOutput.writeInt(touchId);
	}

	/** {@inheritDoc} */
	@Override
	public short getClassId() {
		return classId;
	}

}
