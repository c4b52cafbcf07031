package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** JewishBook reading a book made in the test (GUIDE's formats): the app's pages with a header of its own. */
public class TestBook extends JewishBook {
	/**
	 * Static, so the assets use() builds are what every TestBook returns; null until use() is
	 * called.
	 */
	static AssetManager assets;

	@Override
	public AssetManager getAssets() {
		return assets;
	}

	/** Packs these assets, and the app's "0".."13" where they give none, into an apk the test reads from. */
	static void use(Map<String, byte[]> files) throws IOException {
		// Copied because callers pass Map.of, which cannot be added to.
		Map<String, byte[]> book = new HashMap<>(files);
		for (int file = 0; file <= 13; file++) {
			if (!book.containsKey("" + file)) book.put("" + file, read(RuntimeEnvironment.getApplication().getAssets().open("" + file)));
		}
		// Each use() leaves one file behind until the JVM exits.
		File apk = File.createTempFile("book", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Map.Entry<String, byte[]> file : book.entrySet()) {
				zip.putNextEntry(new ZipEntry("assets/" + file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		try {
			// addAssetPath is hidden in the platform API, so it is reached by reflection; its
			// failures come out as IOException.
			assets = AssetManager.class.getDeclaredConstructor().newInstance();
			assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/** A header: book id and flags, then a section of the given chunks. */
	static byte[] header(int bookId, int flags, byte[]... chunks) {
		return concat(le(bookId), le(flags), section(chunks));
	}

	/** A section: its length, then each chunk's packed and plain lengths and its bytes coded. */
	static byte[] section(byte[]... chunks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] plain : chunks) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			for (byte b : plain) {
				// {'a', 5} packs as 'a', 1, 5: three packed bytes, two plain.
				if (b != 0 && b < 9) packed.write(1);	// 1..8 and 128..255: a literal run of one
				packed.write(b);
			}
			// Chunk lengths are two bytes, high first, so each must be under 65536; the section
			// length before them is four bytes, low first.
			out.writeBytes(new byte[] {(byte) (packed.size() >> 8), (byte) packed.size(),
					(byte) (plain.length >> 8), (byte) plain.length});
			out.writeBytes(packed.toByteArray());
		}
		return concat(le(out.size()), out.toByteArray());
	}

	/**
	 * Low byte first: le(0x0102) is 2, 1, 0, 0.
	 */
	static byte[] le(int value) {
		return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.writeBytes(part);
		return out.toByteArray();
	}

	static byte[] read(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}
}
