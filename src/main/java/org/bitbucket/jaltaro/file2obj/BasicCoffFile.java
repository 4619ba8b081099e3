package org.bitbucket.jaltaro.file2obj;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic object file writer, creating a COFF object file with no optional headers.
 */
public class BasicCoffFile implements StreamWritable {
    /** Name of the DWARF debug info section. */
    private static final String SECTION_DEBUG_INFO = ".debug_info";

    /** Name of the DWARF abbreviation table section. */
    private static final String SECTION_DEBUG_ABBREV = ".debug_abbrev";

    static final String VERSION = "0.1.0";

    /** This provides the block of byte data that will be written to a file eventually. */
    private final ByteBufferBuilder bytes = new ByteBufferBuilder();

    /** Contains all of the section data for this object file. */
    private final SectionManager sectionManager = new SectionManager();

    /** Contains all of the binary object data that will go into this object file. */
    private final BinaryObjectManager binaryObjectManager = new BinaryObjectManager();

    /** symbol storage class: file name. */
    private static final byte C_FILE = 0x67;

    /** symbol storage class: external symbol. */
    private static final byte C_EXT = 0x02;

    /** symbol storage class: static symbol. */
    private static final byte C_STAT = 0x03;

    /** Write all register assignments as variables. These would be used for decoding in other tools. */
    static final boolean writeRegisterAssignments = false;

    /** Associate a {@link BinaryObject} with a file offset. */
    static class BinaryObjectReference {
        private final BinaryObject object;

        private final int offset;

        public BinaryObjectReference(BinaryObject object, int offset) {
            this.object = object;
            this.offset = offset;
        }

        public BinaryObject getObject() {
            return object;
        }

        public int getOffset() {
            return offset;
        }

        /**
         * An 18-byte symbol record. Its value is the offset in 16-bit words taken from addObject.
         */
        public ByteBuffer asSymbolTableEntry(StringTable stable, short sectionNumber, byte storageClass) {
            final ByteBuffer bbuf = newBufferLE(Coff.SYMBOLTABLEENTRY_LENGTH);

            // 8 bytes: symbol name
            stable.write(mangleVariableName(getObject().getName()), bbuf);

            // 4 bytes: symbol value offset
            bbuf.putInt(getOffset());

            // 2 bytes: section number
            bbuf.putShort(sectionNumber);

            // 2 bytes: symbol type (not relevant for C2800)
            bbuf.putShort((short)0);

            // 1 byte: storage class
            bbuf.put(storageClass);

            // 1 byte: auxillary symbol table entries
            bbuf.put((byte)0);

            bbuf.flip();
            return bbuf;
        }
    }

    /** Manage a collection of sections with automatic length and file offset determination. */
    static class SectionManager implements FileOffsetLocator, SectionNumberFinder {
        /** The collection of sections maintaining a specific order. */
        private final Map<String, Section> sections = new LinkedHashMap<>();

        private final Map<Section, Integer> sectionNumbers = new HashMap<>();

        /** Map sections to their offsets within the section data block. */
        private final Map<Section, Integer> dataOffsets = new HashMap<>();

        private final Map<Section, Integer> relocationOffsets = new HashMap<>();

        int sectionCount = 0;

        int dataLength = 0;

        int relocationLength = 0;

        /**
         * This starts at the length of the file header, and it grows by the header length of every
         * section added.
         */
        int dataStart = Coff.FILEHEADER_LENGTH;

        /**
         * Get the file offset of a section's data.
         * @param section {@code section}
         * @return {@code int}: an offset {@code 0} or greater
         */
        public int getDataOffset(Section section) {
            // Unboxing throws NullPointerException if the section was never added.
            return dataStart + dataOffsets.get(section);
        }

        public int getRelocationOffset(Section section) {
            // Relocation blocks follow all section data, in the same section order.
            return dataStart + dataLength + relocationOffsets.get(section);
        }

        /**
         * Add a section to this object file so that it appears in the section header table.
         * @param section {@code Section}
         * @throws IllegalArgumentException if a section already exists with the same name
         */
        public void addSection(Section section) {
            if (sections.containsKey(section.getName())) {
                throw new IllegalArgumentException("section " + section.getName() + " already added");
            }
            // Each new header pushes all data further from the file start, so offsets from
            // getDataOffset are final only after the last section is added.
            dataStart += section.getHeaderLength();
            sections.put(section.getName(), section);
            // Relative offsets are fixed from the sizes at this moment, and the relocation count
            // is read only here. A section's data and relocation list must be complete before it
            // is added.
            dataOffsets.put(section, dataLength);
            dataLength += section.getDataSize();
            relocationOffsets.put(section, relocationLength);
            relocationLength += section.getRelocationEntryCount() * Coff.RELOCATIONENTRY_LENGTH;
            // Section numbers start at 1 in insertion order, leaving 0 for "not found" in find().
            sectionNumbers.put(section, ++sectionCount);
        }

        public Iterable<Section> getSections() {
            return Collections.unmodifiableCollection(sections.values());
        }

        public Section getSection(String name) {
            return sections.get(name);
        }

        public int getSectionCount() {
            return sections.size();
        }

        public int getRelocationEndPosition() {
            // The symbol table starts here, right after the last relocation block.
            return dataStart + dataLength + relocationLength;
        }

        @Override
        public int find(String sectionName) {
            final Section section = sections.get(sectionName);
            if (section == null) {
                // unknown section
                return 0;
            }
            return sectionNumbers.get(section);
        }
    }

    static class BinaryObjectManager {
        /**
         * Insertion order fixes the order, and so the numbers, of the object data sections.
         */
        private final Map<String, ByteBufferBuilder> sections = new LinkedHashMap<>();

        /**
         * References keep input order. Objects that are not target data get offset 0 and add no
         * bytes.
         */
        public List<BinaryObjectReference> addObjects(List<BinaryObject> objects) {
            List<BinaryObjectReference> list = new ArrayList<>();
            for (BinaryObject obj : objects) {
                list.add(addObject(obj));
            }
            return list;
        }

        /**
         * Add a single binary object to the section buffer and return a
         * reference to it so it can have a symbol table entry and also
         * add debugging information.
         */
        private BinaryObjectReference addObject(BinaryObject obj) {
            int ofs = 0;
            if (obj.getType().isTargetData()) {
                String section = getSectionNameOrDefault(obj);
                ByteBufferBuilder bbb = sections.get(section);
                if (bbb == null) {
                    bbb = new ByteBufferBuilder();
                    sections.put(section, bbb);
                }

                // the position of a word16 (16-bit words) buffer is always expressed in bytes
                // however addresses map to 16-bit words, so divide by 2 here
                ofs = bbb.position() / 2;

                StorageType stype = obj.getType();
                stype.writeToSectionData(bbb, obj.getObject());
            }
            return new BinaryObjectReference(obj, ofs);
        }

        public Map<String, ByteBuffer> getSections() {
            Map<String, ByteBuffer> map = new LinkedHashMap<>();
            for (Map.Entry<String, ByteBufferBuilder> entry : sections.entrySet()) {
                map.put(entry.getKey(), entry.getValue().build());
            }
            return Collections.unmodifiableMap(map);
        }
    }

    /**
     * Magic numbers for different system types.
     */
    static enum MagicNumber {
        TMS320C2800(0x9d),                      // TI TMS320C2800 32-bit architecture
        ;
        private final short value;

        public short getValue() {
            return value;
        }

        MagicNumber(int code) {
            value = (short)code;
        }
    }

    /**
     * COFF uses a string table to hold debug symbol table names
     * that are longer than 7 bytes.
     */
    public static class StringTable {
        /** Buffer holding actual storage of the string table. */
        private final ByteBufferBuilder bytes = new ByteBufferBuilder();

        /** Reference map */
        private final Map<String, Integer> ref = new LinkedHashMap<>();

        /** It's ASCII, not UTF... */
        private final Charset charset = Charset.forName("ASCII");

        public StringTable() {
            // Offsets count from the start of the table including this 4-byte length, so the first
            // string lands at offset 4.
            bytes.writeU32(0); // placeholder for the table length, filled in by getTable()
        }

        public Integer add(String s) {
            byte[] sb = s.getBytes(charset);
            // Names of 7 bytes or fewer go inline in the 8-byte name field and get no table entry;
            // null tells callers so.
            if (sb.length <= 7) return null;
            // A repeated name reuses its first offset, so each string is stored once.
            Integer ofs = ref.get(s);
            if (ofs == null) {
                ofs = bytes.position();
                // Each entry is NUL-terminated.
                bytes.writeByteArray(sb).writeZero();
                ref.put(s, ofs);
            }
            return ofs;
        }

        /**
         * Write a name into a 8-byte buffer.
         *
         * @param s {@link String} name to write. Strings of up to 7 bytes will be
         *     written "as-is", while longer strings will be referenced via the string table and
         *     stored as an offset pointer.
         * @param out {@link ByteBuffer} typically 8 bytes to hold the name or offset; may be null
         *     for short names, in which case nothing is written
         */
        public void write(String s, ByteBuffer out) {
            byte[] sb = s.getBytes(charset);
            if (sb.length > 7) {
                Integer ofs = add(s);
                // Four zero bytes followed by a 4-byte offset mark the name as a string table
                // reference. out must be non-null on this path.
                out.putInt( 0);
                out.putInt(ofs);
            } else {
                // "short" name...
                if (out != null) {
                    out.put(sb);
                    // Pads short names with zeros to the full 8 bytes.
                    for (int i = sb.length; i < 8; i++) out.put((byte)0);
                }
            }
        }

        public ByteBuffer getTable() {
            ByteBuffer bbuf = bytes.build();
            bbuf.order(ByteOrder.LITTLE_ENDIAN);
            bbuf.position(0);
            // The stored length counts itself: a table holding only ".debug_abbrev" (13 bytes)
            // gives 4 + 13 + 1 = 18.
            bbuf.putInt(bbuf.capacity());
            bbuf.position(0);
            return bbuf.asReadOnlyBuffer();
        }
    }

    /**
     * A location that needs fixup when it is relocated. Relocatable entries are stored below a
     * Section's main data buffer. Each relocation must be modified based on where its Section settles
     * in memory.
     */
    public static class RelocationEntry {
        private final ByteBuffer bbuf;

        /**
         * Indicate what the relocatable word represents.
         */
        static enum Type {
            R_RELLONG(0x0011),
            RM_RANGE(0x5000),
            RM_OBJ(0x5001),
            RM_DWARF_LENGTH(0x5002)
            ;
            private final short code;

            Type(int code) {
                this.code = (short)code;
            }

            public short getCode() {
                return code;
            }
        }

        public ByteBuffer getBuffer() {
            return bbuf.duplicate();
        }

        private RelocationEntry(ByteBuffer bbuf) {
            // Stored read-only, and getBuffer hands out duplicates, so a caller moving position
            // cannot disturb later reads.
            this.bbuf = bbuf.asReadOnlyBuffer();
        }

        /**
         * Create a relocation entry.
         * @param type {@link Type} code indicating what function of the symbol should fix the relocation
         * @param address address to change which must be an offset into a {@link Section}
         * @param symbolIndex index into the symbol table of the symbol to base relocation off
         */
        public static RelocationEntry of(Type type, int address, int symbolIndex) {
            // 12-byte little-endian layout: r_vaddr, symbol index, a reserved short, then r_type.
            ByteBuffer bbuf = newBufferLE(Coff.RELOCATIONENTRY_LENGTH);
            bbuf.putInt(address); // r_vaddr
            bbuf.putInt(symbolIndex); // u.r_symndx
            short reserved = 0;
            bbuf.putShort(reserved); // reserved, always 0
            bbuf.putShort(type.getCode()); // r_type
            bbuf.flip();
            return new RelocationEntry(bbuf);
        }
    }

    /**
     * Defers choosing the symbol-index field until apply(), so entries can refer to sections that
     * have not been numbered yet.
     */
    static class LazyRelocationEntry implements Function<SectionNumberFinder, RelocationEntry> {
        private final RelocationEntry.Type type;

        private final int startAddress;

        private final String sectionName;

        public LazyRelocationEntry(RelocationEntry.Type type, int startAddress, String sectionName) {
            this.type = type;
            this.startAddress = startAddress;
            this.sectionName = sectionName;
        }

        @Override
        public RelocationEntry apply(SectionNumberFinder finder) {
            return RelocationEntry.of(type, startAddress, useFinder(finder, sectionName));
        }

        protected int useFinder(SectionNumberFinder finder, String name) {
            return finder.find(name);
        }

        public int getStartAddress() {
            return startAddress;
        }

        public static LazyRelocationEntry of(RelocationEntry.Type type, int address, String sectionName) {
            return new LazyRelocationEntry(type, address, sectionName);
        }
    }

    static class DwarfLengthRelocationEntry extends LazyRelocationEntry {
        public DwarfLengthRelocationEntry() {
            super(RelocationEntry.Type.RM_DWARF_LENGTH, 0, null);
        }

        @Override
        protected int useFinder(SectionNumberFinder finder, String name) {
            // For the DWARF length relocation the index field holds the constant 4 rather than a
            // symbol index.
            return 4;
        }
    }

    static class RangeRelocationEntry extends LazyRelocationEntry {
        private final int endAddress;

        public RangeRelocationEntry(int startAddress, int endAddress) {
            super(RelocationEntry.Type.RM_RANGE, startAddress, null);
            this.endAddress = endAddress;
        }

        public int getEndAddress() {
            return endAddress;
        }

        @Override
        protected int useFinder(SectionNumberFinder finder, String name) {
            // For a range relocation the index field holds the length of the covered range: start
            // 40 and end 60 give 20.
            return getEndAddress() - getStartAddress();
        }
    }

    static class LazyRelocationEntryList {
        private final List<LazyRelocationEntry> list = new ArrayList<>();

        private final SectionNumberFinder finder;

        public LazyRelocationEntryList(SectionNumberFinder finder) {
            this.finder = finder;
        }

        public int getCount() {
            return list.size();
        }

        public ByteBuffer getBuffer() {
            final int n = getCount();
            // An empty list yields the shared zero-length buffer.
            ByteBuffer bb = getNullBuffer();
            if (n > 0) {
                bb = newBufferLE(n * Coff.RELOCATIONENTRY_LENGTH);
                for (LazyRelocationEntry lre : list) {
                    ByteBuffer bbi = lre.apply(finder).getBuffer();
                    // Resets the view to the 12-byte entry so the whole entry is copied whatever
                    // state the duplicate is in.
                    bbi.position(0).limit(Coff.RELOCATIONENTRY_LENGTH);
                    bb.put(bbi);
                }
                bb.flip();
                bb = bb.asReadOnlyBuffer();
            }
            return bb;
        }

        public void add(LazyRelocationEntry lre) {
            list.add(lre);
        }
    }

    /**
     * Class for describing a section of code or data in the object file; provides access to the raw
     * binary data either as a serializable block given the section header table (see
     * {@link #getHeader(org.bitbucket.jaltaro.file2obj.BasicCoffFile.StringTable, org.bitbucket.jaltaro.file2obj.BasicCoffFile.FileOffsetLocator) getHeader}) or as part of a collection of
     * sections as provided by {@link #getData() getData}. Relocatable entries at the end of each
     * section provide a mapping of where offset values within a {@link Section} will end up
     * so that linking can occur by applying an offset value.
     */
    public static class Section {
        /** Section name; if less than 8 characters, it remains as-is. Otherwise treated as a string table entry. */
        private final String name;

        /** Data storage buffer. */
        private final ByteBuffer data;

        /** {@link LazyRelocationEntryList#getBuffer() buffer} containing relocation entries. */
        private final LazyRelocationEntryList lrelist;

        /** {@code s_flags}. */
        private final int flags;

        private final short reserved44;

        /** Copy section. */
        static final int STYP_COPY = 0x0010;

        /** Section contains executable code. */
        static final int STYP_TEXT = 0x0020;

        /** Section contains initialized data--can be both read and written. */
        static final int STYP_DATA = 0x0040;

        /** Section defines uninitialized data. */
        static final int STYP_BSS = 0x0080;

        Section(Builder b) {
            this.name = b.name;
            // Read-only view, so the data size is fixed from here on; SectionManager relies on
            // that when it lays out offsets.
            this.data = b.data.asReadOnlyBuffer();
            this.flags = b.flags;
            this.lrelist = b.lrelist;
            this.reserved44 = b.reserved44;
        }

        /** {@code s_name[8]}. */
        public String getName() {
            return name;
        }

        /** {@code s_size}. */
        public int getDataSize() {
            return data.remaining();
        }

        // TODO: change virtual to use SectionManager.
        /** {@code s_vaddr}. */
        public int getVirtualAddress() {
            return 0;
        }

        // TODO: change physical to use SectionManager.
        /** {@code s_paddr}. */
        public int getPhysicalAddress() {
            return 0;
        }

        /** {@code s_nreloc}. */
        public int getRelocationEntryCount() {
            return lrelist.getCount();
        }

        /** {@code s_flags}. */
        public int getFlags() {
            return flags;
        }

        /** {@code s_page}. */
        public short getMemoryPageNumber() {
            return 0;
        }

        /** {@code sizeof(section)}. */
        public int getHeaderLength() {
            return Coff.SECTIONHEADER_LENGTH;
        }

        /** Section buffer with {@code position} and {@code limit} set to the beginning and end of data. */
        public ByteBuffer getData() {
            return data.duplicate();
        }

        /** {@link LazyRelocationEntryList#getBuffer() buffer} containing relocation entries. */
        public ByteBuffer getRelocationEntryData() {
            return lrelist.getBuffer();
        }

        public boolean isWord8() {
            // Bit 3 of the reserved field marks 8-bit word addressing; the builder sets it by
            // default.
            return (reserved44 & 8) == 8;
        }

        public boolean isWord16() {
            return !isWord8();
        }

        /**
         * Produce a symbol table entry that can be used with the object file created by
         * {@link BasicCoffFile}.
         * @param stable {@link StringTable}
         * @param sectionNumber the section number (1-n, not offset)
         * @param storageClass one of the values {@link BasicCoffFile#C_EXT}, {@link BasicCoffFile#C_STAT}, or {@link BasicCoffFile#C_FILE}
         * @return {@link ByteBuffer}
         */
        public ByteBuffer asSymbolTableEntry(StringTable stable, short sectionNumber, byte storageClass) {
            // 36 bytes: one 18-byte symbol record followed by one 18-byte auxiliary section
            // record, which is why the aux count below is 1.
            final ByteBuffer bbuf = newBufferLE(36);

            // names of up to 7 bytes will be directly stored here
            stable.write(getName(), bbuf);

            // offset from beginning of section for section symbols
            bbuf.putInt(0);

            // 2: section number
            bbuf.putShort(sectionNumber);

            // 2 bytes: symbol type (not relevant for C2800)
            bbuf.putShort((short)0);

            // 1: storage class
            bbuf.put(storageClass);

            // 1: auxillary symbol table entries
            bbuf.put((byte)1);

            // 4: section length
            bbuf.putInt(getSectionLength());

            // 2: number of relocation entries
            bbuf.putShort((short)lrelist.getCount());

            // 2: number of line numbers
            bbuf.putShort((short)0);

            // 4: reserved
            bbuf.putInt(0);

            // 4: selection criteria
            bbuf.putInt(0);

            // 2: section number (of associated section for grouped sections, else 0)
            bbuf.putShort((short)0);

            bbuf.flip();

            return bbuf;
        }

        /**
         * Section length in auxillary section definition; the scale here depends upon the word size.
         * For {@link #isWord8() 8-bit words}, the length is the {@link #getDataSize() data
         * length} in bytes. For other word sizes, the length is half the data length.
         */
        public int getSectionLength() {
            final int dataSize = getDataSize();
            if (isWord8()) return dataSize;
            // In 16-bit word units an odd byte count is truncated: 9 bytes gives 4.
            return dataSize / 2;
        }

        public static class Builder {
            private final StringTable stable;

            private ByteBuffer data = getNullBuffer();

            String name;

            int flags;

            short reserved44;

            LazyRelocationEntryList lrelist = new LazyRelocationEntryList(null);

            public Builder(StringTable stable) {
                this.stable = stable;
                // Sections built without word16(), such as the attribute and debug sections, are
                // measured in bytes.
                word8(); // default to 8-bit words
            }

            public Builder name(String name) {
                this.name = name;
                // Registering the name here fixes its string table offset in the order sections
                // are built; later writes reuse that offset.
                stable.add(name);
                return this;
            }

            public Builder data(ByteBuffer data) {
                this.data = ByteBufferBuilder.copyBuffer(data);
                return this;
            }

            public Builder word8() {
                reserved44 = 0x08;
                return this;
            }

            public Builder word16() {
                reserved44 = 0x00;
                return this;
            }

            public Builder flagCopy() {
                // Each flag method overwrites flags, so only the last one called is kept.
                flags = STYP_COPY;
                return this;
            }

            public Builder flagText() {
                flags = STYP_TEXT;
                return this;
            }

            public Builder flagData() {
                flags = STYP_DATA;
                return this;
            }

            public Builder flagBss() {
                flags = STYP_BSS;
                return this;
            }

            public Section build() {
                return new Section(this);
            }

            public Builder relocationEntries(LazyRelocationEntryList lrelist) {
                this.lrelist = lrelist;
                return this;
            }

            public Builder dataHex(String hexBytes) {
                this.data = ByteBufferBuilder.parseHex(hexBytes);
                return this;
            }
        }

        public static Builder builder(StringTable stable) {
            return new Builder(stable);
        }

        /**
         * Create a section header; needs access to the string table for section names.
         * @param stable {@link StringTable}
         * @param locator {@link FileOffsetLocator}
         * @return {@link ByteBuffer}
         */
        public ByteBuffer getHeader(StringTable stable, FileOffsetLocator locator) {
            // 48 bytes: 8 for the name, nine 4-byte fields, then two shorts.
            final ByteBuffer bbuf = newBufferLE(Coff.SECTIONHEADER_LENGTH);

            // 8 bytes: section name
            stable.write(getName(), bbuf);

            // 4 bytes
            bbuf.putInt(getPhysicalAddress()); // s_paddr
            // 4
            bbuf.putInt(getVirtualAddress()); // s_vaddr
            // 4
            bbuf.putInt(getSectionLength()); // s_size

            // 4
            final int pos = locator.getDataOffset(this);
            // A byte offset in the file, unlike s_size, which follows getSectionLength and is in
            // words for 16-bit sections.
            bbuf.putInt(pos); // s_scnptr

            final int relocCount = getRelocationEntryCount();
            // Sections with no relocations get a zero pointer rather than an offset past the data.
            final int relocPos = (relocCount == 0) ? 0 : locator.getRelocationOffset(this);
            bbuf.putInt(relocPos); // s_relptr

            // 4
            bbuf.putInt(0); // s_lnnoptr

            // 4
            bbuf.putInt(getRelocationEntryCount()); // s_nreloc
            // 4
            bbuf.putInt(0); // s_nlnno
            // 4
            bbuf.putInt(getFlags()); // s_flags

            // 2
            bbuf.putShort(reserved44); // reserved 44

            // 2
            bbuf.putShort(getMemoryPageNumber()); // s_page

            bbuf.flip();

            return bbuf;
        }
    }

    /**
     * Builds the whole file image eagerly, and write() only copies it out. All sections must be
     * added before any header is produced.
     */
    public BasicCoffFile(List<BinaryObject> objects) {
        // String table management
        final StringTable stable = new StringTable();

        // add system sections
        addSection(Section.builder(stable)
            .name("$build.attributes")
            .dataHex(
                "41 26 00 00 00 54 49 00 " + // TI
                "01 1f 00 00 00 05 41 73 " + // As
                "73 65 6d 62 6c 65 72 00 " + // sembler
                "08 07 0a 01 0c 03 80 02 " +
                "02 82 02 02 84 02 02")
            .flagCopy()
            .build());
        // These sections take numbers 2 to 4, after $build.attributes at 1 and ahead of any object
        // data sections.
        addSection(Section.builder(stable).name(".text").flagText().word16().build());
        addSection(Section.builder(stable).name(".data").flagData().word16().build());
        addSection(Section.builder(stable).name(".bss").flagBss().word16().build());

        // Convert these objects into data blocks and get the positions...
        final List<BinaryObjectReference> borlist = binaryObjectManager.addObjects(objects);
        for (Map.Entry<String, ByteBuffer> entry : binaryObjectManager.getSections().entrySet()) {
            addSection(Section.builder(stable)
                .name(entry.getKey())
                .data(entry.getValue())
                .flagData()
                .word16()
                .build());
        }

        // each section takes two symbol table entries (the symbol and its auxiliary entry)
        final SectionNumberFinder snf = sectionManager;
        // Symbol indices for this list: the file and frame-pointer records take indices 0 and 1.
        // After them, each section takes a symbol record plus an auxiliary record, so section
        // number n sits at index 2n (section 1 at index 2, section 2 at index 4). An unknown name
        // gives 0.
        final LazyRelocationEntryList lrelist = new LazyRelocationEntryList(new SectionNumberFinder() {
            @Override
            public int find(String sectionName) {
                return snf.find(sectionName) * 2;
            }});

        // Patches unit_length at offset 0 of .debug_info.
        lrelist.add(new DwarfLengthRelocationEntry());
        // point to abbrev section (first 2 bytes are the DWARF version, next 4 bytes are the
        // offset into the abbrev table)
        final int debug_abbrev_offset = 6;
        // Offset 6 is debug_abbrev_offset: 4 bytes of unit_length plus 2 bytes of version. This
        // entry names .debug_abbrev before that section is added, which works because section
        // numbers are looked up only when the relocation buffer is built.
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, debug_abbrev_offset, SECTION_DEBUG_ABBREV));

        // debug info
        final String magic_TI_words = "Texas Instruments Incorporated";
        // createDebugInfo fills lrelist as a side effect, and it runs before addSection. The
        // relocation count SectionManager reads at that moment therefore already includes every
        // entry.
        addSection(Section.builder(stable)
            .name(SECTION_DEBUG_INFO)
            .data(createDebugInfo(
                "abc",
                "def",
                "Robin's spiffy object file creator v" + VERSION + " for " + magic_TI_words + " 28xx DSP",
                borlist,
                lrelist))
            .relocationEntries(lrelist)
            .flagCopy() // data block copy but it needs relocation
            .build());

        addSection(Section.builder(stable)
            .name(SECTION_DEBUG_ABBREV)
            .data(createAbbreviations())
            .flagCopy()
            .build());

        // Symbol table creation!
        final ByteBufferBuilder symtable = new ByteBufferBuilder();
        produceSymbolTableEntries(symtable, stable, borlist);
        // Every record is 18 bytes and each section contributes two, so the count includes
        // auxiliary records.
        final int symtab_count = symtable.size() / Coff.SYMBOLTABLEENTRY_LENGTH;

        // Write the file header, section header table, section data, and then the
        // symbol table and string table
        writeHeader("abc.xml", symtab_count);

        // Headers, data and relocation blocks are each written in the same insertion order
        // SectionManager used to compute offsets. A different order here would put data away from
        // its s_scnptr and s_relptr.
        for (Section section : sectionManager.getSections()) {
            writeByteBuffer(section.getHeader(stable, sectionManager));
        }

        for (Section section : sectionManager.getSections()) {
            writeByteBuffer(section.getData());
        }

        for (Section section : sectionManager.getSections()) {
            writeByteBuffer(section.getRelocationEntryData());
        }

        bytes.append(symtable);

        writeByteBuffer(stable.getTable());
    }

    /**
     * Objects without an explicit section go to ".econst", or to ".econst:" plus the mangled name
     * when named: "x" gives ".econst:_x". addObject and the symbol table both call this, so they
     * agree on the name.
     */
    public static String getSectionNameOrDefault(BinaryObject obj) {
        String section = obj.getSectionName();
        if (section == null) {
            if (obj.getName() == null) {
                section = ".econst";
            } else {
                section = ".econst:" + mangleVariableName(obj.getName());
            }
        }
        return section;
    }

    public static ByteBuffer newBufferLE(int len) {
        ByteBuffer bbuf = ByteBuffer.allocate(len);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        return bbuf;
    }

    private void produceSymbolTableEntries(ByteBufferBuilder bbb, StringTable stable, List<BinaryObjectReference> borlist) {
        final Map<String, Integer> sectionNumberMap = new HashMap<>();
        // Start with the file and frame pointer symbols, then the section symbols.
        int i = 0;
        // The file and frame-pointer records must come first, because the relocation finder puts
        // section n's symbol at index 2n.
        bbb.writeBuffer(fileSymbolTableEntry(stable));
        bbb.writeBuffer(framePointerSymbolTableEntry(stable));
        // Numbering starts at 1 in the same iteration order as SectionManager, so sectionNumberMap
        // matches the section header table.
        for (Section section : sectionManager.getSections()) {
            final String name = section.getName();
            sectionNumberMap.put(name, ++i);
            bbb.writeBuffer(section.asSymbolTableEntry(stable, (short)i, C_STAT));
        }

        // Add binary object symbols
        for (BinaryObjectReference bor : borlist) {
            BinaryObject object = bor.getObject();
            if (object.getType().isTargetData()) {
                final String sectionName = getSectionNameOrDefault(object);
                // Every target-data object's section was added in the constructor, so this lookup
                // finds it.
                final int sectionNumber = sectionNumberMap.get(sectionName);
                bbb.writeBuffer(bor.asSymbolTableEntry(stable, (short)sectionNumber, C_EXT));
            }
        }
    }

    /** Write a .file symbol table entry. */
    private ByteBuffer fileSymbolTableEntry(StringTable stable) {
        // Write the file name and C_FILE into buffer.
        final ByteBuffer bbuf = newBufferLE(Coff.SYMBOLTABLEENTRY_LENGTH);

        // 8 bytes: symbol name
        stable.write("7365000", bbuf);

        // 4 bytes: symbol value offset
        bbuf.putInt(0);

        // 2 bytes: section number
        bbuf.putShort((short)-2);

        // 2 bytes: symbol type (not relevant for C2800)
        bbuf.putShort((short)0);

        // 1 byte: storage class
        final byte storageClass = C_FILE;
        bbuf.put(storageClass);

        // 1 byte: auxillary symbol table entries
        bbuf.put((byte)0);

        bbuf.flip();

        return bbuf;
    }

    /**
     * Section number -1 marks an absolute symbol, so its value 2 is not relative to any section.
     */
    private ByteBuffer framePointerSymbolTableEntry(StringTable stable) {
        // Write the frame pointer symbol into buffer.
        final ByteBuffer bbuf = newBufferLE(Coff.SYMBOLTABLEENTRY_LENGTH);

        // 8 bytes: symbol name
        stable.write("FP", bbuf);

        // 4 bytes: symbol value offset
        bbuf.putInt(2);

        // 2 bytes: section number
        bbuf.putShort((short)-1);

        // 2 bytes: symbol type (not relevant for C2800)
        bbuf.putShort((short)0);

        // 1 byte: storage class
        final byte storageClass = C_STAT;
        bbuf.put(storageClass);

        // 1 byte: auxillary symbol table entries
        bbuf.put((byte)0);

        bbuf.flip();

        return bbuf;
    }

    private void addSection(Section section) {
        sectionManager.addSection(section);
    }

    private Section getSection(String name) {
        return sectionManager.getSection(name);
    }

    private void writeByteBuffer(ByteBuffer bbuf) {
        bytes.writeBuffer(bbuf);
    }

    private void writeU16(short s) {
        bytes.writeU16(s);
    }

    private void writeU32(int i) {
        bytes.writeU32(i);
    }

    /**
     * The header is exactly 22 bytes (2+2+4+4+4+2+2+2), which is the starting dataStart in
     * SectionManager; changing its fields means changing that value.
     */
    private void writeHeader(String filename, int symtab_count) {
        final short versionID = 0x00c2;
        final short flags = (short)0x0110;
        writeU16(versionID);

        final short sectionCount = (short)sectionManager.getSectionCount();
        writeU16(sectionCount);

        final Date now = new Date();
        // Seconds since the epoch, truncated to 32 bits.
        writeU32((int)(now.getTime() / 1000));

        // The symbol table comes straight after the last relocation block, matching the write
        // order in the constructor.
        final int symtab_addr = sectionManager.getRelocationEndPosition();
        writeU32(symtab_addr);

        writeU32(symtab_count);

        // Zero optional header size, since this file has no optional headers.
        writeU16((short)0);
        writeU16(flags);

        writeU16(MagicNumber.TMS320C2800.getValue());
    }

    @Override
    public void write(OutputStream os) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(os);
        bytes.writeToStream(bos, 4096);
        // Flushes but does not close; the caller keeps ownership of os.
        bos.flush();
    }

    ByteBuffer createAbbreviations() {
        final byte[] b = {
            // abbrev #1, compile unit (has children)
            0x01, 0x11, 0x01,
            0x03, 0x08, // name, string
            0x13, 0x0b, // language, data1
            0x1b, 0x08, // comp_dir, string
            0x25, 0x08, // producer, string
            (byte)0x8b, 0x40, 0x0b, // vendor attribute 0x200b, data1
            0x00, 0x00,

            // abbrev #2, variable (no children)
            0x02, 0x34, 0x00,
            0x02, 0x0a, // location, block1
            0x03, 0x08, // name, string
            0x3f, 0x0c, // external, flag
            0x49, 0x10, // type, ref_addr
            (byte)0x81, 0x40, 0x08, // vendor attribute 0x2001 (linker name), string
            0x00, 0x00,

            // abbrev #3, base type (no children)
            0x03, 0x24, 0x00,
            0x03, 0x08, // name, string
            0x0b, 0x0b, // byte_size, data1
            0x3e, 0x0b, // encoding, data1
            0x00, 0x00,

            // abbrev #4, array type (has children)
            0x04, 0x01, 0x01,
            0x0b, 0x0f, // byte_size, udata
            0x13, 0x0b, // language, data1
            0x49, 0x10, // type, ref_addr
            0x00, 0x00,

            // abbrev #5, subrange type with 1-byte upper bound (no children)
            0x05, 0x21, 0x00,
            0x2f, 0x0b, // upper_bound, data1
            0x00, 0x00,

            // abbrev #6, subrange type with 2-byte upper bound (no children)
            0x06, 0x21, 0x00,
            0x2f, 0x05, // upper_bound, data2
            0x00, 0x00,

            // abbrev #7, subrange type with 4-byte upper bound (no children)
            0x07, 0x21, 0x00,
            0x2f, 0x06, // upper_bound, data4
            0x00, 0x00,

            // abbrev #8, vendor tag 0x4080 (far type, no children)
            0x08, (byte)0x80, (byte)0x81, 0x01, 0x00,
            0x49, 0x10, // type, ref_addr
            0x00, 0x00,

            // abbrev #9, const type (no children)
            0x09, 0x26, 0x00,
            0x49, 0x10, // type, ref_addr
            0x00, 0x00,

            // abbrev #10, vendor tag 0x4082 (no children)
            0x0a, (byte)0x82, (byte)0x81, 0x01, 0x00,
            0x02, 0x0a, // location, block1
            0x03, 0x08, // name, string
            0x00, 0x00,

            // abbrev #11, constant (no children)
            0x0b, 0x27, 0x00,
            0x03, 0x08, // name, string
            0x1c, 0x16, // const_value, indirect
            0x00, 0x00,

            0x00 // end of table
        };

        return ByteBuffer.wrap(b).asReadOnlyBuffer();
    }

    private ByteBuffer createDebugInfo(String compileUnitName,
                                       String dir,
                                       String producer,
                                       List<BinaryObjectReference> objects,
                                       LazyRelocationEntryList lrelist) {
        final ByteBufferBuilder bbb = new ByteBufferBuilder();

        // header: unit_length, version, debug_abbrev_offset, and address_size
        bbb.writeZeros(11); // fill in later

        // abbrev #1 (a.k.a. DW_TAG_compile_unit)
        bbb.writeU8((byte)1); // abbrev #1 (a.k.a. DW_TAG_compile_unit / type)
        // Attribute order must follow abbreviation #1: name, language, comp_dir, producer, then
        // the one-byte vendor attribute.
        bbb.writeNullTerminatedString(compileUnitName); // name
        final byte language = 0x04;
        bbb.writeU8(language);
        bbb.writeNullTerminatedString(dir); // comp_dir
        bbb.writeNullTerminatedString(producer); // producer

        final byte tiVersion = 0x01;
        bbb.writeU8(tiVersion);

        // base types: signed/unsigned 8-bit, signed/unsigned 16-bit
        final EnumMap<StorageType, Integer> baseTypeOffsets = new EnumMap<>(StorageType.class);
        // Each entry maps to the outer const type, which wraps a far type that wraps the base
        // type.
        baseTypeOffsets.put(StorageType.S8, writeConstFarBaseType(bbb, "signed char", 1, 0x06, lrelist));
        baseTypeOffsets.put(StorageType.U8, writeConstFarBaseType(bbb, "unsigned char", 1, 0x08, lrelist));
        baseTypeOffsets.put(StorageType.S16_BE, writeConstFarBaseType(bbb, "short", 1, 0x05, lrelist));
        baseTypeOffsets.put(StorageType.U16_BE, writeConstFarBaseType(bbb, "unsigned short", 1, 0x07, lrelist));

        // TODO: figure out how to deal with endianness
        baseTypeOffsets.put(StorageType.S16_LE, baseTypeOffsets.get(StorageType.S16_BE));
        baseTypeOffsets.put(StorageType.U16_LE, baseTypeOffsets.get(StorageType.U16_BE));

        // Write out objects
        for (BinaryObjectReference bobj : objects) {
            final StorageType st = bobj.getObject().getType();
            if (st.isDebugData()) {
                writeDebugData(bbb, bobj, lrelist);
                continue;
            }

            // XXX: right now I only store constants, so let's store them in a separate section
            final int basetypeofs = baseTypeOffsets.get(st);
            // Element count in 16-bit words: a 10-byte object becomes an array of 5 with upper
            // bound 4.
            final int arraytypeofs = writeArrayType(bbb, basetypeofs, bobj.getObject().getStorageSizeBytes() / 2, lrelist);
            writeVariable(bbb, arraytypeofs, bobj, lrelist);
        }
        bbb.writeU8((byte)0); // end of children list

        // The 11 zero bytes at the start are overwritten below: 4 for unit_length, 2 for version,
        // 4 for the abbrev offset and 1 for address size.
        final ByteBuffer bbuf = bbb.build();
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        bbuf.position(0);
        // unit_length excludes its own 4 bytes.
        final int lengthAfterLengthField = bbuf.capacity() - 4;
        bbuf.putInt(lengthAfterLengthField); // unit_length
        final short dwarfVersion = 2;
        bbuf.putShort(dwarfVersion);

        // Left 0 here; the R_RELLONG entry at offset 6 relocates it against .debug_abbrev.
        final int abbrevTableOffset = 0;
        bbuf.putInt(abbrevTableOffset);

        final byte addressSize = 4;
        bbuf.put(addressSize);

        bbuf.position(0);

        return bbuf.asReadOnlyBuffer();
    }

    private void writeDebugData(ByteBufferBuilder bbb, BinaryObjectReference bor, LazyRelocationEntryList lrelist) {
        BinaryObject bobj = bor.getObject();
        bbb.writeU8((byte)11); // abbrev #11 (constant)
        bbb.writeNullTerminatedString(bobj.getName() == null ? "" : bobj.getName()); // name
        // Abbreviation #11 declares const_value with the indirect form, so what is written here
        // must begin with its own form code.
        bobj.getType().writeDWTagConstantValue(bbb, bobj); // DW_AT_const_value
    }

    private int writeVariable(ByteBufferBuilder bbb, int arraytypeofs, BinaryObjectReference bor, LazyRelocationEntryList lrelist) {
        final int entryOffset = bbb.position();
        // Fields must follow abbreviation #2: location, name, external flag, type, then linker
        // name.
        bbb.writeU8((byte)2); // abbrev #2 (variable)

        final int addroffset = writeAddressAsBlock1(bbb, bor.getOffset());

        // An unnamed object gets an empty name, which mangles to "_".
        String name = bor.getObject().getName() == null ? "" : bor.getObject().getName();
        bbb.writeNullTerminatedString(name); // name

        bbb.writeU8((byte)1); // external flag
        final int typeoffset = bbb.position();
        bbb.writeU32(arraytypeofs); // type

        // need mangled name for linker
        bbb.writeNullTerminatedString(mangleVariableName(name));

        final int entryEndOffset = bbb.position();

        // This is relocatable and must be added to the list
        final String objsection = getSectionNameOrDefault(bor.getObject());
        // The RM_OBJ and range entries cover this whole entry, from its abbrev code up to
        // entryEndOffset. The other two patch the address and the type reference.
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.RM_OBJ, entryOffset, objsection));
        lrelist.add(new RangeRelocationEntry(entryOffset, entryEndOffset));
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, addroffset, objsection));
        // Type references are offsets within .debug_info, so they relocate against that section.
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, typeoffset, SECTION_DEBUG_INFO));

        return entryOffset;
    }

    static String mangleVariableName(String name) {
        if (name == null) {
            // An unnamed object mangles as the empty name does.
            return "_";
        }
        // split drops trailing empty segments, so "a::" counts as one segment and yields "_a::".
        final String[] segments = name.split("::");
        if (segments.length == 1) {
            // "x" gives "_x".
            return "_" + name;
        }

        final StringBuilder sb = new StringBuilder();
        final int lastindex = segments.length - 1;
        sb.append('_');
        sb.append(segments[lastindex]);
        sb.append("__");
        // Qualified names: "a::b" gives "_b__1a" and "a::b::c" gives "_c__Q2_1a1b".
        if (lastindex > 1) {
            sb.append("Q");
            sb.append(lastindex);
            sb.append('_');
        }
        for (int i = 0; i < lastindex; i++) {
            sb.append(segments[i].length());
            sb.append(segments[i]);
        }
        return sb.toString();
    }

    private int writeAddressAsBlock1(ByteBufferBuilder bbb, int offset) {
        // Length 5 covers the one-byte opcode plus the 4-byte address.
        bbb.writeU8((byte)5); // block1 length
        bbb.writeU8((byte)3); // DW_OP_addr
        // Returned so the caller can relocate exactly the 4 address bytes.
        final int addrofs = bbb.position();
        bbb.writeU32(offset);
        return addrofs;
    }

    private static int writeArrayType(ByteBufferBuilder bbb, int basetypeofs, int length, LazyRelocationEntryList lrelist) {
        final int ofs = bbb.position();
        bbb.writeU8((byte)4); // abbrev #4 (array type)

        bbb.encodeLEB128U(length);

        final byte language = 0x04;
        bbb.writeU8(language);
        int reloc_basetypeofs = bbb.position();
        bbb.writeU32(basetypeofs);
        // The form is chosen by the largest upper bound: 256 elements end at 255 and fit one byte,
        // and 65536 elements end at 65535 and fit two.
        if (length <= 256) {
            bbb.writeU8((byte)5); // subrange with 1-byte bound
            bbb.writeU8((byte)(length - 1)); // upper bound
        } else if (length <= 65536) {
            bbb.writeU8((byte)6); // subrange with 2-byte bound
            bbb.writeU16(length - 1); // upper bound
        } else {
            bbb.writeU8((byte)7); // subrange with 4-byte bound
            bbb.writeU32(length - 1);
        }
        // Ends the array type's children list.
        bbb.writeU8((byte)0);
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, reloc_basetypeofs, SECTION_DEBUG_INFO));
        return ofs;
    }

    private static int writeBaseType(ByteBufferBuilder bbb, String name, int byteSize, int encoding, LazyRelocationEntryList lrelist) {
        final int ofs = bbb.position();
        bbb.writeU8((byte)3); // abbrev #3 (base type)
        bbb.writeNullTerminatedString(name); // DW_AT_name
        bbb.writeU8((byte)byteSize); // DW_AT_byte_size
        bbb.writeU8((byte)encoding); // encoding
        return ofs;
    }

    private static int writeConstFarBaseType(ByteBufferBuilder bbb, String name, int byteSize, int encoding, LazyRelocationEntryList lrelist) {
        // combing the base types is a bit more complicated since we need to reference the previous one
        final int ofs = writeBaseType(bbb, name, byteSize, encoding, lrelist);
        final int fofs = writeFarType(bbb, ofs, lrelist);
        // Returns the const type offset; the chain reads const, then far, then base.
        return writeConstType(bbb, fofs, lrelist);
    }

    private static int writeFarType(ByteBufferBuilder bbb, int typeOfs, LazyRelocationEntryList lrelist) {
        final int ofs = bbb.position();
        bbb.writeU8((byte)8); // abbrev #8 (far type)
        // Recorded before the write, so the position is that of the 4-byte type reference.
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, bbb.position(), SECTION_DEBUG_INFO));
        bbb.writeU32(typeOfs);
        return ofs;
    }

    private static int writeConstType(ByteBufferBuilder bbb, int typeOfs, LazyRelocationEntryList lrelist) {
        final int ofs = bbb.position();
        bbb.writeU8((byte)9); // abbrev #9 (const type)
        lrelist.add(LazyRelocationEntry.of(RelocationEntry.Type.R_RELLONG, bbb.position(), SECTION_DEBUG_INFO));
        bbb.writeU32(typeOfs);
        return ofs;
    }

    public static BasicCoffFile of(List<BinaryObject> objects) {
        return new BasicCoffFile(objects);
    }

    private static final ByteBuffer nullBuffer = ByteBuffer.allocate(0);

    /**
     * Zero capacity, so its position and limit can only be 0, and one instance serves every
     * caller.
     */
    public static ByteBuffer getNullBuffer() {
        return nullBuffer;
    }

    interface SectionNumberFinder {
        /**
         * @param sectionName name of the section to find
         * @return the index of the section (1-n), or 0 if not found
         */
        int find(String sectionName);
    }

    interface Function<T, U> {
        U apply(T input);
    }

    interface Supplier<T> {
        T get();
    }

    interface FileOffsetLocator {
        int getDataOffset(Section section);
        int getRelocationOffset(Section section);
    }
}
