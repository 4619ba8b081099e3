package org.bitbucket.jaltaro.file2obj;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that can be written to an output stream
 *
 */
public interface StreamWritable {
	/**
	 * Write this object to an output stream.
	 * Implementors should implement the business
	 * logic here.
	 * @param os output stream
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException;
}
