package org.fensalin.MoshiachDayByDay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
	private final PageLoader loader = new PageLoader();

	/**
	 * BookHeader.flags is static and load() sets it, so it is set back after each test to keep one
	 * test's kind out of the next.
	 */
	@After
	public void ownKind() {
		BookHeader.flags = 0x01000022;
	}

	/** A section of one chunk given as it is stored: packed bytes and the plain length. */
	private static byte[] chunk(int plainLength, int... packed) {
		byte[] bytes = new byte[packed.length];
		for (int i = 0; i < packed.length; i++) bytes[i] = (byte) packed[i];
		// Both lengths sit in the low byte of two-byte fields, so each must be under 256. chunk(1,
		// 0xE4) gives 5,0,0,0, 0,1,0,1, 0xE4.
		return TestBook.concat(TestBook.le(packed.length + 4),
				new byte[] {0, (byte) packed.length, 0, (byte) plainLength}, bytes);
	}

	private byte[] load(int kind, int page) {
		BookHeader.flags = kind;
		return loader.loadPage(TestBook.assets, page);
	}

	/** The title of a page of the app's book. */
	private String title(int kind, int page) {
		byte[] text = load(kind, page);
		// The title runs from the third byte to the first zero; a page with no zero after it runs
		// off the array.
		int end = 2;
		while (text[end] != 0) end++;
		return new String(text, 2, end - 2);
	}

	@Test
	public void decompressesEveryCode() throws Exception {
		// At 30 pages a file, pages 1, 31 and 61 read files 1, 2 and 3. In file 1, 0x80 0x28
		// copies 3 bytes from 5 back and 0x80 0x09 copies 4 from 1 back.
		TestBook.use(Map.of(
				"1", chunk(15, 'a', 'b', 'c', 2, 5, 0xC8, 0x80, 5 << 3, 0x80, 1 << 3 | 1, 0xE4, 0),
				"2", chunk(1, 0xE4),
				"3", chunk(10, 'a', 'b', 'c')));
		byte[] plain = {'a', 'b', 'c', 5, (byte) 0xC8, 'a', 'b', 'c', 'c', 'c', 'c', 'c', ' ', 'd', 0};
		assertArrayEquals(plain, Arrays.copyOf(load(0x0B000000, 1), 15));	// runs, copies back, " " + letter
		assertEquals(' ', load(0x0B000000, 31)[0]);	// a space filling the output drops its letter
		assertNull(load(0x0B000000, 61));	// input that ends early
	}

	@Test
	public void findsEachKindsFileAndChunk() throws Exception {
		TestBook.use(Map.of("20", new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));
		assertEquals("2 Teves", title(0x01000000, 10 << 8 | 2));	// month file, day chunk
		assertEquals("14 Adar", title(0x01000000, 14));	// regular Adar: after the header
		assertEquals("1 Adar", title(0x01000000, 65535));	// the index's place
		assertEquals("1 Iyyar", title(0x02000000, 16));	// 15 a file
		assertEquals("1 Iyyar", title(0x03000000, 6));	// 5 a file
		assertEquals("1 Iyyar", title(0x0B000000, 31));	// 30 a file
		assertEquals("1 Iyyar", title(0x0B010000, 2));	// one a file
		assertEquals("1 Iyyar", title(0x04000000, 1 << 8 | 12));	// 11 a file, 3 a month
		assertEquals("12 Nisan", title(0x04000001, 1 << 8 | 12));	// a month a file
		assertNull(load(0x0B000000, 0));
		// Page 930 falls in file 31, and only 0..13 and 20 are packed.
		assertNull(load(0x0B000000, 31 * 30));	// no such file
		assertNull(load(0x01000000, 1 << 8 | 31));	// past the file's last chunk
		assertNull(load(0x0B000000, 19 * 30 + 1));	// an empty section
		assertNull(load(0x09000000, 1018));	// merged pages stop at 1017
	}
}
