/*
 * Unpacks Pack200 archives found in one directory into jar files next to them. The constructor
 * reads command-line options into fields, and main then runs uncompress with them. Each entry
 * whose name ends in the old ending gets a new name, is gunzipped first when that ending ends in
 * gz or gzip, and is unpacked by one shared Unpacker. An IOException stops the whole run and makes
 * it return false.
 */
package de.symevik.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class StartPack200 {

	/**
	 * Defaults, kept when the matching option is absent.
	 */
	String newFileEnding = ".jar";
	String oldFileEnding = ".jar.pack";
	String dirToFiles = "";
	boolean delete = false;
	private static final Logger logger = Logger.getLogger("de.symevik");

	public final static void out(final String message) {
		System.out.println(message);
	}

	public final static void warn(final String message) {
		logger.warning(message);
	}

	public final static void debug(final String message) {
		logger.info(message);
	}

	public static void main(final String[] args) {
		// Only warn() output passes this level; debug() logs at INFO, which sits below it, and
		// out() prints on standard output.
		logger.setLevel(Level.WARNING);
		if (args.length == 0) {
			warn("Can't invoke StartPack200 without any argument!");
			out("Please try e.g:");
			out("java -jar pack200-helper --dir-to-files test --old-file-ending .jar.pack "
					+ "--new-file-ending .jar --delete true");
			return;
		}
		new StartPack200(args).uncompress();
	}

	public StartPack200(final String[] args) {
		// Stopping at i + 1 ignores a trailing option with no value, and a repeated option keeps
		// its last value.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("--dir-to-files")) {
				dirToFiles = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--delete")) {
				// Boolean.parseBoolean is true only for "true" in any case, so any other text
				// means false.
				delete = Boolean.parseBoolean(args[i + 1]);
			}
			if (args[i].equalsIgnoreCase("--old-file-ending")) {
				oldFileEnding = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--new-file-ending")) {
				newFileEnding = args[i + 1];
			}
		}
	}

	public boolean uncompress() {
		return this.uncompress(dirToFiles, newFileEnding, oldFileEnding, delete);
	}

	public boolean uncompress(final String dirToFiles, final String newFileEnding, final String oldFileEnding, final boolean delete) {
		try {
			final File dir = new File(dirToFiles);
			File[] packedFiles = dir.listFiles();
			// listFiles gives null when the path is not a readable directory.
			if (packedFiles == null) {
				warn("Nothing to do - No files listed in dir:" + dir.getAbsolutePath());
				return false;
			}
			Pack200.Unpacker unpacker = Pack200.newUnpacker();
			for (File packedFile : packedFiles) {
				// One progress dot is printed per listed entry, skipped ones included.
				System.out.print(".");
				// Only names that end in the old ending are unpacked; the cut is made there, so
				// /d/a.jar.pack becomes /d/a.jar.
				int index = packedFile.getName().endsWith(oldFileEnding) ? packedFile.getName().lastIndexOf(oldFileEnding) : -1;
				if (index < 0)
					continue;

				// With old ending .jar.pack.gz and new ending .jar, the file x.jar.pack.gz becomes
				// x.jar.
				File unpackedFile = new File(packedFile.getParentFile(), packedFile.getName().substring(0, index) + newFileEnding);
				// This message is logged at INFO, so the WARNING level set in main hides it.
				if (unpackedFile.exists()) {
					debug("I will not overwrite unpacked file:" + unpackedFile + ". \t Please call me with \"--delete true\"");
					continue;
				}

				debug("Unpack:" + packedFile);
				try (final FileInputStream fis = new FileInputStream(packedFile)) {
					InputStream is;
					// The ending text alone decides on gunzip; the bytes are not checked.
					if (oldFileEnding.endsWith("gz") || oldFileEnding.endsWith("gzip"))
						is = new BufferedInputStream(new GZIPInputStream(fis));
					else
						is = new BufferedInputStream(fis);

					final FileOutputStream fostream = new FileOutputStream(unpackedFile);
					JarOutputStream jostream = new JarOutputStream(new BufferedOutputStream(fostream));
					try {
						unpacker.unpack(is, jostream);
						// Closing the jar stream also flushes and closes the buffered and file
						// streams beneath it.
						jostream.close();
					} catch (IOException ex) {
						// A partial jar would be skipped as existing by later runs.
						fostream.close();
						unpackedFile.delete();
						throw ex;
					}
				}

				// An unpack failure jumps past this, so a source file is removed only after its
				// jar was written.
				if (delete)
					packedFile.delete();
			}
		} catch (IOException ex) {
			// Jars unpacked before the failure are kept.
			warn("Can't unpack libraries for your application. Reason: " + ex.getLocalizedMessage());
			return false;
		}

		// Ends the line of progress dots.
		System.out.println("");
		return true;
	}
}
