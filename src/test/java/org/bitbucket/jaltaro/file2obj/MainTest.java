/*
 * Runs the converter end to end through Main.Parameters, writing each result to a temporary file,
 * and then checks the result. Object files are read back by running QuickDump in-process with
 * System.out captured, and the test asserts on that text. C++ output is checked by reading the
 * file directly. Help text and exit statuses come from a child JVM, because the status is only
 * visible from outside the process. Tests that swap System.in or System.out restore the original
 * stream in a finally block, so later tests still see the real streams.
 */
package org.bitbucket.jaltaro.file2obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's jobs as main does, reading objects back through QuickDump.
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the converter with -o to a temporary file and returns that file. */
	private File run(String... args) throws Exception {
		// A fresh file per call, so repeated runs within one test never overwrite each other's
		// output.
		File out = tmp.newFile();
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "-o";
		all[args.length + 1] = out.getPath();
		new Main.Parameters(all).run();
		return out;
	}

	private String dump(String... args) throws Exception {
		String path = run(args).getPath();
		PrintStream saved = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The autoflush print stream and UTF-8 on both ends keep the captured bytes and the
		// decoded string consistent.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			QuickDump.main(new String[] { path });
		} finally {
			System.setOut(saved);
		}
		return captured.toString("UTF-8");
	}

	/** The hex line of a section's data in a dump. */
	private static String sectionData(String dump, String section) {
		String[] lines = dump.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// A dump line for a section header is followed by one line, then the data line, so the
			// match returns the line two below. The name is quoted because names like
			// ".debug_info" contain regex metacharacters.
			if (lines[i].matches("SectionHeader #\\d+: " + java.util.regex.Pattern.quote(section) + " \\(.*"))
				return lines[i + 2];
		}
		throw new AssertionError("no section " + section + " in\n" + dump);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static void assertGreeting(String dump) {
		// "ns::greet" mangles to _greet__2ns: the symbol name, then the namespace prefixed by its
		// length of 2.
		assertTrue(dump, dump.contains("C_EXT _greet__2ns = 00000000 section 5"));
		// The default U8 format widens each input byte to a 16-bit little-endian word, so "Hi!"
		// becomes 48 00, 69 00, 21 00.
		assertEquals("48 00 69 00 21 00", sectionData(dump, ".econst:_greet__2ns"));
		assertTrue(dump, dump.contains("R_RELLONG 10=C_STAT .econst:_greet__2ns"));
		assertTrue(dump, dump.contains("RM_OBJ 10=C_STAT .econst:_greet__2ns"));
		assertTrue(dump, dump.contains("R_RELLONG 14=C_STAT .debug_abbrev"));
	}

	@Test
	public void objectFileFromEachSource() throws Exception {
		// The same input is given as --data, as a file via --input, and as standard input via "-i
		// -". All three must yield an identical object.
		assertGreeting(dump("--data", "Hi!", "ns::greet"));

		File in = tmp.newFile();
		Files.write(in.toPath(), "Hi!".getBytes("ASCII"));
		assertGreeting(dump("--input", in.getPath(), "ns::greet"));

		InputStream saved = System.in;
		System.setIn(new ByteArrayInputStream("Hi!".getBytes("ASCII")));
		try {
			assertGreeting(dump("-i", "-", "ns::greet"));
		} finally {
			System.setIn(saved);
		}
	}

	@Test
	public void unnamedObjectGoesToEconst() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BasicCoffFile.of(Collections.singletonList(BinaryObject.builder().type(StorageType.U8).fromString("A").build())).write(out);
		// ISO-8859-1 maps each byte to exactly one char, so a byte search works on the string,
		// including the NUL after the name.
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains(".econst\0"));
	}

	@Test
	public void formatAndSection() throws Exception {
		String dump = dump("--format", "U16_BE", "--section", "mysec", "--data", "ABC", "x");
		// U16_BE pairs the bytes big-endian and stores each word little-endian: "AB" gives 0x4142,
		// written as 42 41. The odd "C" is padded to 0x4300, written as 00 43.
		assertEquals("42 41 00 43", sectionData(dump, "mysec"));
		// An unqualified name mangles to just an underscore prefix.
		assertTrue(dump, dump.contains("C_EXT _x = 00000000 section 5"));
	}

	@Test
	public void debugFormatsBecomeConstants() throws Exception {
		// abbrev #11, name "konst", then the form code and value
		String info = sectionData(dump("--format", "DW_FORM_STRING", "--data", "AB", "konst"), ".debug_info");
		assertTrue(info, info.contains("0b 6b 6f 6e 73 74 00 08 41 42 00"));
		info = sectionData(dump("--format", "DW_FORM_BLOCK", "--data", "AB", "konst"), ".debug_info");
		assertTrue(info, info.contains("0b 6b 6f 6e 73 74 00 09 02 41 42"));
		try {
			// A NUL-terminated string form cannot carry an embedded NUL, so the run must fail
			// before writing.
			run("--format", "DW_FORM_STRING", "--data", "A\0B", "konst");
			fail("embedded NUL accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void largeArrayByteSizeIsUdata() throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), new byte[300]);
		String dump = dump("-i", in.getPath(), "blob");
		// 300 bytes is too big for a one-byte size, so the abbreviation must pair byte_size (0b)
		// with the LEB128 udata form (0f).
		assertTrue(sectionData(dump, ".debug_abbrev").contains("04 01 01 0b 0f 13 0b 49 10 00 00"));
		// byte_size 300 in LEB128, the language byte, and after the type reference a 2-byte subrange
		assertTrue(sectionData(dump, ".debug_info").matches(".* 04 ac 02 04 .. .. .. .. 06 2b 01 00 .*"));
	}

	@Test
	public void cppSource() throws Exception {
		String cpp = new String(Files.readAllBytes(run("--cpp", "--format", "U16_BE", "--section", "sec", "--data", "ABC", "a::b::c").toPath()), "ASCII");
		// Each namespace level indents two spaces, and %n follows the platform line separator. The
		// words 0x4142 and 0x4300 print in decimal as 16706 and 17152.
		assertEquals(String.format("namespace a {%n"
				+ "  namespace b {%n"
				+ "    #pragma DATA_SECTION(\"sec\");%n"
				+ "    extern const unsigned short c[] = {%n"
				+ "      16706, 17152%n"
				+ "    };%n"
				+ "  }%n"
				+ "}%n"), cpp);
		cpp = new String(Files.readAllBytes(run("--cpp", "--data", "A", "a::b").toPath()), "ASCII");
		assertEquals(String.format("namespace a {%n"
				+ "  extern const unsigned char b[] = {%n"
				+ "      65%n"
				+ "  };%n"
				+ "}%n"), cpp);
	}

	@Test(timeout = 20000)
	public void cppSkipsDebugObjects() throws Exception {
		String cpp = new String(Files.readAllBytes(run("--cpp", "--testdata", "x").toPath()), "ASCII");
		for (String array : new String[] { "unsigned char foo[]", "char invention[]", "unsigned short quux[]",
				"short cornucopia[]", "unsigned short day[]", "short fish[]" })
			assertTrue(cpp, cpp.contains("extern const " + array + " = {"));
		assertTrue(cpp, cpp.contains("namespace bountiful {"));
		assertTrue(cpp, cpp.contains("#pragma DATA_SECTION(\"gconst:hhg\");"));
		// None of these names may appear in the C++ output.
		assertFalse(cpp, cpp.contains("jabberwocky") || cpp.contains("powers") || cpp.contains("testdata"));
	}

	@Test
	public void testData() throws Exception {
		String dump = dump("--testdata", "x");
		String[] sections = { "$build.attributes", ".text", ".data", ".bss", "bar", "baz", "gconst:s1", "gconst:hhg", ".debug_info", ".debug_abbrev" };
		// The dump must report exactly ten sections, in the order listed, as header numbers 1 to
		// 10.
		assertTrue(dump, dump.contains("\n10 sections\n"));
		for (int i = 0; i < sections.length; i++)
			assertTrue(dump, dump.contains("SectionHeader #" + (i + 1) + ": " + sections[i] + " ("));
		// This reads the bundled resource as a file through its URI, which needs the resource on
		// the file system rather than inside a jar.
		byte[] text = Files.readAllBytes(new File(Main.class.getResource("/aux-info/testdata.txt").toURI()).toPath());
		assertTrue(sectionData(dump, ".debug_info").contains(hex(text)));
	}

	@Test
	public void unknownFormatIsRefused() {
		try {
			new Main.Parameters(new String[] { "--format", "U12", "x" });
			fail("unknown format accepted");
		} catch (IllegalArgumentException e) {
			// The constructor alone rejects the format, and its message names the offending value.
			assertTrue(e.getMessage(), e.getMessage().contains("U12"));
		}
	}

	private static String runChild(Class<?> program, int status, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The four leading slots hold the java binary, -cp, the current class path and the main
		// class; the caller's arguments follow.
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = program.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The merged output is drained until EOF before waitFor, so a child that writes a lot
		// cannot stall on a full pipe.
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
			out.write(buf, 0, n);
		assertEquals(status, p.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void helpWithoutArgumentsOrName() throws Exception {
		String help = runChild(Main.class, 0);
		assertTrue(help, help.startsWith("file2obj-28xx v0.1.0"));
		assertTrue(help, help.contains("--format {type}"));
		// A data source without a symbol name prints an explanation before the help text, yet
		// still exits with status 0.
		help = runChild(Main.class, 0, "--data", "x");
		assertTrue(help, help.startsWith("No symbol names specified"));
		assertTrue(help, help.contains("file2obj-28xx v0.1.0"));
	}

	@Test
	public void ioErrorsExitWithStatus1() throws Exception {
		String missing = new File(tmp.getRoot(), "missing").getPath();
		// A missing input file makes both programs exit with status 1 and print the exception
		// name.
		assertTrue(runChild(Main.class, 1, "-i", missing, "x").contains("FileNotFoundException"));
		assertTrue(runChild(QuickDump.class, 1, missing).contains("FileNotFoundException"));
	}
}
