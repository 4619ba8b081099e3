/*
 * Fixed COFF record lengths, in bytes; the private constructor blocks instantiation.
 */
package org.bitbucket.jaltaro.file2obj;

public class Coff {
	/**
	 * Record lengths, in bytes
	 */
	static final int SECTIONHEADER_LENGTH = 48,
	
		RELOCATIONENTRY_LENGTH = 12,
		SYMBOLTABLEENTRY_LENGTH = 18,
		FILEHEADER_LENGTH = 22;

	private Coff() {}
}
