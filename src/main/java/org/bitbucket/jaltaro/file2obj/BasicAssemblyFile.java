package org.bitbucket.jaltaro.file2obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/*
 * Assembly source output for the objects.
 */
public class BasicAssemblyFile implements StreamWritable {
	/**
	 * Holds the caller's list itself, so later changes to that list show here.
	 */
	private final List<BinaryObject> objects;
	
	public BasicAssemblyFile(List<BinaryObject> objects) {
		this.objects = objects;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		// assembly output is not supported; nothing is written
	}
}
