package org.fensalin.MoshiachDayByDay;

import static org.fensalin.MoshiachDayByDay.HebrewCalendarTest.day;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Window;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** ChapterReader's date-to-page rule for each kind of book, on the app's own book (its pages are titled by date). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookKindsTest {
	/**
	 * Indexed by asset file number. Page n of file f is titled "n MONTHS[f]", and file 0 holds
	 * Adar.
	 */
	private static final String[] MONTHS = {"Adar", "Nisan", "Iyyar", "Sivan", "Tammuz", "Av", "Elul", "Tishrei",
		"Cheshvan", "Kislev", "Teves", "Shevat", "Adar I", "Adar II"};
	private final AppDriver app = new AppDriver(JewishBook.class);
	private final ChapterReader reader = app.book().reader;

	/**
	 * BookHeader's fields are static, so each test puts the app's own kind back for the tests
	 * after it.
	 */
	@After
	public void ownKind() {
		BookHeader.flags = 0x01000022;
		BookHeader.hasPages = true;
		BookHeader.isCompact = false;
	}

	/** The book read as another kind, showing the page for this date. */
	private void open(int kind, int date) {
		// The kind sits in the top byte; the low bits 0x22 stay as in the app's book.
		BookHeader.flags = kind << 24 | 0x22;
		reader.setResId(date);
		reader.reload();
		app.frame();
	}

	/** The title of page n (from 1) of asset file f of the app's book. */
	private static String page(int file, int n) {
		return n + " " + MONTHS[file];
	}

	/** The title lines of the page shown. */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		TextLayout page = reader.primaryView;
		for (int i = 0; page.lines[i].flags != 0; i++) {
			// Only title lines, which have 0x09 in the low four bits.
			if ((page.lines[i].flags & 0x0f) == 0x09) titles.add(app.line(i));
		}
		return titles;
	}

	@Test
	public void dayPages() {
		open(0x01, day(2025, 3, 14));
		assertEquals("14 Adar", app.title());	// a regular year's Adar is in the header file
		open(0x01, day(2024, 3, 24));
		assertEquals("14 Adar II", app.title());
		app.key("N");
		assertEquals("15 Adar II", app.title());
		assertEquals("15 Adar II, 5784", app.status());
	}

	@Test
	public void cyclesOf1017And339Pages() {
		int date = day(2026, 12, 12);
		int cycle = HebrewCalendar.cycleIndex(3, date);
		open(0x0A, date);	// 30 pages a file
		// The cycle counts from 1: position 95 is file 4, page 5, "5 Sivan".
		assertEquals(page((cycle - 1) / 30 + 1, (cycle - 1) % 30 + 1), app.title());
		while (HebrewCalendar.cycleIndex(3, date) > 65) date++;	// pages the app's 13 files hold, 5 a file
		cycle = HebrewCalendar.cycleIndex(3, date);
		open(0x03, date);
		assertEquals(page((cycle - 1) / 5 + 1, (cycle - 1) % 5 + 1), app.title());
		while (HebrewCalendar.cycleIndex(1, date) > 195) date++;	// 15 a file
		cycle = HebrewCalendar.cycleIndex(1, date);
		open(0x02, date);
		assertEquals(page((cycle - 1) / 15 + 1, (cycle - 1) % 15 + 1), app.title());
		open(0x0A, 339);
		app.key("N");	// after the last page of the cycle comes the first
		assertEquals("1 Nisan", app.title());
	}

	@Test
	public void yearTypePagesAndTheOtherYearsNote() {
		open(0x05, day(2025, 4, 10));	// 12 Nisan: files of 11 pages, 3 a month
		assertEquals("1 Iyyar", app.title());
		// errorLines stays null when the year suits the book's kind.
		assertNull(AppDriver.field(reader, "errorLines"));
		open(0x04, day(2025, 4, 10));
		assertEquals("1 Iyyar", app.title());
		open(0x05, day(2024, 4, 20));	// a leap year
		// A mismatch keeps the page and fills errorLines; the third line names the kind of year
		// the book is for.
		assertEquals("1 Iyyar", app.title());	// the page stays
		assertEquals("\"Regualr Year\",", ((String[]) AppDriver.field(reader, "errorLines"))[2]);
		open(0x06, day(2025, 4, 10));
		assertEquals("\"Leap Year\",", ((String[]) AppDriver.field(reader, "errorLines"))[2]);
		Bitmap screen = app.frame();
		int row = screen.getHeight() / 2;
		int drawn = 0;
		// Some pixel across the middle row is not white, so the note is drawn.
		for (int x = 0; x < screen.getWidth(); x++) if (screen.getPixel(x, row) != 0xffffffff) drawn++;
		assertTrue(drawn > 0);
	}

	@Test
	public void chaptersOfTheDay() {
		open(0x08, day(2026, 12, 15));	// 5 Teves: chapters 29 to 34
		assertEquals(List.of("29 Nisan", "30 Nisan", "1 Iyyar", "2 Iyyar", "3 Iyyar", "4 Iyyar"), titles());
		open(0x08, day(2027, 1, 8));	// 29 Teves, the last of a 29-day month, reads days 29 and 30
		assertEquals(11, titles().size());
		assertEquals("21 Av", titles().get(0));
		assertEquals("1 Elul", titles().get(10));
		open(0x08, day(2026, 12, 11));	// 1 Teves has no tachanun: chapter 20 first
		assertEquals("20 Nisan", titles().get(0));
		assertEquals("1 Nisan", titles().get(1));
		open(0x08, day(2026, 8, 18));	// 5 Elul adds chapters 13 to 15
		assertEquals(List.of("13 Nisan", "14 Nisan", "15 Nisan"), titles().subList(6, 9));
		open(0x08, day(2026, 9, 14));	// 3 Tishrei goes on from Elul: 94 to 96
		assertEquals(List.of("4 Tammuz", "5 Tammuz", "6 Tammuz"), titles().subList(5, 8));
	}

	@Test
	public void additionalChaptersFromTheMenu() {
		open(0x08, day(2026, 12, 15));
		// onCreateOptionsMenu runs again now that the kind is 0x08, so the item is added as item
		// 0.
		app.book().invalidateOptionsMenu();
		app.frame();
		app.book().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(app.book()).getOptionsMenu().getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("", field.getText().toString());
		// Commas, spaces and semicolons all separate chapters. The list is stored as "3,119,0".
		field.setText("3, 119; 0");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.frame();
		// The chosen chapters come before the day's own, which start at "29 Nisan".
		assertEquals(List.of("3 Nisan", "29 Tammuz", "30 Tammuz", "29 Nisan"), titles().subList(0, 4));
		assertEquals("3,119,0", reader.getAdditionalChapters());
	}

	@Test
	public void weeklyPortions() throws Exception {
		BookHeader.flags = 0x0B000022;
		Method week = ChapterReader.class.getDeclaredMethod("weeklyPortionPage", int.class);
		week.setAccessible(true);
		// The page is 7 × portion + weekday, counting Sunday as 1: Tuesday of portion 10 is 73.
		assertEquals(3 + 10 * 7, week.invoke(reader, day(2026, 12, 15)));	// Tuesday of Vayigash
		assertEquals(3 + 54 * 7, week.invoke(reader, day(2026, 3, 10)));	// Vayakhel joined with Pekudei
		assertEquals(1 + 53 * 7, week.invoke(reader, day(2025, 10, 12)));	// before 22 Tishrei: the last portion
		assertEquals(5, week.invoke(reader, day(2025, 10, 16)));	// then Bereishit
		reader.goTo(3 + 10 * 7);
		app.frame();
		assertEquals("13 Sivan", app.title());
	}

	@Test
	public void compactBookShowsRandomPagesAndTableBookItsFirst() {
		open(0x0D, day(2026, 12, 15));
		assertEquals("1 Nisan", app.title());
		BookHeader.flags = 0x0E000022;
		BookHeader.hasPages = false;
		BookHeader.isCompact = true;
		reader.header.bookId = 13 * 30;	// the pages the app's files hold, 30 a file
		for (String key : new String[] {"R", "ENTER", "R"}) {
			String before = app.title();
			app.key(key);
			assertNotEquals(before, app.title());
		}
	}

	@Test
	public void twoPagesShowTheNextBelow() throws Exception {
		byte[] header = TestBook.read(RuntimeEnvironment.getApplication().getAssets().open("0"));
		header[6] |= 0x04;	// flag 0x40000
		TestBook.use(Map.of("0", header));
		AppDriver two = new AppDriver(TestBook.class);
		ChapterReader twoPages = two.book().reader;
		twoPages.goTo(10 << 8 | 2);
		Bitmap screen = two.frame();
		assertEquals("2 Teves", two.title());
		TextLayout second = (TextLayout) AppDriver.field(twoPages, "secondaryView");
		// The title begins two bytes into the page text.
		assertArrayEquals("3 Teves".getBytes(), java.util.Arrays.copyOfRange(second.text, 2, 9));
		Rect view = new Rect();
		two.view().getGlobalVisibleRect(view);
		boolean drawn = false;
		// Samples 30 pixels below the second page's top, to show that it is drawn under the first.
		for (int x = 0; x < screen.getWidth(); x++) drawn |= screen.getPixel(x, view.top + second.top + 30) != 0xffffffff;
		assertTrue(drawn);
		two.key("N");
		// N moves past both shown pages, from 2 to 4.
		assertEquals("4 Teves", two.title());
	}

	@Test
	public void mergedPageJoinsThreePartsUnderTheirHeadings() throws Exception {
		byte[][] twenty = new byte[20][];
		// Only the twentieth entry of file 34 reads "xyz".
		for (int i = 0; i < 20; i++) twenty[i] = entry(i == 19 ? "xyz" : "no");
		TestBook.use(Map.of("0", TestBook.header(1017, 0x09000022, new byte[1]), "1", TestBook.section(entry("abc")),
				"18", TestBook.section(entry("def")), "34", TestBook.section(TestBook.concat(twenty)),
				"69", TestBook.section(entry("ghi"))));
		AppDriver merged = new AppDriver(TestBook.class);
		merged.book().reader.goTo(1);
		merged.frame();
		// Each part shows as a heading line, its text, then a blank line.
		assertEquals(List.of("nfjm njxyu 'c", "abc", "", "nfjm 'a xyu", "def", "", "{ffwoe yur", "ghi"),
				List.of(merged.line(0), merged.line(1), merged.line(2), merged.line(3), merged.line(4), merged.line(5),
						merged.line(6), merged.line(7)));
		merged.book().reader.goTo(340);	// the first and third parts repeat every 339 pages
		merged.frame();
		// The middle part now comes from the twentieth entry of file 34.
		assertEquals(List.of("abc", "xyz", "ghi"), List.of(merged.line(1), merged.line(4), merged.line(7)));
	}

	/** A part of a merged page: its length, then its text. */
	private static byte[] entry(String text) {
		return TestBook.concat(new byte[] {(byte) text.length()}, text.getBytes());
	}
}
