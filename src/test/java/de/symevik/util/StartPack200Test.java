/*
 * Tests a command-line tool that turns Pack200 archives in a folder back into jars, run either
 * through main or through the StartPack200 constructor and uncompress. Each test builds packs in a
 * JUnit temporary folder with the pack helper, runs the tool, then checks the resulting jars,
 * which source files remain and what was printed. The cases are: deleting sources, gzipped input
 * with its own ending, keeping an existing jar, failing on a missing folder or an unreadable pack,
 * and the usage text shown with no arguments.
 */
package de.symevik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import org.glavo.pack200.Pack200;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartPack200Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Packs a jar holding the one entry "entry.txt" into the given file, gzipped when it ends in .gz. */
	private static File pack(final File packFile) throws Exception {
		// The jar is built in memory first, and the try block closes the JarOutputStream so the
		// zip is complete before its bytes reach the packer.
		final ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(jar)) {
			jos.putNextEntry(new JarEntry("entry.txt"));
			jos.write("hello".getBytes("UTF-8"));
		}
		OutputStream os = new FileOutputStream(packFile);
		// Wrapping before the try means closing out also writes the gzip trailer and closes the
		// underlying file stream.
		if (packFile.getName().endsWith(".gz"))
			os = new GZIPOutputStream(os);
		try (OutputStream out = os) {
			Pack200.newPacker().pack(new JarInputStream(new ByteArrayInputStream(jar.toByteArray())), out);
		}
		return packFile;
	}

	private static void assertJarWithEntry(final File jar) throws Exception {
		try (JarFile jarFile = new JarFile(jar)) {
			assertNotNull(jarFile.getEntry("entry.txt"));
		}
	}

	@Test
	public void commandLineUnpacksEachPackBesideItAndDeletesIt() throws Exception {
		// The folder's own name holds the old ending: each jar still belongs inside it.
		final File dir = tmp.newFolder("t.jar.pack");
		final File a = pack(new File(dir, "a.jar.pack"));
		final File b = pack(new File(dir, "b.jar.pack"));
		final File other = new File(dir, "other.txt");
		assertTrue(other.createNewFile());
		StartPack200.main(new String[] { "--dir-to-files", dir.getPath(), "--delete", "true" });
		assertJarWithEntry(new File(dir, "a.jar"));
		assertJarWithEntry(new File(dir, "b.jar"));
		assertFalse(a.exists() || b.exists());
		// The root must still hold only the folder, so no jar was written next to it.
		assertArrayEquals(new String[] { "t.jar.pack" }, tmp.getRoot().list());
		// A file without the pack ending is left in place even when deletion is on.
		assertTrue(other.exists());
	}

	@Test
	public void gzippedPackIsUnpackedAndKeptWithoutDelete() throws Exception {
		final File packed = pack(tmp.newFile("c.jar.pack.gz"));
		// The ending ".jar.pack.gz" maps c.jar.pack.gz to c.jar, and without --delete the pack
		// stays.
		assertTrue(new StartPack200(new String[] { "--dir-to-files", tmp.getRoot().getPath(), "--old-file-ending",
				".jar.pack.gz" }).uncompress());
		assertJarWithEntry(new File(tmp.getRoot(), "c.jar"));
		assertTrue(packed.exists());
	}

	@Test
	public void existingOutputIsNotOverwritten() throws Exception {
		final File packed = pack(tmp.newFile("a.jar.pack"));
		final File jar = tmp.newFile("a.jar");
		Files.write(jar.toPath(), "old".getBytes("UTF-8"));
		// Deletion is requested, yet the existing a.jar keeps its "old" bytes and the pack is not
		// deleted, while uncompress still returns true.
		assertTrue(new StartPack200(new String[] { "--dir-to-files", tmp.getRoot().getPath(), "--delete", "true" })
				.uncompress());
		assertArrayEquals("old".getBytes("UTF-8"), Files.readAllBytes(jar.toPath()));
		assertTrue(packed.exists());
	}

	@Test
	public void missingFolderOrBrokenPackFails() throws Exception {
		final StartPack200 tool = new StartPack200(new String[0]);
		// The four arguments are folder, new ending, old ending and delete flag, and a folder that
		// does not exist makes the call return false.
		assertFalse(tool.uncompress(new File(tmp.getRoot(), "missing").getPath(), ".jar", ".jar.pack", false));
		Files.write(tmp.newFile("x.jar.pack").toPath(), "no pack".getBytes("UTF-8"));
		// Bytes that are not a valid pack make the run return false and leave no x.jar behind.
		assertFalse(tool.uncompress(tmp.getRoot().getPath(), ".jar", ".jar.pack", false));
		assertFalse(new File(tmp.getRoot(), "x.jar").exists());
	}

	@Test
	public void noArgumentsPrintsUsageExample() throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush pushes printed text into captured at once, and the finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			StartPack200.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(captured.toString("UTF-8").contains("java -jar pack200-helper --dir-to-files test"));
	}
}
