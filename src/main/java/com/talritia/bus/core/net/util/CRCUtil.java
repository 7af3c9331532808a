/*
 * Computes a 16-bit CRC over bytes using a 16-entry nibble table, and XORs data in place with a
 * repeating 4-byte key.
 */
package com.talritia.bus.core.net.util;

public class CRCUtil {
	private final static int[] CRC16_TABLE = { 0x0000, 0x1021, 0x2042, 0x3063,
			0x4084, 0x50A5, 0x60C6, 0x70E7, 0x8108, 0x9129, 0xA14A, 0xB16B,
			0xC18C, 0xD1AD, 0xE1CE, 0xF1EF };

	public static int getCRC16(byte[] data) {
		int crc = 0x0000;
		for (byte d : data) {
			short b = (short) (d & 0xff);
			short tem = (short) ((crc >> 12) & 0xff);

			crc <<= 4;
			crc &= 0xffff;
			// The CRC's top nibble XOR the data nibble picks the table entry, with the high nibble
			// handled first and then the low one.
			crc ^= CRC16_TABLE[(tem ^ (b >> 4)) & 0xffff];
			crc &= 0xffff;

			tem = (short) ((crc >> 12) & 0xff);

			crc <<= 4;
			crc &= 0xffff;
			crc ^= CRC16_TABLE[(tem ^ ((b & 0x0f))) & 0xffff];
			crc &= 0xffff;
		}

		return crc;
	}

	/**
	 * Enc data
	 * 
	 * @param data
	 *            data
	 * @param key
	 *            key
	 * @return byte[] data
	 */
	public static byte[] xorData(byte[] data, int key) {
		int keys[] = new int[4];
		for (int i = 3; i >= 0; i--) {
			keys[i] = (key >> (8 * i)) & 0xFF;
		}
		for (int i = 0; i < data.length; i++) {
			// Data byte i uses key byte i % 4, lowest key byte first. The passed array itself is
			// changed.
			int k = keys[(i % 4)];
			data[i] = (byte) ((data[i] ^ k) & 0xFF);
		}
		return data;
	}

}
