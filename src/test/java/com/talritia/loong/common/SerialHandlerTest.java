/*
 * Writes a list of two records to bytes through SerialHandler and reads them back given only the
 * record class. It checks that ids and names, including a non-ASCII one, come back in order.
 */
package com.talritia.loong.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerialHandlerTest {

	public static class Item extends AbstractBaseData {
		int id;
		String name;

		public Item() {
		}

		Item(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * toBytes and initFrom must write and read the same fields in the same order, an int then
		 * a UTF string, or every later record misparses.
		 */
		@Override
		public void toBytes(DataOutputStream dos) throws IOException {
			dos.writeInt(id);
			dos.writeUTF(name);
		}

		@Override
		public void initFrom(DataInputStream dis) throws IOException {
			id = dis.readInt();
			name = dis.readUTF();
		}
	}

	@Test
	void aListOfRecordsRoundTrips() {
		byte[] bytes = new SerialHandler<>(List.of(new Item(1, "剑"), new Item(2, "shield")), Item.class).toBytes();

		List<Item> got = new SerialHandler<>(null, Item.class).parseFrom(bytes);

		assertEquals(2, got.size());
		assertEquals(1, got.get(0).id);
		assertEquals("剑", got.get(0).name);
		assertEquals(2, got.get(1).id);
		assertEquals("shield", got.get(1).name);
	}
}
