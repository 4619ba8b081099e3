package org.bitbucket.jaltaro.file2obj;

/**
 * Writes DWARF register-assignment records into a ByteBufferBuilder:
 * abbreviation code, location expression length, location expression,
 * null-terminated register name.
 */
public class DwarfRegisterAssigner {
	private final byte abbrevDWTagTIAssignRegister;
	private final ByteBufferBuilder bbb;
	
	public DwarfRegisterAssigner(byte abbrevDWTagTIAssignRegister, ByteBufferBuilder bbb) {
		this.abbrevDWTagTIAssignRegister = abbrevDWTagTIAssignRegister;
		this.bbb = bbb;
	}
	
	public DwarfRegisterAssigner reg(int n, String registerName) {
		// DW_OP_reg0 to DW_OP_reg31 are the single opcodes 0x50 to 0x6F. Larger register numbers
		// need regx.
		if (n < 0 || n >= 32)
			throw new IllegalArgumentException("DW_OP_reg[n] must be between 0 and 31, got " + n);
		bbb.writeU8(abbrevDWTagTIAssignRegister);
		bbb.writeU8((byte) 1); // length
		bbb.writeU8((byte) (0x50 + n)); // DW_OP_reg[n]
		bbb.writeNullTerminatedString(registerName);
		return this;
	}
	
	/**
	 * Writes a register assignment using DW_OP_regx;
	 * the length byte is filled in after the LEB128 register number is encoded.
	 */
	public DwarfRegisterAssigner regx(int n, String registerName) {
		bbb.writeU8(abbrevDWTagTIAssignRegister);
		// Remembers where the one-byte length placeholder goes.
		int pos = bbb.position();
		bbb.writeZero();
		bbb.writeU8((byte)0x90); // DW_OP_regx
		bbb.encodeLEB128U(n);
		// Counts the opcode plus the LEB128 bytes. For n = 40 this is 0x90, 0x28, so the length is
		// 2.
		int nlength = bbb.position() - pos - 1;
		bbb.writeU8((byte) nlength, pos);
		bbb.writeNullTerminatedString(registerName);
		return this;
	}
}
