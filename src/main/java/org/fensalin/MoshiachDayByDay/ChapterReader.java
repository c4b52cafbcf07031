/*
 * Keeps the reader's position and turns it into displayed text. state[0] holds the current
 * resource ID, which is either a page number or an absolute day number. state[1] holds flags: bit
 * 1 is set by goTo and cleared by setResId, bit 2 selects the large fonts, and bit 4 makes the
 * second view active. The constructor restores preferences, loads the header and fonts, and builds
 * one or two TextLayout views. goTo and reload map state[0] to a page ID according to the book
 * kind in the top byte of BookHeader.flags, load the bytes through PageLoader or ChapterDecoder,
 * and hand them to showData. savePreferences writes the same keys that loadPreferences reads.
 */
package org.fensalin.MoshiachDayByDay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

class ChapterReader {
	
	/**
	 * draw shows these lines in place of a page through errorLines.
	 */
	private static final String[] REGULAR_YEAR_NOTE = {
		"This only contains", "Tanya for a", "\"Regualr Year\",", "not for a", "\"Leap Year\"!" };
	private static final String[] LEAP_YEAR_NOTE = {
		"This only contains", "Tanya for a", "\"Leap Year\",", "not for a", "\"Regualr Year\"!" };
	private static final String[] LOAD_ERROR = {
		"Could not", "read", "main section!" };

	public Activity activity;
	public BookHeader header;
	public BookTextPaint current;
	public BookTextPaint hebrewFont;
	public BookTextPaint hebrewSmallFont;
	private BookTextPaint statusFont;
	public BookTextPaint hebrewBoldFont;
	public BookTextPaint hebrewLargeFont;
	public BookTextPaint hebrewTitleFont;
	public BookTextPaint regularFont;
	public BookTextPaint largeFont;
	public BookTextPaint titleFont;
	public BookTextPaint bodyFont;
	public BookTextPaint smallFont;
	public BookTextPaint boldFont;
	public int width;
	public int height;
	
	/** Scroll position of the active view. */
	private int savedPos = 0;
	/** Scroll position of the inactive view. */
	private int savedPosInactive = 0;
	/** Resource ID to return to. */
	public int backResId = 0;
	/** Scroll position to return to. */
	private int savedBackPos = 0;
	/**
	 * Passed to primaryView.showLinks by the next showData and then cleared.
	 */
	private boolean backAllow = false;
	
	private int[] state;
	/**
	 * ID of the last page that loaded. state[0] falls back to it when a load fails or an ID is
	 * rejected.
	 */
	private int defaultResId;
	
	/** The view that is currently active. */
	private TextLayout activeView = null;
	/** The other view, if two views are shown. */
	TextLayout inactiveView = null;
	
	/** First view. */
	TextLayout primaryView = null;
	/** Second view, present when the screen is split. */
	private TextLayout secondaryView = null;
	
	/** True when the current page was chosen by date. */
	private boolean dateBased;
	private StatusBar statusBar;
	/**
	 * Parsed by parseAdditionalChapters and passed to ChapterDecoder for book kind 0x8000000.
	 */
	private int[] parsedNumbers = null;
	private String additionalChapters = null;
	private String[] errorLines = null;
	
	/** Loads sections of text from the assets. */
	private PageLoader pageLoader;
	/** Data of the page being shown. */
	private byte[] rawData;
	
	public ChapterReader(Activity act, int w, int h) {
		activity = act;
		width = w;
		height = h;
		
		state = new int[2];
		defaultResId = 0;
		
		loadPreferences();
		
		header = new BookHeader();
		// If the header fails to load, only the error text and a fallback font are set up;
		// pageLoader and the views stay null.
		if (header.load(act.getAssets()) != 0) {
			errorLines = LOAD_ERROR;
			current = new BookTextPaint(act.getAssets(), 1);
			return;
		}
		
		initFonts(act.getAssets());
		
		// If no page was chosen through goTo, the constructor starts on today's page.
		if ((state[1] & 1) == 0) {
			setResId(0);
		} else if (state[0] <= 0) {
			savedPos = 0;
			state[0] = 1;
		}
		
		pageLoader = new PageLoader();
		rawData = null;
		
		int viewHeight = h;
		if (BookHeader.hasPages) {
			statusBar = new StatusBar(statusFont, w, h);
			viewHeight -= statusBar.heightOffset;
		}
		
		int topHeight = 0;
		// Header flag 0x40000 splits the screen. The second view starts one pixel below half of
		// the height left over after the status bar.
		if ((BookHeader.flags & 0x40000) == 0x40000) {
			topHeight = viewHeight / 2;
		}
		primaryView = new TextLayout(this, 0, 0, w, BookHeader.flags);
		activeView = primaryView;
		if (topHeight > 0) {
			secondaryView = new TextLayout(this,
				0, topHeight + 1, w, BookHeader.flags);
			if ((state[1] & 4) == 4) {
				activeView = secondaryView;
				inactiveView = primaryView;
			} else {
				inactiveView = secondaryView;
			}
		}
	}

	private void initFonts(AssetManager assets) {
		hebrewFont = new BookTextPaint(assets, 2);
		// Header flag 1 loads separate Hebrew sizes; otherwise every Hebrew size shares
		// hebrewFont. A font with zero spacing is replaced by the small font.
		if ((BookHeader.flags & 1) != 0) {
			hebrewSmallFont = new BookTextPaint(assets, 1);
			hebrewLargeFont = new BookTextPaint(assets, 3);
			hebrewTitleFont = new BookTextPaint(assets, 10);
			hebrewBoldFont = new BookTextPaint(assets, 11);
			
			current = hebrewFont;
			if (hebrewFont == null || hebrewFont.fontSpacing == 0) {
				hebrewFont = hebrewSmallFont;
			}
			statusFont = hebrewSmallFont;
		} else {
			if (hebrewFont == null || hebrewFont.fontSpacing == 0) {
				hebrewFont = new BookTextPaint(assets, 1);
			}
			hebrewSmallFont = hebrewFont;
			hebrewLargeFont = hebrewFont;
			hebrewTitleFont = hebrewFont;
			hebrewBoldFont = hebrewFont;
			current = hebrewFont;
		}
		bodyFont = new BookTextPaint(assets, 6);
		if ((BookHeader.flags & 2) != 0) {
			smallFont = new BookTextPaint(assets, 5);
			largeFont = new BookTextPaint(assets, 7);
			titleFont = new BookTextPaint(assets, 14);
			boldFont = new BookTextPaint(assets, 15);
			regularFont = bodyFont;
			// statusFont is the small Hebrew font under flag 1, otherwise the small font under
			// flag 2, and otherwise stays null.
			if (statusFont == null) {
				statusFont = smallFont;
			}
		} else {
			smallFont = bodyFont;
			largeFont = bodyFont;
			titleFont = bodyFont;
			boldFont = bodyFont;
			regularFont = bodyFont;
		}
		if (state != null) {
			// Bit 2 of state[1] switches the body and current fonts to their large sizes.
			if ((state[1] & 2) == 2) {
				regularFont = largeFont;
				current = hebrewLargeFont;
			}
		}
	}
	
	/**
	 * On null, state[0] reverts to the last good ID and the views keep their old text. The second
	 * view always shows the page after resId. The saved scroll positions are applied once and then
	 * cleared.
	 */
	private void showData(byte[] rawBytes, int resId) {
		if (rawBytes == null) {
			state[0] = defaultResId;
			return;
		}
		rawData = rawBytes;
		defaultResId = state[0];
		primaryView.showLinks = backAllow;
		primaryView.parseText(rawData);
		backAllow = false;
		
		if (secondaryView != null) {
			byte[] nextData = pageLoader.loadPage(activity.getAssets(), resId + 1);
			secondaryView.parseText(nextData);
			secondaryView.visibleHeight = 0;
			primaryView.visibleHeight = 0;
			inactiveView.visibleHeight = savedPosInactive;
		}
		activeView.visibleHeight = savedPos;
		savedPos = 0;
		savedPosInactive = 0;
		if (statusBar != null) {
			statusBar.setVisible(dateBased, state[0]);
		}
	}
	
	private boolean inLeapYear(HebrewCalendar current) {
		int calendarYear = current.year;
		// Months 7 and 8, and month 9 up to day 18, count toward the previous year. For example,
		// month 9 day 18 of year Y tests Y-1, and day 19 tests Y.
		if (current.month <= 9 && current.month >= 7
			&& (current.month != 9 || current.day <= 18)) {
			calendarYear--;
		}
		return HebrewCalendar.isHebrewLeapYear(calendarYear);
	}
	
	/**
	 * Day 29 of a 29-day month becomes 32. Month 6 adds 0x200, month 7 adds 0x400, and 0x100 is
	 * always set, which sends loadChapter down its combined path. Example: month 7 day 5 gives
	 * 0x505.
	 */
	private int toResourceFlags(int absoluteDay) {
		if ((absoluteDay & ~0xffff) == 0) {     // Small values are already resource IDs.
			return absoluteDay;
		}
		int result = 0;
		HebrewCalendar indexDate = new HebrewCalendar();
		indexDate.absoluteToHebrew(absoluteDay);
		if (indexDate.day == 29 && HebrewCalendar.daysInHebrewMonth(
				indexDate.month, indexDate.year) == 29) {
			indexDate.day = 32;
		}
		result = indexDate.day;
		if (indexDate.month == 6) {
			result |= 0x200;
		} else if (indexDate.month == 7) {
			result |= 0x400;
		}
		dateBased = true;
		return result | 0x100;
	}
	
	private int resolveSpecial(int absoluteDay) {
		if ((absoluteDay & ~0xffff) == 0) {     // Small values are already resource IDs.
			return absoluteDay;
		}
		HebrewCalendar indexDate = new HebrewCalendar();
		indexDate.absoluteToHebrew(absoluteDay);
		boolean leapYear = inLeapYear(indexDate);
		// Kind 0x5000000 rejects leap years and kind 0x6000000 rejects other years. Both return 0,
		// so reload keeps the previous page and shows the note.
		switch (BookHeader.flags & ~0xffffff) {
			case 0x5000000:
				if (leapYear) {
					errorLines = REGULAR_YEAR_NOTE;
					return 0;
				}
				break;
			case 0x6000000:
				if (!leapYear) {
					errorLines = LEAP_YEAR_NOTE;
					return 0;
				}
				break;
		}
		int result = 0;
		if (indexDate.day == 29 && (indexDate.month == 9 || indexDate.month == 8)
				&& HebrewCalendar.daysInHebrewMonth(indexDate.month, indexDate.year) == 29) {
			// Day 29 of a 29-day month 8 or 9 maps to day 31. For example, month 9 gives 0x91F.
			result = indexDate.month << 8 | 31;
		} else {
			result = indexDate.month << 8 | indexDate.day;
		}
		if (leapYear && (BookHeader.flags & ~0xffffff) == 0x4000000) {
			result |= 0x1000;
		}
		dateBased = true;
		return result;
	}

	private void loadPreferences() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			savedPos = prefs.getInt("pos", 0);
			savedPosInactive = prefs.getInt("posInactive", 0);
			state[0] = prefs.getInt("ResID", 0);
			state[1] = prefs.getInt("Flags", 0);
			backResId = prefs.getInt("backResID", 0);
			savedBackPos = prefs.getInt("backPos", 0);
			backAllow = prefs.getBoolean("backAllow", false);
			// A stored height from 1 to 6 is replaced by 16; 0 leaves the default size.
			int fontSize = prefs.getInt("fontHeight", 0);
			// Parsed here so that parsedNumbers is ready before the first reload.
			parseAdditionalChapters(prefs.getString("AdditionalChapters", null));
			if (fontSize > 0) {
				if (fontSize <= 6) {
					fontSize = 16;
				}
				BookScrollView.textSize = fontSize;
			}
		} else {
			savedPos = 0;
			savedPosInactive = 0;
			state[0] = 0;
			state[1] = 0;
			backResId = 0;
			savedBackPos = 0;
			backAllow = false;
		}
	}
	
	private int weeklyPortionPage(int absoluteDay) {
		HebrewCalendar indexDate = new HebrewCalendar();
		int[] joinedWeeks = {21, 26, 28, 31, 38, 41, 50, 0};
		int weekBase = 0;
		int joinedWeek = 0;
		int week = 0;
		int result = 0;
		int kind = BookHeader.flags & ~0xffffff;

		// Only kind 0xB000000 produces a non-zero page, so setResId falls back to page 1 for kind
		// 0xC000000. weekBase runs from 1 to 7.
		if (kind == 0xB000000) {
			weekBase = absoluteDay % 7 + 1;
		} else {
			weekBase = 0;
		}
		// Moves to the first day with weekday 6 on or after absoluteDay, since weeks are indexed
		// from that day.
		absoluteDay = HebrewCalendar.weekdayOnOrBefore(6, absoluteDay + 6);
		indexDate.absoluteToHebrew(absoluteDay);
		indexDate.resetFlags();
		indexDate.initYearTable(indexDate.year);
		week = indexDate.weekIndex(absoluteDay);
		if (week >= 0) {
			if (kind == 0xB000000) {
				if (week == 0) {
					week = HebrewCalendar.lastWeekNumber(absoluteDay, weekBase);
				}
				result = weekBase + (week * 7);
			}
		} else {
			// Joined weeks map to blocks from 54 upward by their position in joinedWeeks. For
			// example, week -26 is at position 1, which gives weekBase + 55*7 = weekBase + 385.
			week = -week;
			joinedWeek = 54;
			for (int i = 0; joinedWeeks[i] != 0; i++) {
				if (week == joinedWeeks[i] && kind == 0xB000000) {
					result = weekBase + (joinedWeek * 7);
					break;
				}
				joinedWeek++;
			}
		}
		return result;
	}
	
	private int lookupTable(int key) {
		int[][] table = null;
		if (table == null) {      // if no dates specified.
			return 1;
		}
		int result;
		HebrewCalendar indexDate = new HebrewCalendar();
		indexDate.absoluteToHebrew(key);
		result = table[indexDate.month - 1][indexDate.day - 1];
		return result;
	}

	public String getAdditionalChapters() {
		return additionalChapters;
	}

	/** Stores the current Resource ID and position in backup variables.
	 * @param scrollY the current scroll position.
	 */
	public void setBackup(int scrollY) {
		backResId = state[0];
		savedBackPos = scrollY;
		backAllow = true;
	}
	
	public void resize(int w, int h) {
		width = w;
		height = h;
		// Only the status bar re-centres its text here.
		if (statusBar != null) {
			statusBar.setSize(w, h);
		}
	}

	public void draw(Canvas canvas) {
		// Clipping keeps the second view inside the lower part of the screen.
		if (secondaryView != null) {
			// The second page fills the lower half, from its own scroll position.
			canvas.save();
			canvas.translate(0, secondaryView.top);
			canvas.clipRect(0, 0, width, height - secondaryView.top);
			canvas.drawColor(Color.WHITE);
			secondaryView.draw(canvas, secondaryView.visibleHeight, height - secondaryView.top);
			canvas.restore();
		}
		if (statusBar != null) {
			statusBar.drawBar(canvas);
		}
		if (errorLines != null) {
			// centred, one under another
			Paint paint = new Paint(current);
			paint.setTextAlign(Paint.Align.CENTER);
			// Centres the block vertically and moves down before each line, so each y is a
			// baseline. Example: height 600, three lines, spacing 20 gives baselines 290, 310 and
			// 330.
			int y = (height - errorLines.length * current.fontSpacing) / 2;
			for (String line : errorLines) {
				y += current.fontSpacing;
				canvas.drawText(line, width / 2, y, paint);
			}
		}
	}

	/** Parses a comma-separated list of additional chapter numbers.
	 * @param keyBuffer the list; any non-digit separates numbers
	 * @return boolean if same content as last time
	 */
	public boolean parseAdditionalChapters(String keyBuffer) {
		String oldChapters = additionalChapters;
		parsedNumbers = null;
		additionalChapters = null;
		if (keyBuffer != null) {
			String[] sNumbers = null;
			int strippedLen = 0;
			int maxLen = keyBuffer.length();
			char[] intermed = keyBuffer.toCharArray();
			// Every non-digit becomes a comma. Leading and trailing commas become spaces, runs of
			// commas collapse to one, and the spaces are removed. For example, "3; 7,,12 " becomes
			// "3,7,12", which parses to {3, 7, 12}. Input with no digits leaves both fields null.
			for (int i = 0; i < maxLen; i++) {
				if (intermed[i] < '0' || intermed[i] > '9') {
					intermed[i] = ',';
				}
			}
			for (int i = maxLen; --i >= 0 && intermed[i] == ',';) {
				intermed[i] = ' ';
			}
			for (int i = 0; i < maxLen && intermed[i] == ','; i++) {
				intermed[i] = ' ';
			}
			keyBuffer = String.valueOf(intermed);
			keyBuffer = keyBuffer.replaceAll(",+", ",");
			keyBuffer = keyBuffer.replaceAll(" +", "");
			strippedLen = keyBuffer.length();
			if (strippedLen > 0) {
				sNumbers = keyBuffer.split(",");
			}
			if (strippedLen > 0 && sNumbers != null) {
				int []buffer = new int[sNumbers.length];
				try {
					for (int i = 0; i < sNumbers.length; i++) {
						buffer[i] = Integer.parseInt(sNumbers[i]);
					}
					additionalChapters = keyBuffer;
					parsedNumbers = buffer;
				} catch (NumberFormatException e) {
					// a number too long for an int: the list is taken as empty
				}
			}
		}
		// Two empty lists count as the same content; a change between empty and non-empty does
		// not.
		if (additionalChapters == null && oldChapters == null) {
			return true;
		} else if (additionalChapters != null && oldChapters != null) {
			return oldChapters.equals(additionalChapters);
		}
		return false;
	}

	/** Returns to the backed-up resource ID.
	 * @return int position to scroll back to.
	 */
	public int restoreBackup() {
		// backResId is set to -1 after use, so a second call without a new setBackup returns -1.
		if (backResId <= 0) {
			return -1;
		}
		int index = savedBackPos;
		backAllow = false;
		goTo(backResId);
		backResId = -1;
		savedBackPos = 0;
		return index;
	}

	public void savePreferences(int scrollY, int scrollInactive) {
		if (activeView == null) {
			return;
		}
		
		// Save current screen position in preferences.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Clearing first drops keys that are not rewritten, such as posInactive when only one
			// view exists.
			editor.clear();
			editor.putInt("fontHeight", BookScrollView.textSize);
			editor.putInt("pos", scrollY);
			editor.putInt("ResID", state[0]);
			editor.putInt("Flags", state[1]);
			if (inactiveView != null) {
				editor.putInt("posInactive", scrollInactive);
			}
			editor.putInt("backResID", backResId);
			editor.putInt("backPos", savedBackPos);
			// The link flag is saved from the active view, not from backAllow.
			editor.putBoolean("backAllow", activeView.showLinks);
			editor.putString("AdditionalChapters", additionalChapters);
			editor.apply();
		}
	}

	public boolean setResId(int resId) {
		int bookType = BookHeader.flags & ~0xffffff;
		switch (bookType) {
			case 0x1000000:
			case 0x2000000:
			case 0x3000000:
			case 0x4000000:
			case 0x5000000:
			case 0x6000000:
			case 0x8000000:
			case 0x9000000:
			case 0xA000000:
			case 0xB000000:
			case 0xC000000:
			case 0xD000000:
				// For date-based kinds, 0 means today's absolute day, converted to a page for the
				// weekly kinds. Clearing bit 1 marks the ID as chosen by date rather than by
				// navigation.
				if (resId == 0) {
					HebrewCalendar today = new HebrewCalendar();
					today.setToday();
					resId = today.gregorianToAbsolute();
					if (bookType == 0xB000000
						|| bookType == 0xC000000) {
						resId = weeklyPortionPage(resId);
						if (resId == 0) {
							resId = 1;
						}
					}
				}
				state[0] = resId;
				state[1] &= ~0x0001;
				savedPos = 0;
				return true;
		}
		// Other kinds keep the current page and only repair a non-positive one.
		if (state[0] <= 0) {
			state[0] = 1;
			savedPos = 0;
		}
		return false;
	}

	/** Jumps to a random resource ID other than the current one.
	 */
	public void nextSection() {
		int page = state[0];
		Random rand = new Random();
		while (page == state[0]) {
			// Picks uniformly from 1 to bookId and repeats until the page differs from the current
			// one.
			page = (rand.nextInt() & 0x7FFFFFFF) % header.bookId;
			page++;
		}
		goTo(page);
	}

	/**
	 * @param next the new resource ID, -1 to step back or another negative value to step forward
	 */
	public void goTo(int next) {
		state[1] |= 0x0001;
		if (next < 0) {                       // if stepping (back or forward)
			int advance = 1;
			// With two views, each screen shows resId and resId+1, so a step moves by two.
			if (secondaryView != null) {     // if two views are shown
				advance = 2;
			}
			if (next == -1) {                 // if going back
				state[0] -= advance;
			} else {
				state[0] += advance;
			}
		} else {                              // if reloading or absolute value
			state[0] = next;
		}
		reload();
	}
	
	public void reload() {
		// A non-positive ID, for example from stepping back past page 1, restores the last good
		// page and loads nothing.
		if (state[0] <= 0) {
			state[0] = defaultResId;
			return;
		}
		final int MAX_PAGES = 339;
		final int MAX_CHAPTERS = 1017;
		int origResId = state[0];
		int kind = BookHeader.flags & ~0xffffff;
		int pageId = origResId;
		int maxPage = header.bookId;
		
		switch (kind) {
			case 0x3000000:
			case 0xA000000:
				// Stepping one past the last page wraps to page 1 for these kinds.
				if (origResId == (MAX_PAGES + 1)) {
					state[0] = 1;
					pageId = 1;
				}
				maxPage = MAX_PAGES;
				break;
			case 0x2000000:
				if (origResId == (MAX_CHAPTERS + 1)) {
					state[0] = 1;
					pageId = 1;
				}
				maxPage = MAX_CHAPTERS;
				break;
		}
		dateBased = false;
		errorLines = null;
		// IDs from 1 to maxPage are pages as they stand. Any other value, such as an absolute day
		// number, is converted according to the book kind.
		if (pageId > 0 && pageId <= maxPage) {
			// normal page loading
		} else {
			// special dates and page loading
			switch (kind) {
				case 0x2000000:
					pageId = HebrewCalendar.cycleIndex(1, pageId);
					dateBased = true;
					break;
				case 0xA000000:
					pageId = HebrewCalendar.cycleIndex(3, pageId);
					dateBased = true;
					break;
				case 0x9000000:
					pageId = HebrewCalendar.cycleIndex(1, pageId);
					dateBased = true;
					break;
				case 0x3000000:
					pageId = HebrewCalendar.cycleIndex(3, pageId);
					dateBased = true;
					break;
				case 0x4000000:
				case 0x5000000:
				case 0x6000000:
					pageId = resolveSpecial(pageId);
					if (pageId == 0) {
						state[0] = defaultResId;
						return;
					}
					break;
				case 0x8000000:
					pageId = toResourceFlags(pageId);
					// When toResourceFlags returns the value unchanged, prior is passed as 0, so
					// listChapters skips its weekday check.
					if (pageId == origResId) {
						origResId = 0;
					}
					if (pageId <= 0) {
						state[0] = defaultResId;
						return;
					}
					break;
				case 0xD000000:
					dateBased = true;
					pageId = lookupTable(pageId);
					break;
				case 0x1000000:
					dateBased = true;
					HebrewCalendar indexDate = new HebrewCalendar();
					indexDate.absoluteToHebrew(pageId);
					// In a non-leap year month 12 uses the day alone; otherwise the ID is month<<8
					// | day. For example, month 3 day 14 gives 0x30E.
					if (indexDate.month == 12
							&& !HebrewCalendar.isHebrewLeapYear(indexDate.year)) {
						pageId = indexDate.day;
					} else {
						pageId = (indexDate.month << 8) | indexDate.day;
					}
					break;
			}
		}
		
		byte[] rawBytes = null;
		if (kind == 0x8000000) {
			ChapterDecoder chapters = new ChapterDecoder();
			rawBytes = chapters.loadChapter(
				activity.getAssets(), pageLoader, pageId, origResId, parsedNumbers);
		} else {
			rawBytes = pageLoader.loadPage(activity.getAssets(), pageId);
		}
		
		showData(rawBytes, pageId);
	}
}
