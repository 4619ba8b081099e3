/*
 * Unit-checks the low-level encoders that the object file writer relies on. Covered are name
 * mangling, byte packing and reading back per StorageType, unsigned LEB128, and the COFF string
 * table. Small helpers build byte arrays from ints and drain ByteBuffers, so expected and actual
 * bytes compare directly with assertArrayEquals.
 */
package org.bitbucket.jaltaro.file2obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.junit.Test;

/**
 * The rules the object file rests on: names, packing, LEB128 and the string table.
 */
public class RulesTest {
	private static byte[] bytes(ByteBuffer bb) {
		// Copies only the bytes between position and limit, and advances the buffer's position
		// past them.
		byte[] b = new byte[bb.remaining()];
		bb.get(b);
		return b;
	}

	private static byte[] pack(StorageType type, int... src) {
		ByteBufferBuilder bbb = new ByteBufferBuilder();
		type.writeToSectionData(bbb, ByteBuffer.wrap(of(src)));
		return bytes(bbb.build());
	}

	private static byte[] of(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void nameMangling() {
		assertEquals("_x", BasicCoffFile.mangleVariableName("x"));
		assertEquals("_b__1a", BasicCoffFile.mangleVariableName("a::b"));
		// With two qualifiers the namespaces are encoded as Q2 followed by each length-prefixed
		// name, as "_1a1b".
		assertEquals("_c__Q2_1a1b", BasicCoffFile.mangleVariableName("a::b::c"));
	}

	@Test
	public void storageTypePacking() {
		// Every input byte takes a 16-bit little-endian word. S8 sign-extends 0x80 into an ff high
		// byte, while U8 zero-fills it.
		assertArrayEquals(of(0x80, 0xff, 0x01, 0x00), pack(StorageType.S8, 0x80, 0x01));
		assertArrayEquals(of(0x80, 0x00, 0x01, 0x00), pack(StorageType.U8, 0x80, 0x01));
		// Sixteen-bit formats pair the bytes, and an odd trailing byte is padded with zero.
		assertArrayEquals(of(1, 2, 3, 0), pack(StorageType.U16_LE, 1, 2, 3));
		assertArrayEquals(of(2, 1, 0, 3), pack(StorageType.S16_BE, 1, 2, 3));
		assertEquals(4, StorageType.U16_BE.getStorageSizeBytes(3));
		// The sizes are 4 bytes for three packed bytes and 6 for three widened bytes.
		assertEquals(6, StorageType.S8.getStorageSizeBytes(3));

		Iterator<Integer> it = StorageType.S16_LE.bufferIterator(ByteBuffer.wrap(of(0xfe, 0xff, 0x12)));
		// The iterator reads back the same pairing: fe ff little-endian is 0xfffe, which is -2
		// when signed. The lone 0x12 comes back as 0x12.
		assertEquals(-2, (int) it.next());
		assertEquals(0x12, (int) it.next());
		it = StorageType.U16_BE.bufferIterator(ByteBuffer.wrap(of(0xfe, 0xff, 0x12)));
		assertEquals(0xfeff, (int) it.next());
		assertEquals(0x1200, (int) it.next());
		it = StorageType.DW_FORM_BLOCK.bufferIterator(ByteBuffer.wrap(of(0x80)));
		assertEquals(0x80, (int) it.next());
		assertFalse(it.hasNext());
	}

	@Test
	public void unsignedLeb128() {
		assertArrayEquals(of(0x00, 0x7f, 0x80, 0x01, 0xac, 0x02),
				bytes(new ByteBufferBuilder().encodeLEB128U(0).encodeLEB128U(127).encodeLEB128U(128).encodeLEB128U(300).build()));
	}

	@Test
	public void stringTable() {
		BasicCoffFile.StringTable stable = new BasicCoffFile.StringTable();
		ByteBuffer out = BasicCoffFile.newBufferLE(32);
		// Names of up to eight characters are written inline and NUL-padded. Longer names become
		// four zero bytes plus their offset in the table.
		stable.write("FP", out);
		stable.write(".debug_info", out);
		stable.write("1234567", out);
		// A repeated name reuses its first offset, 4, instead of being stored twice.
		stable.write(".debug_info", out);
		out.flip();
		assertArrayEquals(of('F', 'P', 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 4, 0, 0, 0,
				'1', '2', '3', '4', '5', '6', '7', 0,
				0, 0, 0, 0, 4, 0, 0, 0), bytes(out));
		assertEquals(Integer.valueOf(16), stable.add("12345678"));
		ByteBuffer table = stable.getTable().order(ByteOrder.LITTLE_ENDIAN);
		// The first four bytes hold the total length: 4 for the length field, 12 for
		// ".debug_info\0", and 9 for "12345678\0", which is 25.
		assertEquals(25, table.getInt());
		assertEquals(".debug_info", new String(bytes(table), 0, 11));
	}
}
