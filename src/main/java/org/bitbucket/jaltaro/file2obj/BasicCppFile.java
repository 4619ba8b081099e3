/*
 * Turns each target-data object into C++ source text. write() wraps the stream in a PrintWriter
 * and skips objects whose storage type is not target data. For each remaining object it builds a
 * PrintedRepresentation, which opens a namespace for each "::" name segment through recursion and
 * then prints the array values from the storage type's iterator. The writer is flushed but not
 * closed, so the caller still owns the stream.
 */
package org.bitbucket.jaltaro.file2obj;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 * Writes the objects as C++ source: each object becomes a const array,
 * nested in namespaces according to its "::"-separated name, optionally
 * preceded by a DATA_SECTION pragma.
 */
public class BasicCppFile implements StreamWritable {
	private final List<BinaryObject> objects;
	
	public BasicCppFile(List<BinaryObject> objects) {
		this.objects = objects;
	}
	
	static class PrintedRepresentation {
		private final PrintWriter pw;
		private final BinaryObject object;
		private final List<String> nameSegments;
		
		public PrintedRepresentation(PrintWriter pw, BinaryObject object) {
			this.pw = pw;
			this.object = object;
			// For example, "father::of::invention" gives three segments: two namespaces and the
			// array name "invention"; a name without "::" gives one segment and no namespace.
			this.nameSegments = Arrays.asList(object.getName().split("::"));
		}

		/**
		 * Prints the C++ code for the object
		 */
		public void print() {
			Iterator<String> it = nameSegments.iterator();
			if (it.hasNext())
				print(it, "");
		}
		
		/**
		 * Prints C++ program text representing the object;
		 * every name segment but the last opens a namespace.
		 */
		private void print(Iterator<String> it, String indent) {
			// Each call takes one segment. While more remain, it prints a namespace, recurses two
			// spaces deeper and then closes the brace, so the braces nest in name order.
			String segment = it.next();
			if (it.hasNext()) {
				pw.print(indent);
				pw.print("namespace ");
				pw.print(segment);
				pw.println(" {");
				print(it, indent + "  ");
				pw.print(indent);
				pw.println("}");
				
			} else {
				if (null != object.getSectionName()) {
					pw.print(indent);
					pw.print("#pragma DATA_SECTION(\"");
					pw.print(object.getSectionName());
					pw.println("\");");
				}
				pw.print(indent);
				pw.print("extern const ");
				pw.print(object.getType().getCType());
				pw.print(" ");
				pw.print(segment);
				pw.print("[] = {");
				printdata(indent + "  ");
				pw.println();
				pw.print(indent);
				pw.println("};");
			}
		}
		
		static final int ITEMS_PER_LINE = 16;
		
		private void printdata(String indent) {
			ByteBuffer bb = object.getObject();
			Iterator<Integer> it = object.getType().bufferIterator(bb);
			int n = 0;
			while (it.hasNext()) {
				int x = it.next();
				// Starts a new indented line before items 0, 16, 32 and so on, so 20 values print
				// as a line of 16 and then a line of 4.
				if (n % ITEMS_PER_LINE == 0) {
					pw.println();
					pw.print(indent);
				}
				pw.print(String.format("%4d", x));
				// The comma is printed only when another value follows, so no comma comes before
				// the closing brace.
				if (it.hasNext()) 
					pw.print(", ");
				n++;
			}
		}
	}
		
	@Override
	public void write(OutputStream os) throws IOException {
		PrintWriter pw = new PrintWriter(new BufferedOutputStream(os));
		
		for (BinaryObject object: objects) {
			// Objects whose type is not target data produce no C++ text.
			if (object.getType().isTargetData())
				new PrintedRepresentation(pw, object).print();
		}
		
		pw.flush();
	}
}
