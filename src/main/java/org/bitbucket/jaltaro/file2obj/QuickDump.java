/*
 * Reads the object file named by the first argument and prints its file header, string table,
 * symbol table and each section's header, data and relocation entries as text and hex. dumpHeaders
 * takes the symbol table location from the file header. It seeks past that table to read the
 * string table first, because symbol and section names are resolved while they are built. It then
 * reads the symbols and returns to just after the file header to read the section headers one
 * after another. Symbols are kept in a map keyed by raw table index, and relocation entries
 * resolve their symbol index through that map.
 */
package org.bitbucket.jaltaro.file2obj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuickDump {

	/**
	 * Only IOException is handled here: its stack trace is printed and the process exits with
	 * status 1; other exceptions propagate.
	 */
	public static void main(String[] args) {
		try {
			File file = new File(args[0]);
			dumpHeaders(file);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Decodes one symbol record at fixed little-endian offsets: name field at 0 (8 bytes), value
	 * at 8, section number at 12, storage class byte at 16. Byte 17 is read by readSymbols to
	 * decide whether an auxiliary record follows.
	 */
	static class SymbolTableEntry {
		private final ByteBuffer main;
		private final ByteBuffer aux;
		private final String name;
		private final StorageClass storageClass;
		private final int value;
		private final short sectionNumber;
		/**
		 * Shared empty buffer for symbols without an auxiliary record, so hasRemaining in toString
		 * is false for them.
		 */
		private static final ByteBuffer nullbuf = ByteBuffer.allocate(0).asReadOnlyBuffer();
		
		public SymbolTableEntry(ByteBuffer main, StringTable stable, ByteBuffer aux) {
			this.main = main.asReadOnlyBuffer();
			// asReadOnlyBuffer does not keep the source's byte order, so little-endian is set
			// again on the view.
			this.main.order(ByteOrder.LITTLE_ENDIAN);
			this.aux = aux.asReadOnlyBuffer();
			this.aux.order(ByteOrder.LITTLE_ENDIAN);
			name = stable.getString(this.main, 0);
			// An unknown storage class code yields null, which later formats as "null".
			storageClass = StorageClass.lookup(this.main.get(16));
			sectionNumber = this.main.getShort(12);
			value = this.main.getInt(8);
		}
		
		public static Map<Integer, SymbolTableEntry> readSymbols(FileChannel fc, StringTable stable, int symtab_length) throws IOException {
			Map<Integer, SymbolTableEntry> map = new LinkedHashMap<>();
			int naux;
			// i advances by one plus the number of auxiliary records, so keys are raw table
			// indices and symtab_length counts auxiliary slots too; a symbol at 0 with an aux
			// record uses indices 0 and 1, and the next symbol is keyed 2.
			for (int i = 0;  i < symtab_length;  i+=naux,i++) {
				ByteBuffer entry = ByteBuffer.allocate(Coff.SYMBOLTABLEENTRY_LENGTH);
				ByteBuffer aux = nullbuf;
				fc.read(entry);
				entry.flip();
				// Only a count byte equal to 1 reads an auxiliary record; any other value reads
				// none.
				naux = entry.get(17) == 0x01 ? 1 : 0;
				if (naux == 1) {
					aux = ByteBuffer.allocate(Coff.SYMBOLTABLEENTRY_LENGTH);
					fc.read(aux);
					aux.flip();
				}
				map.put(i, new SymbolTableEntry(entry, stable, aux));
			}
			return map;
		}

		public String getName() {
			return name;
		}
		
		public StorageClass getStorageClass() {
			return storageClass;
		}
		
		public int getValue() {
			return value;
		}
		
		public int getSectionNumber() {
			return sectionNumber;
		}
		
		public String getBriefDescription() {
			return String.format("%s %s = %08x section %d",
				getStorageClass(),
				getName(),
				getValue() & 0xffffffffL,
				getSectionNumber()
			);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s %s = %08x section %d",
					getStorageClass(),
					getName(),
					getValue() & 0xffffffffL,
					getSectionNumber()
				));
			// The auxiliary record is decoded as a 4-byte length followed by two 16-bit counts,
			// relocations and line numbers; a duplicate is read so the stored buffer's position
			// stays at 0 for later calls.
			if (aux.hasRemaining()) {
				ByteBuffer bbaux = aux.duplicate();
				bbaux.order(ByteOrder.LITTLE_ENDIAN);
				int len = bbaux.getInt();
				int nreloc = bbaux.getShort();
				int nlineno = bbaux.getShort();
				sb.append(String.format(" length=%d #reloc=%d #lineno=%d",
						len,
						nreloc,
						nlineno
				));
			}
			return sb.toString();
		}

	}
	
	enum StorageClass {
		NULL(0),
		AUTO(1),
		EXT(2),
		STAT(3),
		REG(4),
		EXTREF(5),
		FILE(103)
		;
		
		private final byte code;
		
		StorageClass(int code) {
			this.code = (byte)code;
		}
		
		private byte getCode() {
			return code;
		}
		
		public String toString() {
			return "C_"+name();
		}
		
		/**
		 * Static fields of an enum initialise after its constants, so values() is complete when
		 * this map is built.
		 */
		private static Map<Byte,StorageClass> lookupMap = createLookupMap();
		private static Map<Byte,StorageClass> createLookupMap() {
			Map<Byte,StorageClass> map = new HashMap<>();
			for (StorageClass sc : StorageClass.values()) {
				map.put(sc.getCode(), sc);
			}
			return Collections.unmodifiableMap(map);
		}
		
		/**
		 * Look up storage class from code.
		 * @return StorageClass, or null if no matching storage class
		 */
		public static StorageClass lookup(byte code) {
			return lookupMap.get(code);
		}
	}
	
	interface StringTable {
		public String getString(int n);
		public String getString(ByteBuffer bbuf, int pos);
	}
	
	static class CoffStringTable implements StringTable {
		private final Map<Integer,String> strings;
		private final Charset charset = Charset.forName("ASCII");
		
		/**
		 * Scanning starts at offset 4, skipping the length word, so map keys are byte offsets from
		 * the table start. Bytes "ab\0cd\0" after the length give 4 -> "ab" and 7 -> "cd".
		 * Trailing bytes without a NUL are not stored.
		 */
		public CoffStringTable(ByteBuffer bbuf) {
			// fill in map with strings from buffer
			int pos = 4;
			bbuf.position(pos);
			Map<Integer,String> strings = new LinkedHashMap<>();
			while (bbuf.hasRemaining()) {
				byte b = bbuf.get();
				if (b == 0) {
					// position is already past the NUL, hence the minus one.
					int len = bbuf.position() - pos - 1;
					byte[] sbytes = new byte[len];
					bbuf.position(pos);
					bbuf.get(sbytes);
					bbuf.get(); // for NUL terminator
					String s = new String(sbytes, charset);
					strings.put(pos, s);
					pos += len + 1;
				}
			}
			this.strings = Collections.unmodifiableMap(strings);
		}
		
		public static StringTable read(FileChannel fc) throws IOException {
			int sz = (int) fc.size();
			int pos = (int) fc.position();
			ByteBuffer stlen = ByteBuffer.allocate(4);
			stlen.order(ByteOrder.LITTLE_ENDIAN);
			fc.read(stlen);
			stlen.flip();
			int len = stlen.getInt();
			// The table must end exactly at end of file, and its length word counts itself: table
			// at 960 with length 40 needs a 1000-byte file.
			if (pos + len != sz) {
				throw new IllegalStateException("String table length from file size: "+(sz - pos)+", length in file: "+len);
			}
			ByteBuffer bbuf = ByteBuffer.allocate(len);
			stlen.rewind();
			// The length bytes are copied to the front so offsets within bbuf match the offsets
			// that name fields refer to; the following read fills the remaining len - 4 bytes.
			bbuf.put(stlen);

			fc.read(bbuf);
			bbuf.flip();
			return new CoffStringTable(bbuf);
		}
		
		public String getString(int n) {
			return strings.get(n);
		}
		
		/**
		 * Get string from an 8-byte buffer.
		 * @param bbuf - ByteBuffer containing the bytes to be decoded.
		 * @param pos - start position of the 8-byte block.
		 * @return decoded string.
		 */
		public String getString(ByteBuffer bbuf, int pos) {
			// Works on a slice of a duplicate so the caller's position is untouched; slicing
			// resets byte order, so little-endian is set afterwards.
			ByteBuffer bb = bbuf.duplicate();
			bb.position(pos);
			bb.limit(pos+8);
			bb = bb.slice();
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Only the first byte is tested; when it is zero, bytes 4-7 hold a string table
			// offset, and an offset with no stored string prints as "#" plus the offset, e.g.
			// "#123".
			if (bb.get(0) == 0) {
				// compressed string, stored in string table
				int i = bb.getInt(4);
				String s = getString(i);
				if (s == null) {
					s = "#"+i;
				}
				return s;
			} else {
				// normal string stored in 8-byte block
				byte[] name = new byte[8];
				bb.get(name);
				int i = 0;
				while (i<8 && name[i] != 0) i++;
				return new String(name, 0, i, charset);
			}
		}
		
		public String toString() {
			return strings.toString();
		}

	}
	
	static class RelocationEntry {
		private final int symbolIndex;
		private final SymbolTableEntry ste;
		private final int addr;
		private final Type type;
		private final short reserved;
		
		interface Type {
			public short getCode();
		}
		
		enum PredefinedType implements Type {
			R_RELLONG(0x0011),
			RM_RANGE(0x5000),
			RM_OBJ(0x5001),
			RM_DWARF_LENGTH(0x5002)
			;
			
			private final short code;
			
			PredefinedType(int icode) {
				code = (short)icode;
			}
			
			@Override
			public short getCode() {
				return code;
			}
			
			private static final Map<Short, Type> lookup = createLookupMap();
			private static Map<Short,Type> createLookupMap() {
				Map<Short, Type> map = new HashMap<>();
				for (Type type : PredefinedType.values()) {
					map.put(type.getCode(), type);
				}
				return Collections.unmodifiableMap(map);
			}
			
			/**
			 * Returns type corresponding to the code.
			 * @return type, or object expressing the unknown type
			 */
			public static Type of(short code) {
				Type type = lookup.get(code);
				if (type != null) {
					return type;
				}
				// Each unknown code gets a new anonymous Type, so two unknown types are never the
				// same object; code 0x0042 prints as "[unknown type 0042]".
				return new Type() {
					@Override
					public short getCode() {
						return code;
					}
					public String toString() {
						return String.format("[unknown type %04x]", getCode());
					}
				};
			}
		}
		
		public RelocationEntry(int addr, SymbolTableEntry symbolTableEntry, int symIndex, short reltype, short reserved) {
			this.addr = addr;
			this.ste = symbolTableEntry;
			this.symbolIndex = symIndex;
			this.type = PredefinedType.of(reltype);
			this.reserved = reserved;
		}

		static List<RelocationEntry> read(ByteBuffer entries, Map<Integer,SymbolTableEntry> symtable) {
			List<RelocationEntry> list = new ArrayList<>();
			// A duplicate keeps the caller's position and starts big-endian, so the order is set
			// here. Each record is read as 4-byte address, 4-byte symbol index, 2-byte reserved,
			// 2-byte type.
			ByteBuffer bbuf = entries.duplicate();
			bbuf.order(ByteOrder.LITTLE_ENDIAN);
			while (bbuf.hasRemaining()) {
				int addr = bbuf.getInt();
				int index = bbuf.getInt();
				short reserved = bbuf.getShort();
				short reltype = bbuf.getShort();
				// Indices that land on an auxiliary slot or lie outside the table give null,
				// printed as "null" in toString.
				SymbolTableEntry ste = symtable.get(index);
				RelocationEntry entry = new RelocationEntry(addr, ste, index, reltype, reserved);
				list.add(entry);
			}
			return list;
		}
		
		public String toString() {
			return String.format("%08x %s %d=%s  rsvd=%04x",
				addr,
				type,
				symbolIndex,
				ste == null ? "null" : ste.getBriefDescription(),
				reserved
			);
		}
		
	}
	
	/**
	 * Represents the contents of a section.
	 *
	 */
	static class Section {
		private final ByteBuffer header;
		private final ByteBuffer data;
		private final ByteBuffer relocData;
		private final List<RelocationEntry> relocationEntries;

		private final String name;
		private final int size;
		private final int pos;
		private final int flags;
		private final int relocPos;
		private final int relocCount;
		private final short memoryPageNumber;
		private final short reserved;
		
		/**
		 * Reads a section header at the channel's current position; offsets 8, 12, 28 and 36 of
		 * the header are not decoded.
		 */
		public Section(FileChannel fc, StringTable stable, Map<Integer,SymbolTableEntry> symtable) throws IOException {
			ByteBuffer sectionHeader = createBuffer(Coff.SECTIONHEADER_LENGTH);
			fc.read(sectionHeader);
			sectionHeader.flip();
			header = sectionHeader.asReadOnlyBuffer();
			name = stable.getString(sectionHeader,0);
			int rawsize = sectionHeader.getInt(16);
			pos = sectionHeader.getInt(20);
			relocPos = sectionHeader.getInt(24);
			relocCount = sectionHeader.getInt(32);
			flags = sectionHeader.getInt(40);
			reserved = sectionHeader.getShort(44);
			memoryPageNumber = sectionHeader.getShort(46);
			
			// A low flag byte of 0x10 means the raw size is in bytes; otherwise it counts 16-bit
			// words, so a raw size of 0x40 reads 128 bytes.
			if ((getFlags() & 0xff) == 0x10) {
				// copy section (attributes, debug info), sized in bytes
				size = rawsize;
			} else {
				// other sections, sized in 16-bit words
				size = rawsize * 2;
			}
			
			// The channel is moved to the section data and relocations, then restored here so the
			// next Section reads the header that follows this one.
			long headerEnd = fc.position();
			fc.position(this.pos);
			ByteBuffer raw = createBuffer(size);
			fc.read(raw);
			raw.flip();
			data = raw.asReadOnlyBuffer();
			fc.position(getRelocationEntryPosition());
			// A relocation count of zero gives an empty buffer and an empty entry list.
			ByteBuffer reloc = createBuffer(Coff.RELOCATIONENTRY_LENGTH*getRelocationEntryCount());
			fc.read(reloc);
			reloc.flip();
			relocData = reloc.asReadOnlyBuffer();
			relocationEntries = RelocationEntry.read(relocData, symtable);
			fc.position(headerEnd);
		}
		
		public String toString() {
			return (
				String.format("%s (%d bytes @ %d, reloc=%d entries @ %d, flags=%08x, reserved=%04x, memorypageNumber=%d)",
					getName(),
					getSize(),
					getPosition(),
					getRelocationEntryCount(),
					getRelocationEntryPosition(),
					getFlags(),
					reserved,
					getMemoryPageNumber()
				)
			);
		}
		
		public int getRelocationEntryPosition() {
			return relocPos;
		}
		
		public int getRelocationEntryCount() {
			return relocCount;
		}
		
		public int getMemoryPageNumber() {
			return memoryPageNumber;
		}
		
		public String getName() {
			return name;
		}

		public int getFlags() {
			return flags;
		}
		
		public int getSize() {
			return size;
		}
		
		public int getPosition() {
			return pos;
		}

		public ByteBuffer getHeader() {
			// Each call returns a new read-only view, so a caller moving its position does not
			// affect the stored buffer.
			return header.asReadOnlyBuffer();
		}
		
		public ByteBuffer getData() {
			return data.asReadOnlyBuffer();
		}

		public static Section read(FileChannel fc, StringTable stable, Map<Integer,SymbolTableEntry> symtable) throws IOException {
			return new Section(fc, stable, symtable);
		}
		
		public ByteBuffer getRelocationData() {
			return relocData.asReadOnlyBuffer();
		}
		
		public List<RelocationEntry> getRelocationEntries() {
			return relocationEntries;
		}
		
	}

	private static void dumpHeaders(File file) throws IOException {
		ByteBuffer mainHeader = createBuffer(Coff.FILEHEADER_LENGTH);
		FileInputStream fis = new FileInputStream(file);
		FileChannel fc = fis.getChannel();
		fc.read(mainHeader);
		mainHeader.flip();
		System.out.println("File header:");
		System.out.println(tohex(mainHeader));
		
		// File header fields: section count as a 16-bit value at offset 2, symbol table offset at
		// 8, symbol count at 12.
		int symtab_start = mainHeader.getInt(8);
		int symtab_length = mainHeader.getInt(12);
		int nsections = mainHeader.getShort(2);
		System.out.println(nsections+" sections");
		// Position just after the file header, where the section headers are read from once the
		// tables are loaded.
		long pos = fc.position();
		// The string table starts right after the symbol table: start plus count times the fixed
		// entry length.
		int stringtablePos = symtab_start + symtab_length * Coff.SYMBOLTABLEENTRY_LENGTH;
		fc.position(stringtablePos);
		StringTable stable = CoffStringTable.read(fc);
		fc.position(symtab_start);

		Map<Integer,SymbolTableEntry> stemap = SymbolTableEntry.readSymbols(fc, stable, symtab_length);

		System.out.println(stable);
		for (SymbolTableEntry ste : stemap.values()) {
			System.out.println(ste);
		}
		fc.position(pos);
		System.out.println("stringtable start="+stringtablePos);
		System.out.println("symtab start="+symtab_start+" length="+symtab_length);

		for (int i = 0;  i < nsections;  i++) {
			Section section = Section.read(fc,stable,stemap);
			System.out.println("SectionHeader #"+(i+1)+": "+section);
			System.out.println(tohex(section.getHeader()));
			System.out.println(tohex(section.getData()));
			System.out.println(tohex(section.getRelocationData()));
			int j = 0;
			for (RelocationEntry re : section.getRelocationEntries()) {
				System.out.print(String.format("%02d: ", j++));
				System.out.println(re);
			}
		}
		
		fis.close();
		
	}

	/**
	 * Create a byte buffer of specified length, with 
	 * little-endian byte order.
	 */
	private static ByteBuffer createBuffer(int len) {
		// Little-endian so absolute getInt and getShort decode the file's byte order.
		ByteBuffer bbuf = ByteBuffer.allocate(len);
		bbuf.order(ByteOrder.LITTLE_ENDIAN);
		return bbuf;
	}

	private static StringBuilder tohex(ByteBuffer bbuf) {
		return tohex(bbuf, new StringBuilder());
	}
	
	/**
	 * Bytes print as two-digit lowercase hex separated by single spaces, e.g. 0x01, 0xff gives "01
	 * ff"; an empty buffer appends nothing, and the duplicate leaves the caller's position
	 * unchanged.
	 */
	private static StringBuilder tohex(ByteBuffer bbuf, StringBuilder sb) {
		ByteBuffer bb = bbuf.duplicate();
		boolean first = true;
		while (bb.hasRemaining()) {
			if (first) {
				first = false;
			} else {
				sb.append(' ');
			}
			sb.append(String.format("%02x",bb.get()&0xff));
		}
		return sb;
	}

}
