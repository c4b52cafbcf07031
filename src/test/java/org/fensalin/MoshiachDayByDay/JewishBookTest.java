/*
 * Runs the whole app under Robolectric through AppDriver and checks what a user sees. It covers
 * today's page and date, paging and scrolling by keys, drags and flings, links and the back link,
 * font size, saved state across restarts, an unreadable header, rotation and the index drawer.
 * Expected dates come from ICU's HebrewCalendar for the device clock, which checks the app's own
 * calendar against a separate one. Tests that need other book data swap assets through
 * TestBook.use and start TestBook instead.
 */
package org.fensalin.MoshiachDayByDay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.HebrewCalendar;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JewishBookTest {
	private static final String[] MONTHS = {"Tishrei", "Cheshvan", "Kislev", "Teves", "Shevat", "Adar I",
		"Adar", "Nisan", "Iyyar", "Sivan", "Tammuz", "Av", "Elul"};
	private static final int STATUS_COLOUR = 0xff87cefa;

	@After
	public void defaultSize() {
		// textSize is static, so a size set by one test would otherwise carry into the next.
		BookScrollView.textSize = 48;
	}

	/** Today's Hebrew date plus some days, as ICU gives it: "2 Teves" or, with the year, "2 Teves, 5787". */
	static String date(int days, boolean year) {
		// ICU's month field is zero-based like java.util.Calendar's, so the two calendars' values
		// pass across unchanged.
		java.util.Calendar today = java.util.Calendar.getInstance();	// the clock the app reads
		HebrewCalendar date = new HebrewCalendar();
		date.setTime(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)).getTime());
		date.add(Calendar.DATE, days);
		int month = date.get(Calendar.MONTH);
		String name = month == HebrewCalendar.ADAR && isLeap(date) ? "Adar II" : MONTHS[month];
		return date.get(Calendar.DATE) + " " + name + (year ? ", " + date.get(Calendar.YEAR) : "");
	}

	private static boolean isLeap(HebrewCalendar date) {
		// This is the 19-year leap rule. For 5784, 5784 * 7 + 1 = 40489, which is exactly 19 *
		// 2131, so the remainder is 0 and the year is leap. For 5785 the remainder is 7, so that
		// year is regular.
		return ((date.get(Calendar.YEAR) * 7 + 1) % 19) < 7;
	}

	/** Taps the middle of the row of the link with this id, where the page now shows it. */
	static void tapLink(AppDriver app, int linkId) {
		// line.top is in page coordinates, so the current scrollY is subtracted and the view's
		// screen offset added.
		TextLine line = app.book().reader.primaryView.lines[line(app.book().reader.primaryView, linkId)];
		Rect view = new Rect();
		app.view().getGlobalVisibleRect(view);
		app.tap(view.left + line.x + line.width / 2f, view.top + line.top - app.view().scrollY + line.height / 2f);
	}

	/** The date that the page's "Next day" link names. */
	static String nextDay(AppDriver app) {
		TextLayout page = app.book().reader.primaryView;
		// The line just above the back link carries the next-day link's id; the first line with
		// that id starts its text.
		int start = page.lines[line(page, page.lines[line(page, 16383) - 1].linkId)].offset;
		int end = start;
		while (page.text[end] != 0) end++;
		String link = new String(page.text, start, end - start);
		return link.substring(link.indexOf(": ") + 2);
	}

	/** The index of the line of the link with this id. */
	static int line(TextLayout page, int linkId) {
		int i = 0;
		while (page.lines[i].linkId != linkId) i++;
		return i;
	}

	@Test
	public void startsOnTodaysPageWithItsDateAtTheBottom() {
		AppDriver app = new AppDriver(JewishBook.class);
		assertEquals(date(0, false), app.title());
		assertEquals(date(0, true), app.status());
		Bitmap screen = app.frame();
		assertEquals(STATUS_COLOUR, screen.getPixel(2, screen.getHeight() - 3));
		TextLine first = app.book().reader.primaryView.lines[1];	// the note's first line, in black
		Rect view = new Rect();
		app.view().getGlobalVisibleRect(view);
		for (int x = 0; x < first.width; x++) {
			int pixel = screen.getPixel(first.x + x, view.top + first.top + first.height / 2);
			// Red and blue within 40 of each other means a grey or black pixel rather than a
			// coloured one.
			assertTrue(Math.abs((pixel & 0xff) - (pixel >> 16 & 0xff)) < 40);
		}
	}

	@Test
	public void pagesForwardAndBack() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("N");
		assertEquals(date(1, false), app.title());
		assertEquals(date(1, true), app.status());
		app.key("DPAD_RIGHT");
		assertEquals(date(2, false), app.title());
		app.key("P");
		app.key("DPAD_LEFT");
		assertEquals(date(0, false), app.title());
	}

	@Test
	@Config(qualifiers = "w200dp-h240dp")
	public void scrollsByLineScreenEndsDragAndFling() {
		AppDriver app = new AppDriver(JewishBook.class);
		BookScrollView view = app.view();
		int max = app.book().reader.primaryView.contentHeight - view.getHeight();
		// The page must exceed the view by more than two 48-pixel lines, or the clamping would
		// hide the scroll steps.
		assertTrue(max > 2 * 48);
		app.key("DPAD_DOWN");
		assertEquals(48, view.scrollY);
		app.key("DPAD_UP");
		app.key("DPAD_UP");
		assertEquals(0, view.scrollY);
		app.key("SPACE");
		// SPACE scrolls a screen less one line, capped at the end.
		assertEquals(Math.min(max, view.getHeight() - 48), view.scrollY);
		app.key("B");
		assertEquals(max, view.scrollY);
		app.key("SPACE");
		assertEquals(max, view.scrollY);
		app.key("SHIFT+SPACE");
		assertEquals(Math.max(0, max - view.getHeight() + 48), view.scrollY);
		app.key("T");
		assertEquals(0, view.scrollY);
		// Ten steps 400 ms apart are too slow to fling, so the page moves exactly with the finger.
		app.touch(200, 300, -60, 10, 400);	// a slow drag up by 60 pixels
		assertEquals(60, view.scrollY);
		app.touch(200, 300, 60, 10, 400);
		assertEquals(0, view.scrollY);
		// Three steps 10 ms apart are fast enough to fling to the bottom.
		app.touch(200, 300, -60, 3, 10);	// a quick swipe flings the text on to the end
		assertEquals(max, view.scrollY);
	}

	@Test
	public void ruleOfNoWidthIsPassedOver() throws Exception {
		TestBook.use(Map.of("10", TestBook.section(TestBook.concat(new byte[] {(byte) 0xC9, 0}, "1 Teves".getBytes(),
				new byte[] {0, 0x07, 0, 0, (byte) 0x81, 0}, "after the rule".getBytes(), new byte[2]))));
		AppDriver app = new AppDriver(TestBook.class);
		// The id joins asset 10, the section replaced above, in its high byte with page 1.
		app.book().reader.goTo(10 << 8 | 1);
		app.frame();
		assertEquals("after the rule", app.line(1));
	}

	@Test
	public void todayKeysBringBackTheDatedPage() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("N");
		app.key("N");
		app.key("H");
		assertEquals(date(0, false), app.title());
		app.key("P");
		app.key("ENTER");
		assertEquals(date(0, false), app.title());
		app.key("R");	// only compact books show a random page
		assertEquals(date(0, false), app.title());
	}

	@Test
	@Config(qualifiers = "w200dp-h240dp")
	public void linkOpensItsPageAndTheBackLinkReturns() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("B");
		int scroll = app.view().scrollY;
		TextLayout page = app.book().reader.primaryView;
		TextLine back = page.lines[line(page, 16383)];
		// hitTestLink returns 0 for the back link until a link has been followed.
		assertEquals(0, page.hitTestLink(back.x + 5, back.top - scroll + 5));	// hidden until a link is followed
		tapLink(app, 16383);
		assertEquals(date(0, false), app.title());
		String next = nextDay(app);
		tapLink(app, page.lines[line(page, 16383) - 1].linkId);
		assertEquals(next, app.title());
		assertEquals("", app.status());	// opened by link, not by date
		assertTrue(page.showLinks);
		app.key("B");
		tapLink(app, 16383);
		assertEquals(date(0, false), app.title());
		assertEquals(date(0, true), app.status());
		// Going back also restores the scroll position held before the link.
		assertEquals(scroll, app.view().scrollY);
		assertFalse(page.showLinks);
	}

	@Test
	public void fontSizeIsChosenAndUsedFromTheNextStart() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("F");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// There are 15 sizes, with 48 at position 5; item 3 is 38, which takes effect only after a
		// restart.
		assertEquals(15, dialog.getListView().getCount());
		assertEquals(5, dialog.getListView().getCheckedItemPosition());	// 48
		shadowOf(dialog).clickOnItem(3);
		assertEquals("Next time you use this App, the size will be 38", ShadowToast.getTextOfLatestToast());
		assertEquals(48, (int) app.book().reader.bodyFont.getTextSize());
		app.restart();
		assertEquals(38, (int) app.book().reader.bodyFont.getTextSize());
	}

	@Test
	@Config(qualifiers = "w200dp-h240dp")
	public void remembersPageScrollAndBackLink() {
		AppDriver app = new AppDriver(JewishBook.class);
		// A restart without any movement still lands on today's page.
		app.restart();
		assertEquals(date(0, false), app.title());	// never moved: today's page
		app.key("B");
		TextLayout page = app.book().reader.primaryView;
		String next = nextDay(app);
		tapLink(app, page.lines[line(page, 16383) - 1].linkId);
		app.key("DPAD_DOWN");
		app.restart();
		assertEquals(next, app.title());
		// One DPAD_DOWN step of 48 pixels survives the restart through onPause.
		assertEquals(48, app.view().scrollY);
		assertTrue(app.book().reader.primaryView.showLinks);
		app.key("B");
		tapLink(app, 16383);
		assertEquals(date(0, true), app.status());
	}

	@Test
	public void unreadableHeaderShowsItsMessageOverThePlaceholder() throws Exception {
		// A two-byte header cannot be read, so there is no page and the placeholder is drawn.
		TestBook.use(Map.of("0", new byte[] {1, 2}));
		AppDriver app = new AppDriver(TestBook.class);
		assertNull(app.book().reader.primaryView);
		Bitmap screen = app.frame();
		assertEquals(0xffffff00, screen.getPixel(20, screen.getHeight() - 60));
		int text = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			int pixel = screen.getPixel(x, screen.getHeight() / 2 + 30);
			// Pixels that are neither the yellow background nor the red are counted as message
			// text.
			if (pixel != 0xffffff00 && pixel != 0xffff0000) text++;
		}
		assertTrue(text > 10);
	}

	@Test
	@Config(qualifiers = "w200dp-h240dp")
	public void widthChangeKeepsTheTopLine() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("DPAD_DOWN");
		app.key("DPAD_DOWN");
		TextLayout page = app.book().reader.primaryView;
		TextLine top = page.lines[app.topLine()];
		int offset = top.offset;
		rotate(app);
		assertEquals(app.view().getWidth(), page.width);
		TextLine now = page.lines[app.topLine()];
		// The text that was at the top stays inside the new top line, and the scroll lines up with
		// that line's top.
		assertTrue(offset >= now.offset && offset <= now.offset + now.length);
		assertEquals(now.top, app.view().scrollY);
	}

	private static void rotate(AppDriver app) {
		// Adding the land qualifier and sending a configuration change gives the view a new width.
		RuntimeEnvironment.setQualifiers("+land");
		app.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		app.frame();
	}

	@Test
	public void indexPanelAndChapterMenu() throws Exception {
		byte[] index = TestBook.concat(entry(0x8001, 0x80, 1, "Nisan"), entry(0x101, 1, 1, "1 Nisan"),
				entry(0xA02, 0x80, 2, "2 Teves"), new byte[4]);
		TestBook.use(Map.of("0", TestBook.header(3358, 0x01020022, index)));
		AppDriver app = new AppDriver(TestBook.class);
		JewishBook book = app.book();
		ListView list = (ListView) book.indexView;
		// The hidden 1 Nisan entry is left out until its group is opened.
		assertEquals(2, list.getCount());
		app.key("I");
		assertTrue(book.indexPanel.isDrawerOpen(book.indexView));
		app.key("I");
		assertFalse(book.indexPanel.isDrawerOpen(book.indexView));
		app.key("I");
		shadowOf(list).performItemClick(0);	// "+ Nisan" shows its group
		app.frame();
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(1);
		app.frame();
		assertEquals("1 Nisan", app.title());
		assertFalse(book.indexPanel.isDrawerOpen(book.indexView));
		Menu menu = shadowOf(book).getOptionsMenu();
		// The options menu uses the same ids as the drawer, so 0xA02 opens 2 Teves here too.
		book.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(0xA02));
		app.frame();
		assertEquals("2 Teves", app.title());
	}

	static byte[] entry(int id, int flags, int group, String title) {
		// Each entry is laid out as id low byte, id high byte, flags, group, the title bytes, then
		// a zero byte.
		return TestBook.concat(new byte[] {(byte) id, (byte) (id >> 8), (byte) flags, (byte) group},
				title.getBytes(), new byte[1]);
	}

	@Test
	public void bookWithoutIndexHasNoPanelOrMenu() {
		AppDriver app = new AppDriver(JewishBook.class);
		app.key("I");
		assertNull(app.book().indexPanel);
		// The app's own book has no index and is not kind 0x08, so the options menu stays empty.
		assertFalse(shadowOf(app.book()).getOptionsMenu().hasVisibleItems());
		assertNotEquals("", app.title());
		rotate(app);	// all of the page fits: it stays at the top
		assertEquals(0, app.view().scrollY);
	}
}
