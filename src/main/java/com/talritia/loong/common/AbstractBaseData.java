/*
 * Supplies the byte-array and stream forms of serialization on top of two hooks: writing goes
 * through toBytes(DataOutputStream), reading through initFrom(DataInputStream).
 */
package com.talritia.loong.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractBaseData implements SerialBytes {

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeTo(bos);
		return bos.toByteArray();
	}

	@Override
	public void writeTo(OutputStream out) {
		DataOutputStream dos = new DataOutputStream(out);
		try {
			// An IOException is printed and not rethrown, so writeTo returns normally with
			// whatever was written before the error.
			toBytes(dos);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public abstract void toBytes(DataOutputStream dos) throws IOException;

	@Override
	public void parseFrom(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		parseFrom(bis);
	}

	@Override
	public void parseFrom(InputStream in) {
		DataInputStream dis = new DataInputStream(in);
		try {
			initFrom(dis);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must read fields in the same order and types that toBytes(DataOutputStream) writes them,
	 * since this class adds no framing of its own.
	 */
	public abstract void initFrom(DataInputStream dis) throws IOException;

}
