package org.bitbucket.jaltaro.file2obj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A simple immutable binary object in target data format 
 * or debug format
 */
public class BinaryObject {
	private final String name;
	private final String section;
	private final StorageType type;
	private final ByteBuffer object;
	
	private BinaryObject(Builder b) {
		this.name = b.name;
		this.section = b.section;
		// One of the from* methods must have run first. Otherwise b.object is null and this throws
		// NullPointerException. The read-only view blocks writes through this object.
		this.object = b.object.asReadOnlyBuffer();
		this.type = b.type;
	}

	/**
	 * Gets the name of the object.
	 * 
	 * Formatting mimics that of C++ namespaces/qualified names, 
	 * i.e. segments delimited by ::
	 */
	public String getName() { return name; }
	
	/**
	 * Gets the section where the object is to be stored
	 */
	public String getSectionName() { return section; }
	
	/**
	 * Gets (a read-only) view of the object
	 */
	public ByteBuffer getObject() { return object.duplicate(); }

	public StorageType getType() { return type; }

	public int getLength() {
		// Stays constant, because getObject hands out duplicates whose position changes never
		// reach this buffer.
		return object.remaining();
	}
	
	/**
	 * Gets the number of bytes needed to store this object
	 * in its storage type
	 */
	public int getStorageSizeBytes() {
		// A null type makes this throw NullPointerException.
		return getType().getStorageSizeBytes(getLength());
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		String name;
		String section;
		StorageType type;
		ByteBuffer object;
		
		/**
		 * Name, section and type may stay null. Only the data must be set.
		 */
		public BinaryObject build() {
			return new BinaryObject(this);
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder section(String section) {
			this.section = section;
			return this;
		}

		public Builder type(StorageType type) {
			this.type = type;
			return this;
		}

		/**
		 * The file is closed even when reading fails.
		 */
		public Builder fromFile(File f) throws IOException {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				return this.fromStream(fis);
			} finally {
				if (null != fis)
					fis.close();
			}
		}

		public Builder fromString(String s) {
			// Encodes with the platform default charset, so non-ASCII literals can give different
			// bytes on different machines.
			object = ByteBuffer.wrap(s.getBytes());
			return this;
		}

		public Builder fromByteBuffer(ByteBuffer src) {
			object = ByteBufferBuilder.copyBuffer(src);
			return this;
		}
		
		public Builder fromStream(InputStream is) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			final int bufsz = 1024;
			byte[] buf = new byte[bufsz];
			while (true) {
				int n = bis.read(buf);
				// read returns -1 only at end of stream. The stream is not closed here. fromFile
				// closes its own.
				if (0 > n)
					break;
				baos.write(buf, 0, n);
			}
			object = ByteBuffer.wrap(baos.toByteArray());
			return this;
		}
	}
}
