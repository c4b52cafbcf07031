/*
 * Checks ChapterMenu.populateMenu on hand-built index bytes: which entries become items, their
 * ids, groups, titles and visibility, and the codes returned for missing or malformed data. A full
 * JewishBook is started only to obtain a ChapterReader.
 */
package org.fensalin.MoshiachDayByDay;

import static org.fensalin.MoshiachDayByDay.JewishBookTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ChapterMenuTest {
	/**
	 * Building the driver runs the app once just to get its reader.
	 */
	private final ChapterMenu chapters = new ChapterMenu(new AppDriver(JewishBook.class).book().reader);

	@After
	public void ownBook() {
		BookHeader.isReversed = false;
	}

	@Test
	public void populatesIdsGroupsAndHiddenEntries() {
		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		byte[] index = TestBook.concat(entry(0x8001, 0x80, 1, "Nisan"), entry(0x101, 1, 1, "1 Nisan"),
				entry(0xA02, 0x81, 2, "2 Teves"), new byte[4], entry(7, 0x80, 3, "after the end"));
		// Reading stops at the four zero bytes, so the entry after them never becomes an item.
		assertEquals(0, chapters.populateMenu(index, menu));
		assertEquals(3, menu.size());
		assertEquals(0x8001, menu.getItem(0).getItemId());
		assertEquals("+ Nisan", menu.getItem(0).getTitle().toString());
		assertEquals(1, menu.getItem(1).getGroupId());
		assertFalse(menu.getItem(1).isVisible());
		assertEquals("2 Teves", menu.getItem(2).getTitle().toString());
		assertTrue(menu.getItem(2).isVisible());
	}

	@Test
	public void reversedBooksDecodeHebrewTitlesRightToLeft() {
		BookHeader.isReversed = true;
		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		chapters.populateMenu(TestBook.concat(entry(5, 0x80, 0, "ab({"), new byte[4]), menu);
		assertEquals("\u05ea)\u05d1\u05d0", menu.getItem(0).getTitle().toString());
	}

	@Test
	public void refusesMissingOrEmptyData() {
		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		// null returns 2 and an unterminated list returns -4; neither failure adds anything to the
		// menu.
		assertEquals(2, chapters.populateMenu(null, menu));
		assertEquals(-4, chapters.populateMenu(entry(5, 0, 0, "x"), menu));
		assertEquals(-4, chapters.populateMenu(new byte[] {5, 0, (byte) 0x80, 0, 0, 0, 0}, menu));
		assertEquals(0, menu.size());
	}
}
