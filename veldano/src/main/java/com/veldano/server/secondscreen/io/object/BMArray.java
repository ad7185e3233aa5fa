/*
 * A heterogeneous array that is written as an unsigned 16-bit count and then, for each element, a
 * type-name string followed by the value in the matching BMStream encoding. Nested externalisables
 * go through writeObject and readObject. The writer picks a name with ArrayStringDecoder and the
 * reader matches names with ObjectStringDecoder, so the two name sets must agree for values to
 * round-trip. A null element, or one whose class matches no name, is written with only an empty
 * type name and reads back as null.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Provides a simple means of writing native types inside an array.
 */
public class BMArray implements BMExternalisable, Serializable {

	private static final long serialVersionUID = -4864364822124496100L;

	private static final short CLASS_ID = 21;

	/**
	 * Public and replaced wholesale by readExternal.
	 */
	public Object[] values = new Object[0];

	public BMArray() {

	}

	public BMArray(Object[] values) {
		this.values = values;
	}

	public void addValue(Object value) {
		// Each call copies into a new array one longer, so adding n values costs O(n²) copies;
		// with 3 elements the new array has length 4 and the value goes at index 3.
		Object[] newValues = new Object[values.length + 1];
		for (int i = 0; i < values.length; i++) {
			newValues[i] = values[i];
		}
		newValues[values.length] = value;
		values = newValues;
	}

	@Override
	public void readExternal(BMStream in) throws IOException,
			ClassNotFoundException {
		// The count is read as unsigned, 0 to 65535; every element needs at least its 2-byte
		// type-name length, so a count above the bytes remaining is rejected before allocating.
		int length = in.readShort() & 0xFFFF;
		if (length > in.getBuffer().remaining()) {
			throw new IOException("Invalid array length: " + length);
		}
		values = new Object[length];
		for (int i = 0; i < length; i++) {
			// readUTF returns null for a zero-length name or an exhausted buffer, and null matches
			// no branch, so the element stays null.
			String typeName = in.readUTF();
			Object value = null;
			// The first matching name wins; an unknown name leaves null and consumes no value
			// bytes, so every later element would be read from the wrong offset.
			if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readObject();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readInt();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readUnsignedInt();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readShort();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				// Masking widens to an Integer from 0 to 65535, so a stored short of -1 becomes
				// 65535.
				value = in.readShort() & 0xFFFF;
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readFloat();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readDouble();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readBoolean();
			} else if (ObjectStringDecoder.decode("").equals(typeName)) {
				value = in.readUTF();
			}
			values[i] = value;
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		// The cast keeps the low 16 bits, which the reader masks back as unsigned, so up to 65535
		// elements survive the round trip.
		out.writeShort((short) values.length);
		for (Object value : values) {
			String typeName = null;
			// The externalisable check runs before the null and class-name checks, so nested
			// objects always take the framed path.
			if (value instanceof BMExternalisable) {
				typeName = ArrayStringDecoder.decode("");
				out.writeUTF(typeName);
				out.writeObject((BMExternalisable) value);
			} else if (value == null) {
				// no type name, so it reads back as null
				out.writeUTF(typeName);
			} else {
				// Check if this is a primitive
				if (value.getClass().isPrimitive()) {
					final String clazzName = value.getClass().getName();
					if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					} else if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					} else if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					} else if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					} else if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					} else if (ArrayStringDecoder.decode("").equals(clazzName)) {
						typeName = ArrayStringDecoder.decode("");
					}
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				} else if (ArrayStringDecoder.decode("").equals(
						value.getClass().getName())) {
					typeName = ArrayStringDecoder.decode("");
				}
				// When no name matched, typeName is still null here and is written as zero length,
				// with no value bytes following.
				out.writeUTF(typeName);
				// Each cast must match the class chosen for that name above, or ClassCastException
				// is thrown mid-write and leaves a partial element in the stream.
				if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeInt((Integer) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeUnsignedInt((Long) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeShort((Short) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					// This writes the same two bytes as a plain short; the unsigned meaning comes
					// only from the type name, which makes the reader mask the value.
					out.writeShort((short) ((Short) value & 0xFFFF));
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeFloat((Float) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeDouble((Double) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					out.writeBoolean((Boolean) value);
				} else if (ArrayStringDecoder.decode("").equals(typeName)) {
					// An empty string element reads back as null, because readUTF treats zero
					// length as no string.
					out.writeUTF((String) value);
				}
			}
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
}
