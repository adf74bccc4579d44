/*
 * Tests that Cap2ijc.main2 turns a CAP zip into an .ijc file beside it and prints the result on
 * standard output. The .ijc file holds the reference components in a fixed order. By default the
 * Descriptor is left out and its size in the Directory is zeroed. The -descriptor and -custom
 * options append extra entries. Each test builds its CAP file in a fresh temporary directory.
 * Standard output and error are sent to buffers so the tests can check them. The static option
 * flags on Cap2ijc are reset before every test.
 */
package com.lordevik.javacard.jctools.cap2ijc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Cap2ijcTest {
	/* Components of the test CAP file in reference order, with their tags; Export is absent */
	static final String[] REFERENCE = {"Header.cap", "Directory.cap", "Import.cap", "Applet.cap",
		"Class.cap", "Method.cap", "StaticField.cap", "ConstantPool.cap", "RefLocation.cap"};
	/**
	 * TAGS runs parallel to REFERENCE, so REFERENCE[i] gets the tag TAGS[i]; for example,
	 * Import.cap at index 2 gets tag 4.
	 */
	static final int[] TAGS = {1, 2, 4, 3, 6, 7, 8, 5, 9};
	/**
	 * Tags 11, 12 and 13 are used for entries outside the reference list. Each one's bytes can
	 * then be told apart in the output.
	 */
	static final byte[] DESCRIPTOR = component(11);
	static final byte[] DEBUG = component(12);
	static final byte[] EXTRA = component(13);
	static final String USAGE = "usage: cap2ijc [-options] jar/cap";

	@TempDir
	Path dir;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	PrintStream stderr = System.err;

	@BeforeEach
	void setUp() {
		// main2 sets these static flags and they stay set between tests, so a -descriptor or
		// -custom run would otherwise change later tests.
		Cap2ijc.descriptorOn = false;
		Cap2ijc.customOn = false;
		// Autoflush makes the printed text visible in the buffers as soon as main2 returns.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void tearDown() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	static byte[] component(int tag) {
		// Builds five bytes: the tag, a two-byte size of 2, then two payload bytes. For example,
		// tag 13 gives {13, 0, 2, 13, 113}.
		return new byte[] {(byte) tag, 0, 2, (byte) tag, (byte) (tag + 100)};
	}

	/* Directory component: tag, size, then eleven two-byte sizes, the Descriptor's at 23-24 */
	static byte[] directory() {
		byte[] b = new byte[29];
		// Each byte gets a distinct filler value i + 40, for example b[10] = 50, so a shifted or
		// dropped byte changes the output.
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i + 40);
		b[0] = 2;
		// Sets the Descriptor size to 0x0123, so zeroing it shows up as a change.
		b[23] = 1;
		b[24] = 0x23;
		return b;
	}

	static byte[] reference(int i) {
		// Index 1 is the Directory. Both builders return a new array on each call, so callers may
		// change the result.
		return i == 1 ? directory() : component(TAGS[i]);
	}

	/* Writes a CAP file whose entries are not in reference order, the first one at the root */
	Path writeCap() throws IOException {
		Path cap = dir.resolve("applet.cap");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cap.toFile()))) {
			put(zip, "Extra.cap", EXTRA);
			put(zip, "com/example/javacard/Debug.cap", DEBUG);
			// Entries are written in reverse reference order, so the converter must reorder them.
			// The manifest and the Descriptor are placed between components.
			for (int i = REFERENCE.length - 1; i >= 0; i--) {
				put(zip, "com/example/javacard/" + REFERENCE[i], reference(i));
				if (i == 5) put(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes("UTF-8"));
				if (i == 3) put(zip, "com/example/javacard/Descriptor.cap", DESCRIPTOR);
			}
		}
		return cap;
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/* The reference components in order, the Directory's Descriptor size zeroed unless kept */
	static ByteArrayOutputStream expected(boolean keepDescriptorSize) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < REFERENCE.length; i++) {
			byte[] c = reference(i);
			// The Directory is index 1. Zeroing bytes 23-24 gives the output expected when the
			// Descriptor is not included.
			if (i == 1 && !keepDescriptorSize) {
				c[23] = 0;
				c[24] = 0;
			}
			b.write(c);
		}
		return b;
	}

	byte[] ijc() throws IOException {
		return Files.readAllBytes(dir.resolve("applet.ijc"));
	}

	@Test
	void writesComponentsInReferenceOrderWithoutDescriptor() throws IOException {
		String cap = writeCap().toString();
		Cap2ijc.main2(new String[] {cap});
		assertArrayEquals(expected(false).toByteArray(), ijc());
		// The expected output is the input path with its extension replaced by .ijc, which is
		// dir/applet.ijc.
		String base = cap.substring(0, cap.lastIndexOf('.'));
		assertTrue(out.toString().trim().endsWith("generated " + base + ".ijc"), out.toString());
		Files.delete(dir.resolve("applet.ijc"));
		// The CAP file is renamed to a path with no extension. The output must still be applet.ijc
		// with the same bytes.
		Cap2ijc.main2(new String[] {Files.move(Paths.get(cap), Paths.get(base)).toString()});
		assertArrayEquals(expected(false).toByteArray(), ijc());
	}

	@Test
	void descriptorOptionAppendsDescriptorAndKeepsItsSize() throws IOException {
		Cap2ijc.main2(new String[] {"-descriptor", writeCap().toString()});
		ByteArrayOutputStream want = expected(true);
		// The Descriptor follows the reference components, and the Directory keeps its 0x0123
		// size.
		want.write(DESCRIPTOR);
		assertArrayEquals(want.toByteArray(), ijc());
	}

	@Test
	void customOptionAppendsNonStandardComponentsOnly() throws IOException {
		Cap2ijc.main2(new String[] {"-custom", writeCap().toString()});
		ByteArrayOutputStream want = expected(false);
		// Extra and then Debug follow the order of the entries in the zip. The manifest and the
		// Descriptor are not appended.
		want.write(EXTRA);
		want.write(DEBUG);
		assertArrayEquals(want.toByteArray(), ijc());
	}

	@Test
	void versionAndDebugOptionsPrintWithoutConverting() throws IOException {
		String value = writeCap().toString();
		Cap2ijc.main2(new String[] {"-version", "-p", value});
		assertTrue(out.toString().contains(Cap2ijc.BANNER), out.toString());
		assertTrue(out.toString().contains("debugging " + value), out.toString());
		assertFalse(Files.exists(dir.resolve("applet.ijc")));
	}

	@Test
	void noArgumentsOrUnknownOptionPrintUsage() {
		Cap2ijc.main2(new String[0]);
		assertTrue(err.toString().contains(USAGE), err.toString());
		err.reset();
		Cap2ijc.main2(new String[] {"-unknown"});
		assertTrue(err.toString().contains(USAGE), err.toString());
		assertFalse(out.toString().contains("generated"), out.toString());
	}

	@Test
	void missingOrNonZipFilePrintsTheErrorMessage() throws IOException {
		Path missing = dir.resolve("missing.cap");
		Path notZip = Files.write(dir.resolve("text.cap"), "not a zip".getBytes("UTF-8"));
		for (Path p : new Path[] {missing, notZip}) {
			out.reset();
			Cap2ijc.main2(new String[] {p.toString()});
			String message = null;
			// ZipFile opens the same canonical path to get the JDK's own error text, which the
			// converter's output must contain.
			try (ZipFile z = new ZipFile(p.toFile().getCanonicalPath())) {
			} catch (IOException e) {
				message = e.getMessage();
			}
			assertTrue(message != null && out.toString().contains(message), out.toString());
			assertFalse(out.toString().contains("generated"), out.toString());
		}
	}
}
