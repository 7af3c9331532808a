/*
 * Wraps a MINA IoBuffer to read and write message fields; instances come only from factory
 * methods, and the setters return this so calls chain. Most methods forward straight to the
 * IoBuffer, while the rest fix the wire layout. Strings are a 2-byte big-endian byte count plus
 * modified UTF-8; byte and primitive arrays are a 4-byte count plus elements; string arrays are a
 * 1-byte count plus strings; unsigned values are big-endian byte runs built by toHH. Each get
 * pairs with the put of the same form, so fields must be read back in the order and form they were
 * written.
 */
package com.talritia.bus.net.protocol.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.collections.primitives.ArrayByteList;
import org.apache.commons.collections.primitives.ByteList;
import org.apache.mina.core.buffer.IoBuffer;

public class TalritiaBuffer
{
	private static final byte END_MARK = 0;
	private IoBuffer buffer;

	private TalritiaBuffer()
	{
	}

	/**
	 * Auto-expand is on, so capacity is only a starting size, and puts past it grow the buffer
	 * instead of failing.
	 */
	public static TalritiaBuffer allocate(int capacity)
	{
		TalritiaBuffer result = new TalritiaBuffer();
		result.buffer = IoBuffer.allocate(capacity);
		result.buffer.setAutoExpand(true);
		return result;
	}

	public static TalritiaBuffer wrap(ByteBuffer nioBuffer)
	{
		return wrap(nioBuffer, true);
	}
	
	/**
	 * With autoExpand false, a put past the limit fails rather than growing; the shorter wrap
	 * overloads all pass true.
	 */
	public static TalritiaBuffer wrap(ByteBuffer nioBuffer, boolean autoExpand)
	{
		TalritiaBuffer result = new TalritiaBuffer();
		result.buffer = IoBuffer.wrap(nioBuffer);
		result.buffer.setAutoExpand(autoExpand);
		return result;
	}

	public static TalritiaBuffer wrap(byte[] array)
	{
		return wrap(array, true);
	}
	
	public static TalritiaBuffer wrap(byte[] array, boolean autoExpand)
	{
		TalritiaBuffer result = new TalritiaBuffer();
		result.buffer = IoBuffer.wrap(ByteBuffer.wrap(array));
		result.buffer.setAutoExpand(autoExpand);
		return result;
	}

	public static TalritiaBuffer wrap(byte[] array, int offset, int length)
	{
		return wrap(array, offset, length, true); 
	}
	
	/**
	 * The array is shared, not copied; position starts at offset and limit at offset+length, as
	 * ByteBuffer.wrap sets them.
	 */
	public static TalritiaBuffer wrap(byte[] array, int offset, int length, boolean autoExpand)
	{
		TalritiaBuffer result = new TalritiaBuffer();
		result.buffer = IoBuffer.wrap(ByteBuffer.wrap(array, offset, length));
		result.buffer.setAutoExpand(autoExpand);
		return result;
	}

	public ByteBuffer buf()
	{
		return buffer.buf();
	}

	public int capacity()
	{
		return buffer.capacity();
	}

	public int position()
	{
		return buffer.position();
	}

	public TalritiaBuffer position(int newPosition)
	{
		this.buffer.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buffer.limit();
	}

	public TalritiaBuffer limit(int newLimit)
	{
		this.buffer.limit(newLimit);
		return this;
	}

	public TalritiaBuffer mark()
	{
		this.buffer.mark();
		return this;
	}

	public int markValue()
	{
		return buffer.markValue();
	}

	public TalritiaBuffer reset()
	{
		this.buffer.reset();
		return this;
	}

	public TalritiaBuffer clear()
	{
		this.buffer.clear();
		return this;
	}

	public TalritiaBuffer flip()
	{
		this.buffer.flip();
		return this;
	}

	public TalritiaBuffer rewind()
	{
		this.buffer.rewind();
		return this;
	}

	public int remaining()
	{
		return buffer.remaining();
	}

	public boolean hasRemaining()
	{
		return buffer.hasRemaining();
	}

	public TalritiaBuffer duplicate()
	{
		TalritiaBuffer copy = new TalritiaBuffer();
		copy.buffer = buffer.duplicate();
		return copy;
	}

	public TalritiaBuffer slice()
	{
		TalritiaBuffer copy = new TalritiaBuffer();
		copy.buffer = buffer.slice();
		return copy;
	}

	/**
	 * Slices at the current position, then cuts the limit to length; a length above remaining
	 * makes limit throw.
	 */
	public TalritiaBuffer slice(int length)
	{
		TalritiaBuffer copy = new TalritiaBuffer();
		copy.buffer = this.buffer.slice();
		copy.limit(length);
		return copy;
	}

	public TalritiaBuffer sliceNew()
	{
		return sliceNew(limit() - position());
	}

	/**
	 * Unlike slice, the result auto-expands and its position is the array index rather than 0;
	 * e.g. position 5 in an unsliced array gives a buffer with position 5 and limit 5+length.
	 */
	public TalritiaBuffer sliceNew(int length)
	{
		// Shares the backing array, starting at this buffer's position within it.
		return TalritiaBuffer.wrap(this.array(), this.arrayOffset() + this.position(), length);
	}

	public byte[] array()
	{
		return buffer.array();
	}

	/**
	 * Rewinds to 0 and reads back as many bytes as the old position, which leaves position where
	 * it was; e.g. after 7 bytes of puts it returns those 7 bytes. rewind drops any mark.
	 */
	public byte[] arrayToPosition()
	{
		int i = position();
		rewind();
		return getByteArray(i);
	}

	public int arrayOffset()
	{
		return buffer.arrayOffset();
	}

	public byte get()
	{
		return buffer.get();
	}
	
	public short getUnsigned()
	{
		return buffer.getUnsigned();
	}

	public TalritiaBuffer put(byte b)
	{
		this.buffer.put(b);
		return this;
	}

	public byte get(int index)
	{
		return buffer.get(index);
	}
	
	public short getUnsigned(int index)
	{
		return buffer.getUnsigned(index);
	}

	public TalritiaBuffer put(int index, byte b)
	{
		this.buffer.put(index, b);
		return this;
	}

	public TalritiaBuffer get(byte[] ba, int offset, int length)
	{
		this.buffer.get(ba, offset, length);
		return this;
	}

	public TalritiaBuffer get(byte[] dst)
	{
		this.buffer.get(dst);
		return this;
	}

	/**
	 * If fewer than length bytes remain, it throws BufferUnderflowException and consumes nothing.
	 */
	public byte[] getByteArray(int length)
	{
		byte[] temp = new byte[length];

		get(temp);

		return temp;
	}

	public TalritiaBuffer put(ByteBuffer src)
	{
		this.buffer.put(src);
		return this;
	}

	public TalritiaBuffer put(byte[] src, int offset, int length)
	{
		this.buffer.put(src, offset, length);
		return this;
	}

	public TalritiaBuffer put(byte[] src)
	{
		this.buffer.put(src);
		return this;
	}

	public TalritiaBuffer compact()
	{
		this.buffer.compact();
		return this;
	}

	public ByteOrder order()
	{
		return buffer.order();
	}

	public TalritiaBuffer order(ByteOrder bo)
	{
		this.buffer.order(bo);
		return this;
	}

	public char getChar()
	{
		return buffer.getChar();
	}

	public TalritiaBuffer putChar(char value)
	{
		this.buffer.putChar(value);
		return this;
	}

	public char getChar(int index)
	{
		return buffer.getChar(index);
	}

	public TalritiaBuffer putChar(int index, char value)
	{
		this.buffer.putChar(index, value);
		return this;
	}

	public short getShort()
	{
		return buffer.getShort();
	}

	public int getUnsignedShort()
	{
		return buffer.getUnsignedShort();
	}

	public TalritiaBuffer putShort(short value)
	{
		this.buffer.putShort(value);
		return this;
	}
	
	/**
	 * Only the low 8 bits are written; e.g. 200 gives 0xC8 and 300 gives 0x2C.
	 */
	public TalritiaBuffer putUnsigned(short value)
	{
		this.buffer.put(toUnsigned(value));
		return this;
	}

	public short getShort(int index)
	{
		return buffer.getShort(index);
	}

	public int getUnsignedShort(int index)
	{
		return buffer.getUnsignedShort(index);
	}

	public TalritiaBuffer putShort(int index, short value)
	{
		this.buffer.putShort(index, value);
		return this;
	}

	public TalritiaBuffer putUnsigned(int index, short value)
	{
		this.buffer.put(index, toUnsigned(value));
		return this;
	}
	
	public int getInt()
	{
		return buffer.getInt();
	}

	public long getUnsignedInt()
	{
		return buffer.getUnsignedInt();
	}

	public int getMediumInt()
	{
		return buffer.getMediumInt();
	}

	public int getUnsignedMediumInt()
	{
		return buffer.getUnsignedMediumInt();
	}

	public int getMediumInt(int index)
	{
		return buffer.getMediumInt(index);
	}

	public int getUnsignedMediumInt(int index)
	{
		return buffer.getUnsignedMediumInt(index);
	}

	public TalritiaBuffer putMediumInt(int index)
	{
		this.buffer.putMediumInt(index);
		return this;
	}

	public TalritiaBuffer putMediumInt(int index, int value)
	{
		this.buffer.putMediumInt(index, value);
		return this;
	}

	public TalritiaBuffer putInt(int value)
	{
		this.buffer.putInt(value);
		return this;
	}

	
	/**
	 * Always two bytes, high byte first, whatever order() is set to; e.g. 0x1234 writes 0x12 then
	 * 0x34, and bits above 16 are dropped.
	 */
	public TalritiaBuffer putUnsignedShort(int value)
	{
		this.buffer.put(toUnsignedShort(value));
		return this;
	}

	
	public int getInt(int index)
	{
		return buffer.getInt(index);
	}

	public long getUnsignedInt(int index)
	{
		return buffer.getUnsignedInt(index);
	}

	public TalritiaBuffer putUnsignedShort(int index, int value)
	{
		byte[] bytes = toUnsignedShort(value);
		for (int i = 0; i < bytes.length; i++)
		{
			this.buffer.put(index + i, bytes[i]);
		}
		return this;
	}
	
	public TalritiaBuffer putInt(int index, int value)
	{
		this.buffer.putInt(index, value);
		return this;
	}
	
	
	
	public long getLong()
	{
		return buffer.getLong();
	}

	public TalritiaBuffer putLong(long value)
	{
		this.buffer.putLong(value);
		return this;
	}
	
	/**
	 * Four bytes, high byte first, keeping only the low 32 bits of value.
	 */
	public TalritiaBuffer putUnsignedInt(long value)
	{
		this.buffer.put(toUnsignedInt(value));
		return this;
	}


	public long getLong(int index)
	{
		return buffer.getLong(index);
	}
	
	public TalritiaBuffer putLong(int index, long value)
	{
		this.buffer.putLong(index, value);
		return this;
	}

	
	public TalritiaBuffer putUnsignedInt(int index, long value)
	{
		byte[] bytes = toUnsignedInt(value);
		for (int i = 0; i < bytes.length; i++)
		{
			this.buffer.put(index + i, bytes[i]);
		}
		return this;
	}
	
	public float getFloat()
	{
		return buffer.getFloat();
	}

	public TalritiaBuffer putFloat(float value)
	{
		this.buffer.putFloat(value);
		return this;
	}

	public float getFloat(int index)
	{
		return buffer.getFloat(index);
	}

	public TalritiaBuffer putFloat(int index, float value)
	{
		this.buffer.putFloat(index, value);
		return this;
	}

	public double getDouble()
	{
		return buffer.getDouble();
	}

	public TalritiaBuffer putDouble(double value)
	{
		this.buffer.putDouble(value);
		return this;
	}

	public double getDouble(int index)
	{
		return buffer.getDouble(index);
	}

	public TalritiaBuffer putDouble(int index, double value)
	{
		this.buffer.putDouble(index, value);
		return this;
	}

	public String getHexDump()
	{
		return buffer.getHexDump();
	}

	public String getHexDump(int index)
	{
		return buffer.getHexDump(index);
	}

	public TalritiaBuffer skip(int size)
	{
		this.buffer.skip(size);
		return this;
	}

	/**
	 * The length prefix and the bytes both come from stringToByte; null is written as an empty
	 * string, so it reads back as "" and not null.
	 */
	public TalritiaBuffer putString(String str)
	{
		byte[] data = stringToByte(str);
		this.buffer.put(data);
		return this;
	}

	public TalritiaBuffer putBytes(byte[] param)
	{
		buffer.putInt(param.length);
		buffer.put(param);
		return this;
	}

	/**
	 * readLength checks the 4-byte count that putBytes wrote against the bytes left, so a bad
	 * count throws before any array is allocated.
	 */
	public byte[] getBytes()
	{
		int length = readLength(1);
		byte[] ret = new byte[length];
		buffer.get(ret);
		return ret;
	}

	public TalritiaBuffer putShorts(short[] param)
	{
		buffer.putInt(param.length);
		for (short i : param)
		{
			buffer.putShort(i);
		}
		return this;
	}

	/**
	 * readLength(2) limits the count to remaining/2; e.g. with 9 bytes left, a count of 5 throws.
	 */
	public short[] getShorts()
	{
		int length = readLength(2);
		short[] ret = new short[length];
		for (int i = 0; i < length; i++)
		{
			ret[i] = buffer.getShort();
		}
		return ret;
	}

	public TalritiaBuffer putInts(int[] param)
	{
		buffer.putInt(param.length);
		for (int i : param)
		{
			buffer.putInt(i);
		}
		return this;
	}

	public int[] getInts()
	{
		int length = readLength(4);
		int[] ret = new int[length];
		for (int i = 0; i < length; i++)
		{
			ret[i] = buffer.getInt();
		}
		return ret;
	}

	public TalritiaBuffer putLongs(long[] param)
	{
		buffer.putInt(param.length);
		for (long i : param)
		{
			buffer.putLong(i);
		}
		return this;
	}

	public long[] getLongs()
	{
		int length = readLength(8);
		long[] ret = new long[length];
		for (int i = 0; i < length; i++)
		{
			ret[i] = buffer.getLong();
		}
		return ret;
	}

	public TalritiaBuffer putBoolean(boolean param)
	{
		buffer.put((byte) (param ? 1 : 0));

		return this;
	}

	/**
	 * Only the byte 1 is true; any other value, such as 2, reads as false.
	 */
	public boolean getBoolean()
	{
		return buffer.get() == 1;
	}

	/**
	 * The count takes 4 bytes and each element takes one, which is why getBooleans checks with
	 * element size 1.
	 */
	public TalritiaBuffer putBooleans(boolean[] param)
	{
		buffer.putInt(param.length);
		for (boolean b : param)
		{
			putBoolean(b);
		}
		return this;
	}

	public boolean[] getBooleans()
	{
		int length = readLength(1);
		boolean[] ret = new boolean[length];
		for (int i = 0; i < length; i++)
		{
			ret[i] = getBoolean();
		}
		return ret;
	}

	public TalritiaBuffer putStrings(String[] param)
	{
		// The count is a single unsigned byte, so at most 255 strings fit.
		if (param.length > 255)
		{
			throw new IllegalArgumentException("more than 255 strings: " + param.length);
		}
		// Counts from 128 to 255 become negative bytes that getStrings masks back; e.g. 200 is
		// stored as -56 and read as 200.
		buffer.put((byte) param.length);
		for (String s : param)
		{
			putString(s);
		}
		return this;
	}

	/**
	 * A malformed element comes back as "" and reading goes on, because getString has already
	 * consumed that element's bytes.
	 */
	public String[] getStrings()
	{
		// unsigned byte, as putStrings writes it
		int length = buffer.get() & 0xff;
		String[] ret = new String[length];
		for (int i = 0; i < length; i++)
		{
			ret[i] = getString();
		}
		return ret;
	}

	/**
	 * Reads the whole length-prefixed block before decoding, so the position ends after the
	 * string, then decodes one char at a time from the top 4 bits of each lead byte. Any malformed
	 * sequence turns the whole result into "", never a partial string.
	 */
	public String getString()
	{
		// the length prefix is written as an unsigned 16-bit value
		int len = buffer.getUnsignedShort();
		// A length beyond the bytes left throws BufferUnderflowException here; that exception is
		// not turned into "".
		byte[] bytes = new byte[len];
		buffer.get(bytes);

		StringBuffer str = new StringBuffer(len);
		int count = 0;

		try
		{
			while (count < len)
			{
				int c = bytes[count] & 0xff;

				// Lead bytes 0x00-0x7F are one-byte chars, 0xC0-0xDF start two bytes and 0xE0-0xEF
				// start three; 0x80-0xBF and 0xF0-0xFF fall to default.
				switch (c >> 4)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				{
					count++;
					str.append((char) c);
				}
					break;

				// e.g. 0xC3 0xA9 gives (0x03<<6)+0x29 = 0xE9; 0xC0 0x80 gives char 0, which is the
				// form stringToByte writes for it.
				case 12:
				case 13:
				{
					count += 2;
					// Checked after advancing, so a lead byte near the end cannot read past len.
					if (count > len)
					{
						throw new IllegalAccessException();
					}
					int c2 = bytes[count - 1];
					if ((c2 & 0xC0) != 0x80)
						throw new IllegalAccessException();
					str.append((char) (((c & 0x1F) << 6) + ((c2 & 0x3F) << 0)));
				}
					break;

				// e.g. 0xE4 0xB8 0xAD gives (0x4<<12)+(0x38<<6)+0x2D = 0x4E2D.
				case 14:
				{
					count += 3;
					if (count > len)
					{
						throw new IllegalAccessException();
					}
					int c2 = bytes[count - 2];
					int c3 = bytes[count - 1];
					if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
						throw new IllegalAccessException();
					str.append((char) (((c & 0x0F) << 12) + ((c2 & 0x3F) << 6) + ((c3 & 0x3F) << 0)));
				}
					break;

				default:
					throw new IllegalAccessException();
				}
			}
		}
		catch (IllegalAccessException e)
		{
			// IllegalAccessException serves only as the internal signal for malformed bytes; it
			// never leaves this method.
			return "";
		}

		return new String(str);
	}

	/**
	 * Works in two passes: the first sums the encoded size so the length can be written first, and
	 * the second emits the bytes. Chars 0x0001-0x007F take one byte, char 0 and 0x0080-0x07FF take
	 * two, and the rest take three; a surrogate pair is encoded as two chars, six bytes in all.
	 */
	private byte[] stringToByte(String str)
	{
		if (str == null)
		{
			str = "";
		}
		ByteList list = new ArrayByteList();
		int strlen = str.length();
		int utflen = 0;
		int c = 0;

		char[] charr = new char[strlen];
		str.getChars(0, strlen, charr, 0);
		for (int i = 0; i < strlen; i++)
		{
			c = charr[i];
			// Char 0 fails this test and takes the two-byte path, so no raw zero byte is ever
			// written.
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				utflen++;
			}
			else if (c > 0x07FF)
			{
				utflen += 3;
			}
			else
			{
				utflen += 2;
			}
		}

		// The 2-byte big-endian length counts encoded bytes, not chars; "aé" gives 3. Above 65535
		// it could not hold the length, so such a string is refused.
		if (utflen > 65535)
		{
			throw new IllegalArgumentException("encoded string longer than 65535 bytes: " + utflen);
		}
		// Big-endian, whatever order() is set to.
		list.add((byte) ((utflen >>> 8) & 0xFF));
		list.add((byte) ((utflen >>> 0) & 0xFF));
		for (int i = 0; i < strlen; i++)
		{
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				list.add((byte) c);
			}
			else if (c > 0x07FF)
			{
				list.add((byte) (0xE0 | ((c >> 12) & 0x0F)));
				list.add((byte) (0x80 | ((c >> 6) & 0x3F)));
				list.add((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
			else
			{
				list.add((byte) (0xC0 | ((c >> 6) & 0x1F)));
				list.add((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
		}
		return list.toArray();
	}


	/**
	 * Reads the 4-byte count and throws BufferUnderflowException for a negative count or one
	 * needing more bytes than remain; e.g. 10 bytes left with element size 4 allow at most 2. The
	 * count stays consumed when it throws.
	 */
	private int readLength(int elementSize)
	{
		int length = buffer.getInt();
		if (length < 0 || length > buffer.remaining() / elementSize)
		{
			throw new BufferUnderflowException();
		}
		return length;
	}

	private byte toUnsigned(short value)
	{
		return toHH(value, 1)[0];
	}
	
	private byte[] toUnsignedShort(int value)
	{
		return toHH(value, 2);
	}

	private byte[] toUnsignedInt(long value)
	{
		return toHH(value, 4);
	}

	/**
	 * Big-endian: the last byte takes the lowest 8 bits; e.g. 0x1234 with length 2 gives {0x12,
	 * 0x34}. Bits above length*8 are dropped.
	 */
	private byte[] toHH(long value, int length)
	{
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--)
		{
			bytes[i] = (byte)(((value >> ((length - i - 1) * 8)) & 0xFF));
		}
		return bytes;
	}



}
