package org.bitbucket.jaltaro.file2obj;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects bytes (little-endian for multi-byte values) and builds a ByteBuffer from them.
 */
public class ByteBufferBuilder {
	private final List<Byte> bytes;
	private final Charset charset;
	
	public ByteBufferBuilder() {
		this.bytes = new ArrayList<Byte>();
		// getBytes with this charset replaces characters outside ASCII with '?'.
		this.charset = Charset.forName("ASCII");
	}
	
	public ByteBuffer build() {
		ByteBuffer result = ByteBuffer.allocate(bytes.size());
		for (byte b : bytes)
			result.put(b);
		// flip sets the limit to the byte count and the position to 0, so the buffer reads from
		// the start.
		result.flip();
		return result;
	}
	
	public ByteBufferBuilder writeZero() {
		bytes.add((byte) 0);
		return this;
	}

	public ByteBufferBuilder writeU8(byte n) {
		bytes.add(n);
		return this;
	}

	/**
	 * Overwrites the byte at a specific position in the stream.
	 */
	public ByteBufferBuilder writeU8(byte n, int pos) {
		// pos must be below size(), else this throws IndexOutOfBoundsException. It patches a byte
		// written earlier, such as a length placeholder.
		bytes.set(pos, n);
		return this;
	}
	
	public ByteBufferBuilder writeU16(int n) {
		// Low byte first; bits above 16 are dropped. Example: 0x1234 gives 0x34, then 0x12.
		writeU8((byte) (n >> 0));
		writeU8((byte) (n >> 8));
		return this;
	}

	public ByteBufferBuilder writeU32(int n) {
		writeU8((byte) (n >> 0));
		writeU8((byte) (n >> 8));
		writeU8((byte) (n >> 16));
		writeU8((byte) (n >> 24));
		return this;
	}

	public ByteBufferBuilder writeZeros(int n) {
		for (int i = 0; i < n; i++)
			writeU8((byte) 0);
		return this;
	}
	
	public ByteBufferBuilder writeNullTerminatedString(String s) {
		for (byte b: s.getBytes(charset)) {
			writeU8(b);
		}
		writeZero();
		return this;
	}

	public ByteBufferBuilder writeByteArray(byte[] barray) {
		for (byte b : barray)
			writeU8(b);
		return this;
	}
	
	/**
	 * Encodes an integer as unsigned LEB128
	 * and writes it to the buffer.
	 */
	public ByteBufferBuilder encodeLEB128U(int n) {
		// Unsigned shift treats negative input as a 32-bit unsigned value, which takes 5 bytes.
		// Example: 300 gives 0xAC, 0x02. Zero gives the single byte 0x00.
		do {
			byte b = (byte)(n & 0x7f);
			n >>>= 7;
			if (0 != n)
				b |= (byte)0x80;
			bytes.add(b);
		} while (0 != n);
		return this;
	}

	/**
	 * Gets the number of bytes written to this ByteBufferBuilder in total.
	 */
	public int size() {
		return bytes.size();
	}
	
	/**
	 * For lack of a better phrase, 'intended write position'
	 */
	public int position() {
		// The index the next written byte will take, for use with writeU8(byte, int).
		return bytes.size();
	}

	public ByteBufferBuilder writeBuffer(ByteBuffer src) {
		while (src.hasRemaining()) {
			// Consumes src, so its position ends at its limit.
			bytes.add(src.get());
		}
		return this;
	}
	
	private static void writeByteList(OutputStream os, Iterator<Byte> it, byte[] bbuf) throws IOException {
		int i = 0;
		while (i < bbuf.length && it.hasNext())
			bbuf[i++] = it.next();
		// Only the filled part is written, so the last chunk may be shorter.
		os.write(bbuf, 0, i);
	}

	public void writeToStream(OutputStream os, int chunksize) throws IOException {
		Iterator<Byte> it = bytes.iterator();
		// chunksize must be positive. With 0, no byte is consumed and the loop never ends.
		byte[] bbuf = new byte[chunksize];
		while (it.hasNext())
			writeByteList(os, it, bbuf);
	}

	@Override
	public String toString() {
		return "[ByteBufferBuilder size=" + size() + " position=" + position() + "]";
	}
	
	private static final Pattern
		hexPattern = Pattern.compile("^([0-9A-Fa-f]{2}\\s*)*$"),
		hexBytePattern = Pattern.compile("[0-9A-Fa-f]{2}");

	/**
	 * Parses a hex string
	 * Two hex digits == one byte
	 * Whitespace between bytes is optional
	 * @throws IllegalArgumentException if the string is not valid hex
	 */
	public static ByteBuffer parseHex(String hexBytes) {
		// The whole string must be digit pairs, each optionally followed by whitespace. "0A 1b"
		// passes. "abc" and " 0A" throw. An empty string passes and gives an empty buffer.
		if (!hexPattern.matcher(hexBytes).find())
			throw new IllegalArgumentException(hexBytes);

		ByteBufferBuilder bbb = new ByteBufferBuilder();		
		Matcher m = hexBytePattern.matcher(hexBytes);
		while (m.find()) {
			String bstr = m.group();
			// The cast keeps the low 8 bits, so "FF" is stored as byte -1.
			bbb.writeU8((byte) Integer.parseInt(bstr, 16));
		}
		return bbb.build();
	}

	/**
	 * Copies the remaining bytes of a buffer into a new buffer,
	 * leaving the source position unchanged.
	 */
	public static ByteBuffer copyBuffer(ByteBuffer data) {
		// Reading from a duplicate leaves the caller's position unchanged.
		ByteBuffer src = data.duplicate();
		ByteBuffer bbuf = ByteBuffer.allocate(src.remaining());
		bbuf.put(src);
		bbuf.flip();
		return bbuf;
	}
	
	public static ByteBuffer copyBuffer(List<Byte> src) {
		ByteBuffer bbuf = ByteBuffer.allocate(src.size());
		copyBufferTo(bbuf, src);
		bbuf.flip();
		return bbuf;
	}
	
	public static void copyBufferTo(ByteBuffer dst, List<Byte> src) {
		for (byte b : src)
			dst.put(b);
	}

	/**
	 * Convenience method to allow other buffers to be appended to a ByteBufferBuilder
	 */
	public void append(ByteBufferBuilder other) {
		// Takes the other builder's bytes as they are now. Later writes to other do not show here.
		bytes.addAll(other.bytes);
	}
}
