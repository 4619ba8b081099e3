/*
 * Command-line entry point. The Parameters constructor parses the arguments and may print help and
 * end the process. run() then builds the object list, picks a writer from the chosen OutputType
 * and writes to a file or to stdout. Input is read before the output is opened, and the output
 * stream is closed even when writing fails.
 */
package org.bitbucket.jaltaro.file2obj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Main {
	public static class Parameters {
		private File inFile; 
		private File outFile;
		
		/**
		 * Each constant is its own writer factory, so selecting an output type only stores a
		 * constant, and createStreamWriter delegates to it.
		 */
		enum OutputType implements StreamWriterFactory {
			
			OBJECT_FILE {
				public StreamWritable createStreamWriter(List<BinaryObject> objects) {
					return new BasicCoffFile(objects);
				}
			}, 
			ASSEMBLY_FILE {
				public StreamWritable createStreamWriter(List<BinaryObject> objects) {
					return new BasicAssemblyFile(objects);
				}
			}, 
			CPP_FILE {
				public StreamWritable createStreamWriter(List<BinaryObject> objects) {
					return new BasicCppFile(objects);
				}
			};
		}
		
		private OutputType outputType = OutputType.OBJECT_FILE;
		private StorageType storageType = StorageType.U8;
		/**
		 * literalData and inFile exclude each other: setLiteralData clears inFile and setInput
		 * clears literalData, so the last of --data, --input or -i wins.
		 */
		private String literalData, sectionName, name; 
		private boolean testdata;
		
		/**
		 * Options that take a value consume the next argument only if one exists; a trailing
		 * "--output" with nothing after it is ignored. Unknown options are also ignored. Any
		 * argument without a leading dash becomes the name, and a later one replaces an earlier
		 * one. For example, "--data hi -o out.obj foo" gives literal "hi", output file out.obj and
		 * name "foo".
		 */
		public Parameters(String[] args) {
			if (args.length == 0) 
				displayHelpAndExit();
			
			List<String> arglist = Arrays.asList(args);
			Iterator<String> argit = arglist.iterator();
			while (argit.hasNext()) {
				String arg = argit.next();
				if (arg.startsWith("--")) {
					if ("--obj".equals(arg)) {
						outputType = OutputType.OBJECT_FILE;
					} else if ("--asm".equals(arg)) {
						outputType = OutputType.ASSEMBLY_FILE;
					} else if ("--cpp".equals(arg)) {
						outputType = OutputType.CPP_FILE; 
					} else if ("--format".equals(arg) && argit.hasNext()) {
						storageType = StorageType.of(argit.next());
					} else if ("--testdata".equals(arg)) {
						testdata = true;
					} else if ("--data".equals(arg) && argit.hasNext()) {
						setLiteralData(argit.next());
					} else if ("--input".equals(arg) && argit.hasNext()) {
						setInput(argit.next());
					} else if ("--output".equals(arg) && argit.hasNext()) {
						setOutput(argit.next());
					} else if ("--section".equals(arg) && argit.hasNext()) {
						setSection(argit.next());
					} else if ("--help".equals(arg)) {
						displayHelpAndExit();
					}
				} else if (arg.startsWith("-")) {
					if ("-i".equals(arg) && argit.hasNext()) {
						setInput(argit.next());
					} else if ("-o".equals(arg) && argit.hasNext()) {
						setOutput(argit.next());
					}
				} else {
					this.setName(arg);
				}
			}
			
			// This check runs for every argument set, so --testdata alone still stops here, even
			// though the test objects carry their own names.
			if (null == name) {
				System.out.println("No symbol names specified");
				displayHelpAndExit();
			}
		}

		/**
		 * Always exits with status 0, also when reached because no name was given.
		 */
		private void displayHelpAndExit() {
			System.out.println(
"file2obj-28xx v0.1.0\n"
+"  produces .obj (and .cpp and .asm) files from input data.\n"
+"\n"
+"  Syntax:\n"
+"\n"
+"    java -jar file2obj-28xx.jar [options] symname\n"
+"\n"
+"  or \n"
+"\n"
+"    java -jar file2obj-28xx.jar [args] @controlfile  (not presently supported)\n"
+"\n"
+"  Options:\n"
+"\n"
+"    --obj              .obj (object file)\n"
+"    --asm              .asm (assembly source file) (not presently supported)\n"
+"    --cpp              .cpp (C++ source file) (badly supported)\n"
+"\n"
+"    --format {type}    controls data format (default = U8):\n"
+"      Target data formats (const arrays):        U8          unsigned char\n"
+"        S8          char\n"
+"        U16_LE      packed (2 bytes/word) as unsigned short, LSB first\n"
+"        S16_LE      packed (2 bytes/word) as signed short,   LSB first\n"
+"        U16_BE      packed (2 bytes/word) as unsigned short, MSB first\n"
+"        S16_BE      packed (2 bytes/word) as signed short,   MSB first\n"
+"      Debug data formats: (stored as DW_TAG_CONSTANT)\n"
+"        DW_FORM_STRING   null-terminated string\n"
+"        DW_FORM_BLOCK    block data (embedded nulls OK)\n"
+"\n"
+"    --section {name}    denotes which section (valid for target data only)\n"
+"                        (defaults to .econst:{symname})\n"
+"    symname             denotes the name of the data value\n"
+"          For target data, this is the variable name, e.g. foo::bar\n"
+"          For debug data, this sets the name of the constant tag\n"
+"    --data {literal}    uses {literal} as the data value\n"
+"    --input {path}      uses the contents of the file {path} as the data value\n"
+"                        '-' is stdin\n"
+"    --output {path}     sets output file ('-' is stdout)\n"
+"    -i {path}           short for --input {path}\n"
+"    -o {path}           short for --output {path}\n"
			);
			System.exit(0);
		}

		private void setSection(String name) {
			this.sectionName = name;			
		}

		private void setName(String name) {
			this.name = name;
		}

		private void setLiteralData(String literal) {
			inFile = null;
			this.literalData = literal;
		}

		private void setOutput(String path) {
			// Null means stdout; see getOutputStream.
			this.outFile = "-".equals(path) ? null : new File(path);
		}

		private void setInput(String path) {
			literalData = null;
			// A null inFile with null literalData makes getObjectList read System.in.
			this.inFile = "-".equals(path) ? null : new File(path);
		}
		
		public OutputStream getOutputStream() throws IOException {
			// Opens a new FileOutputStream on each call, so run calls it once and closes the
			// result; with "-" that close also closes System.out.
			return outFile == null ? System.out : new FileOutputStream(outFile);
		}

		public StreamWritable createStreamWriter(List<BinaryObject> objects) {
			return this.outputType.createStreamWriter(objects);
		}

		public List<BinaryObject> getObjectList() throws IOException {
			if (this.isTest())
				return getTestObjects();

			BinaryObject.Builder bob = BinaryObject.builder()
					.name(this.name).section(this.sectionName)
					.type(storageType);
			// String.getBytes() here uses the platform default charset, so non-ASCII literals can
			// encode differently across platforms.
			if (null != literalData)
				bob.fromString(literalData);
			else if (null != inFile)
				bob.fromFile(inFile);
			else
				bob.fromStream(System.in);
			// Always exactly one object outside test mode; the returned list is immutable.
			return Collections.singletonList(bob.build());
		}

		/**
		 * Produces a list of objects containing a selection of different kinds
		 * of test data, for debugging and validating generated object files.
		 * @throws IOException 
		 */
		private List<BinaryObject> getTestObjects() throws IOException {
			// Each target storage type appears once, with sections and with names of one to eight
			// "::" segments; the debug objects have no section.
			List<BinaryObject> objlist = new ArrayList<>();
			
			// add test target data objects
			objlist.add(BinaryObject.builder()
					.name("foo")
					.section("bar")
					.type(StorageType.U8)
					.fromString("foo says 'This is a test. This is only a test.'")
					.build());
			objlist.add(BinaryObject.builder()
					.name("father::of::invention")
					.section("bar")
					.type(StorageType.S8)
					.fromString("invention says 'This is a test. This is only a test.'")
					.build());
			objlist.add(BinaryObject.builder()
					.name("quux")
					.section("baz")
					.type(StorageType.U16_LE)
					.fromString("quux says 'This is a test. This is only a test.'")
					.build());
			objlist.add(BinaryObject.builder()
					.name("bountiful::cornucopia")
					.section("baz")
					.type(StorageType.S16_BE)
					.fromString("cornucopia says 'This is a test. This is only a test.'")
					.build());
			objlist.add(BinaryObject.builder()
					.name("what::a::beautiful::day")
					.section("gconst:s1")
					.type(StorageType.U16_BE)
					.fromString("day says 'This is a test. This is only a test.'")
					.build());
			objlist.add(BinaryObject.builder()
					.name("so::long::and::thanks::for::all::the::fish")
					.section("gconst:hhg")
					.type(StorageType.S16_LE)
					.fromString("fish says 'This is a test. This is only a test.'")
					.build());
			
			// add test debug objects
			objlist.add(BinaryObject.builder()
					.name("jabberwocky")
					.type(StorageType.DW_FORM_STRING)
					.fromString(""
							+"`Twas brillig, and the slithy toves\n"
							+"Did gyre and gimble in the wabe:\n"
							+"All mimsy were the borogoves,\n"
							+"And the mome raths outgrabe.\n"
							+"\n"
							+"\"Beware the Jabberwock, my son!\n"
							+"The jaws that bite, the claws that catch!\n"
							+"Beware the Jubjub bird, and shun\n"
							+"The frumious Bandersnatch!\"\n"
							+"\n"
							+"He took his vorpal sword in hand:\n"
							+"Long time the manxome foe he sought --\n"
							+"So rested he by the Tumtum tree,\n"
							+"And stood awhile in thought.\n"
							+"\n"
							+"And, as in uffish thought he stood,\n"
							+"The Jabberwock, with eyes of flame,\n"
							+"Came whiffling through the tulgey wood,\n"
							+"And burbled as it came!\n"
							+"\n"
							+"One, two! One, two! And through and through\n"
							+"The vorpal blade went snicker-snack!\n"
							+"He left it dead, and with its head\n"
							+"He went galumphing back.\n"
							+"\n"
							+"\"And, has thou slain the Jabberwock?\n"
							+"Come to my arms, my beamish boy!\n"
							+"O frabjous day! Callooh! Callay!\"\n"
							+"He chortled in his joy.\"\n"
							+"\n"
							+"`Twas brillig, and the slithy toves\n"
							+"Did gyre and gimble in the wabe;\n"
							+"All mimsy were the borogoves,\n"
							+"And the mome raths outgrabe.")
					.build());
			// Nine bytes, 0 through 128 in powers of two; (byte) 128 stores the bit pattern 0x80,
			// which Java reads as -128.
			ByteBuffer bbuf = new ByteBufferBuilder()
					.writeU8((byte) 0)
					.writeU8((byte) 1)
					.writeU8((byte) 2)
					.writeU8((byte) 4)
					.writeU8((byte) 8)
					.writeU8((byte) 16)
					.writeU8((byte) 32)
					.writeU8((byte) 64)
					.writeU8((byte) 128)
					.build();
			objlist.add(BinaryObject.builder()
					.name("powers.of.two")
					.type(StorageType.DW_FORM_BLOCK)
					.fromByteBuffer(bbuf)
					.build());
			// Read from the classpath; fromStream consumes the stream to its end.
			URL url = Main.class.getResource("/aux-info/testdata.txt");
			InputStream is = url.openStream();
			objlist.add(BinaryObject.builder()
					.name("testdata.txt")
					.type(StorageType.DW_FORM_BLOCK)
					.fromStream(is)
					.build());
			
			return objlist;
		}

		public boolean isTest() { return testdata; }

		/**
		 * The objects are built before getOutputStream, so failed input leaves an existing output
		 * file untouched rather than truncated.
		 */
		public void run() {
			try {
				List<BinaryObject> objlist = getObjectList();
				OutputStream os = getOutputStream();
				try {
					StreamWritable writer = createStreamWriter(objlist);
					writer.write(os);
				} finally {
					// Runs even when write throws, so a partly written file is still closed before
					// the catch below.
					os.close();
				}
			} catch (IOException e) {
				// I/O errors are printed, and the program exits with status 1.
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	/**
	 * Implemented by the OutputType constants.
	 */
	interface StreamWriterFactory {
		StreamWritable createStreamWriter(List<BinaryObject> objects);
	}
	
	public static void main(String[] args) {
		// Construction can end the process through displayHelpAndExit before run is reached.
		Parameters p = new Parameters(args);		
		p.run();
	}
}
