/*
 * Wraps one value together with a type tag string so it can cross a BMStream in either direction.
 * The constructor picks the tag from the value's runtime class name, and a List is stored as its
 * Gson JSON text. readExternal reads the tag first and then branches on it to choose a typed read.
 * A tag it does not recognise is treated as a length-prefixed block of bytes, kept in rawBytes.
 * writeExternal mirrors this: it writes the tag, then either the typed value or, when value is
 * null, the length and the raw bytes.
 */
package com.veldano.server.secondscreen.io.object;

import com.google.gson.Gson;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Basic parameter object
 */
public class BMParameter implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 823427131L;
	/**
	 * Identifier returned by getClassId.
	 */
	private static final short classId = 0x3;
	private Object value;
	/**
	 * Payload kept for tags that readExternal has no typed branch for; writeExternal sends it back
	 * out whenever value is null.
	 */
	private byte[] rawBytes;
	private String typeName = BMRegistryInfoStrings.decode("");

	public BMParameter() {

	}

	/**
	 * value must be non-null, because getClass is called on it; when no branch below matches, the
	 * tag keeps the default set on the first line.
	 */
	public BMParameter(Object value) {
		typeName = BMParameterStrings.decode("");
		this.value = value;
		if (value.getClass().isPrimitive()) {
			String className = value.getClass().getName();
			if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(className)) {
				typeName = BMParameterStrings.decode("");
			}
		} else {
			if (value instanceof List) {
				typeName = BMParameterStrings.decode("");
				// The list is replaced by its JSON text, so the stored value is a String rather
				// than the list itself.
				this.value = new Gson().toJson(value);
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (BMParameterStrings.decode("").equals(value.getClass().getName())) {
				typeName = BMParameterStrings.decode("");
			} else if (value instanceof BMExternalisable || value instanceof Object[]) {
				typeName = BMParameterStrings.decode("");
			}
		}
	}

	/**
	 * The tag is taken exactly as given, with no check against the value, so the caller controls
	 * which branch the value is written and read with.
	 */
	public BMParameter(Object value, String typeName) {
		this.value = value;
		this.typeName = typeName;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * True only when the tag equals the one decoded here; the value itself is not inspected.
	 */
	public boolean isExternalizable() {
		return BMParameterStrings.decode("").equals(typeName);
	}

	/** {@inheritDoc} */
	@Override
	public void readExternal(BMStream dataInput) throws IOException, ClassNotFoundException {
		// The tag always comes first on the stream, so it must be read before any branch can be
		// chosen.
		typeName = dataInput.readUTF(); 
		if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readObject();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readInt();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readUnsignedInt();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readShort();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			// Masking turns the signed short into an unsigned int, e.g. a stored -1 becomes 65535.
			this.value = dataInput.readShort() & 0xffff;
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readFloat();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readDouble();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readBoolean();
		} else if(BMParameterStrings.decode("").equals(typeName)) {
			this.value = dataInput.readUTF();
		}
		else {
			// Fallback for an unrecognised tag: a 4-byte length followed by that many bytes.
			int length = dataInput.readInt();
			// A negative length is rejected before any bytes are requested.
			if (length < 0) {
				throw new IOException("Invalid parameter length: " + length);
			}
			// value is not set here, so on a freshly built instance it stays null and a later
			// writeExternal takes the raw-bytes path.
			this.rawBytes = dataInput.getBytes(length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(BMStream dataOutput) throws IOException {
		dataOutput.writeUTF(typeName);
		if(value != null) {
			// This check comes before any tag comparison, so any externalisable value is written
			// as an object whatever its tag says.
			if (value instanceof BMExternalisable) {
				dataOutput.writeObject((BMExternalisable) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeInt( (Integer) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeUnsignedInt((Long) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeShort( (Short) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				// Only the low 16 bits are written, e.g. 65535 is sent as (short) -1, which the
				// reader's mask turns back into 65535.
				dataOutput.writeShort( (short) ( ((Number)value).intValue()  & 0xffff));
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeFloat((Float) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeDouble((Double) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				dataOutput.writeBoolean((Boolean) value);
			} else if(BMRegistryInfoStrings.decode("").equals(typeName)) {
				// A non-null value whose tag matches none of these branches has only its tag
				// written.
				dataOutput.writeUTF((String) value);
			} 
		} else {
			// With value null, rawBytes must be non-null; this length prefix matches the fallback
			// branch in readExternal.
			dataOutput.writeInt(this.rawBytes.length);
			dataOutput.writeBytes(this.rawBytes);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public short getClassId() {
		return classId;
	}
	
	public String toString() {
		return BMParameterStrings.decode("") + typeName + BMParameterStrings.decode("") + value + BMParameterStrings.decode("");
	}

}
