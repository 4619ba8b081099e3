package org.bitbucket.jaltaro.file2obj;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * The method of storing data within an object file.
 *
 */
public enum StorageType {
	S8(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// sign-extend bytes to 16 bits
			while (src.hasRemaining()) {
				byte b = src.get();
				// Sign-extends, so 0x80 becomes 0xFF80.
				dest.writeU16(b);
			}
		}

		@Override
		public int getStorageSizeBytes(int length) {
			return length*2;
		}
		
		@Override
		public String getCType() {
			return "char";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getS8(bb);
		}
		
	},
	U8(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// zero-pad bytes to 16 bits
			while (src.hasRemaining()) {
				byte b = src.get();
				// Zero-extends, so 0x80 becomes 0x0080.
				dest.writeU16(b&0xff);
			}
		}

		@Override
		public int getStorageSizeBytes(int length) {
			return length*2;
		}

		@Override
		public String getCType() {
			return "unsigned char";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getU8(bb);
		}
		
	},
	S16_LE(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// simply write 16-bit data, padding up to word-size if needed
			write16LE(dest, src);
		}
		
		@Override
		public int getStorageSizeBytes(int length) {
			return roundUpEven(length);
		}
		
		@Override
		public String getCType() {
			return "short";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			// The cast gives the signed value, so 0xFFFE becomes -2.
			return (short) getU16LE(bb);
		}
		
		@Override
		protected void setByteOrder(ByteBuffer bbdup) {
			bbdup.order(ByteOrder.LITTLE_ENDIAN);
		}
		
	},
	S16_BE(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// simply write 16-bit data, padding up to word-size if needed
			write16BE(dest, src);
		}
		
		@Override
		public int getStorageSizeBytes(int length) {
			return roundUpEven(length);
		}
		
		@Override
		public String getCType() {
			return "short";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return (short) getU16BE(bb);
		}
		
		@Override
		protected void setByteOrder(ByteBuffer bbdup) {
			bbdup.order(ByteOrder.BIG_ENDIAN);
		}
		
	},
	U16_LE(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// simply write 16-bit data, padding up to word-size if needed
			write16LE(dest, src);
		}
		
		@Override
		public int getStorageSizeBytes(int length) {
			return roundUpEven(length);
		}
		
		@Override
		public String getCType() {
			return "unsigned short";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getU16LE(bb);
		}
		
		@Override
		protected void setByteOrder(ByteBuffer bbdup) {
			bbdup.order(ByteOrder.LITTLE_ENDIAN);
		}
		
	},
	U16_BE(true) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// simply write 16-bit data, padding up to word-size if needed
			write16BE(dest, src);
		}
		
		@Override
		public int getStorageSizeBytes(int length) {
			return roundUpEven(length);
		}
		
		@Override
		public String getCType() {
			return "unsigned short";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getU16BE(bb);
		}
		
		@Override
		protected void setByteOrder(ByteBuffer bbdup) {
			bbdup.order(ByteOrder.BIG_ENDIAN);
		}
		
	},
	DW_FORM_BLOCK(false) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// nothing written to target data
		}

		@Override
		public int getStorageSizeBytes(int length) {
			return 0;
		}

		@Override
		public String getCType() {
			return "";
		}
				
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getU8(bb);
		}

		@Override
		public void writeDWTagConstantValue(ByteBufferBuilder bbb, BinaryObject bobj) {
			bbb.writeU8(DW_FORM_BLOCK_CODE);
			int len = bobj.getLength();
			// Writes the form code, then the length in unsigned LEB128 (300 is AC 02), then the
			// bytes.
			bbb.encodeLEB128U(len);
			bbb.writeBuffer(bobj.getObject());
		}
		
	},
	DW_FORM_STRING(false) {
		@Override
		public void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src) {
			// nothing written to target data
		}
		
		@Override
		public int getStorageSizeBytes(int length) {
			return 0;
		}
		
		@Override
		public String getCType() {
			return "";
		}
		
		@Override
		public int nextInteger(ByteBuffer bb) {
			return getU8(bb);
		}
		
		@Override
		public void writeDWTagConstantValue(ByteBufferBuilder bbb, BinaryObject bobj) {
			bbb.writeU8(DW_FORM_STRING_CODE);
			// An embedded zero would end the string early, so it is rejected. The form code has
			// already been written when this throws.
			assertNoNullBytes(bobj.getObject());
			bbb.writeBuffer(bobj.getObject());
			bbb.writeZero(); // to add trailing NUL byte
		}

		private void assertNoNullBytes(ByteBuffer bbuf) {
			// This check advances the position of the buffer it is given.
			while (bbuf.hasRemaining()) {
				if (bbuf.get() == 0) {
					throw new IllegalArgumentException("String constants cannot contain embedded null characters; found one at position "
						+ (bbuf.position() - 1)
					);
				}
			}
		}
	}
	;
	// different data storage types
	// S8 = string
	// U8 = non-ascii data
	// U16_LE = little-endian
	// U16_BE = big-endian

	private final boolean istarget;

	/**
	 * Target types write every source byte into a 16-bit word. Debug types write no section data
	 * and take no storage.
	 */
	private StorageType(boolean istarget) {
		this.istarget = istarget;
	}
	
	public abstract void writeToSectionData(ByteBufferBuilder dest, ByteBuffer src);
	public abstract int nextInteger(ByteBuffer bb);
	
	/**
	 * Get whether this encoding represents target data;
	 * otherwise, it represents debug data.
	 */
	public boolean isTargetData() {
		return istarget;
	}
	
	/**
	 * Get whether this encoding represents debug data;
	 * otherwise, it represents target data.
	 */
	public boolean isDebugData() {
		return ! isTargetData();
	}
	
	/**
	 * Round up a length to the next even number.
	 * @return if the length is odd, it is incremented; otherwise same
	 */
	static int roundUpEven(int length) {
		// 5 becomes 6, and 6 stays 6.
		return (length + 1) & ~1;
	}
	
	/**
	 * Write format in little-endian format, zero-padding
	 * if an odd number of bytes are in the buffer.
	 * @param dest destination builder
	 * @param src source buffer
	 */
	protected void write16LE(ByteBufferBuilder dest, ByteBuffer src) {
		while (src.hasRemaining()) {
			byte b0 = src.get();
			// A missing last byte becomes 0, so source 01 02 03 is written as 01 02 03 00.
			byte b1 = src.hasRemaining() ? src.get() : 0;
			dest.writeU8(b0);
			dest.writeU8(b1);
		}
	}
	
	/**
	 * Write format in big-endian format, zero-padding
	 * if an odd number of bytes are in the buffer.
	 * @param dest destination builder
	 * @param src source buffer
	 */
	protected void write16BE(ByteBufferBuilder dest, ByteBuffer src) {
		while (src.hasRemaining()) {
			byte b0 = src.get();
			// Each pair is swapped, so source 01 02 03 is written as 02 01 00 03.
			byte b1 = src.hasRemaining() ? src.get() : 0;
			dest.writeU8(b1);
			dest.writeU8(b0);
		}
	}

	/**
	 * Get an 8-bit unsigned integer from a buffer, with
	 * zero-padding at the end of the input.
	 */
	protected int getU8(ByteBuffer bb) {
		return bb.hasRemaining() ? (bb.get() & 0xff) : 0;
	}
	
	/**
	 * Get an 8-bit signed integer from a buffer, with
	 * zero-padding at the end of the input.
	 */
	protected int getS8(ByteBuffer bb) {
		return bb.hasRemaining() ? bb.get() : 0;
	}
	
	/**
	 * Get a 16-bit big-endian unsigned integer from
	 * a buffer, with zero-padding at the end of the input.
	 */
	protected int getU16BE(ByteBuffer bb) {
		int result = getU8(bb);
		// A lone last byte 0x12 reads as 0x1200.
		return (result << 8) | getU8(bb);
	}
	
	/**
	 * Get a 16-bit little-endian unsigned integer from
	 * a buffer, with zero-padding at the end of the input.
	 */
	protected int getU16LE(ByteBuffer bb) {
		int result = getU8(bb);
		// A lone last byte 0x12 reads as 0x0012.
		return result | (getU8(bb) << 8);
	}
	
	/**
	 * Get storage size in bytes for a data length
	 * @param length data length
	 * @return storage length in target bytes
	 */
	public abstract int getStorageSizeBytes(int length);
	
	/**
	 * Get the C type for this data type.
	 */
	public abstract String getCType();
	
	/**
	 * Get an iterator over a ByteBuffer's bytes.
	 * This method uses duplicate() to create a copy
	 * of a ByteBuffer, so it is safe from changes in
	 * buffer state if the original buffer position is
	 * changed.
	 */
	public Iterator<Integer> bufferIterator(ByteBuffer bb) {
		ByteBuffer bbdup = bb.duplicate();
		return new Iterator<Integer>() {

			@Override
			public boolean hasNext() {
				// The iterator ends only once nextInteger has consumed every byte of the copy.
				return bbdup.hasRemaining();
			}

			@Override
			public Integer next() {
				return nextInteger(bbdup);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	protected void setByteOrder(ByteBuffer bbdup) {
		// no-op!
	}

	public boolean isDebugInformation() {
		return false;
	}
	
	/**
	 * DWARF form codes, written ahead of a constant's value.
	 */
	private static final byte DW_FORM_BLOCK_CODE = 0x09;
	private static final byte DW_FORM_STRING_CODE = 0x08;
	
	/**
	 * If overridden, writes the tag value for a DW_TAG_CONSTANT.
	 * <br/><br/>
	 * This default version does nothing.
	 * @param bbb 
	 * 	 position pointer will be updated (IN/OUT)
	 * @param bobj
	 *   binary object, containing data to be written
	 */
	public void writeDWTagConstantValue(ByteBufferBuilder bbb, BinaryObject bobj) {
		// nothing to write for DW_TAG_CONSTANT
	}
	
	/**
	 * Get storage type by name (regardless of case).
	 * @param s name of storage type
	 * @return matching constant (never null)
	 * @throws IllegalArgumentException if no match
	 */
	public static StorageType of(String s) {
		for (StorageType st : values()) {
			// Matching ignores case, so "u16_le" gives U16_LE. A null name throws
			// NullPointerException.
			if (st.name().compareToIgnoreCase(s) == 0) {
				return st;
			}
		}
		throw new IllegalArgumentException("unknown storage format '"+s+"'");
	}
}
