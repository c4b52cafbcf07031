/*
 * Checks HebrewCalendar against fixed dates. Gregorian dates enter through day as absolute day
 * numbers, and every other check starts from those numbers. The tests cover conversion to Hebrew
 * dates, the letter form, month and year lengths, the 339 and 1017 day cycles, weekly portion
 * numbers, and days that are not regular weekdays.
 */
package org.fensalin.MoshiachDayByDay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HebrewCalendarTest {
	/** The absolute day of a Gregorian date. */
	static int day(int year, int month, int day) {
		// The fields are set directly, with months counted from 1, so day(2024, 2, 29) + 1 equals
		// day(2024, 3, 1).
		HebrewCalendar date = new HebrewCalendar();
		date.year = year;
		date.month = month;
		date.day = day;
		return date.gregorianToAbsolute();
	}

	static HebrewCalendar hebrew(int absoluteDay) {
		HebrewCalendar date = new HebrewCalendar();
		date.absoluteToHebrew(absoluteDay);
		return date;
	}

	private static void assertHebrew(String expected, int absoluteDay) {
		// false gives the plain form "14 Adar, 5785"; true gives the letter form checked further
		// down.
		assertEquals(expected, hebrew(absoluteDay).formatHebrew(false));
	}

	@Test
	public void convertsKnownDates() {
		assertHebrew("1 Tishrei, 5787", day(2026, 9, 12));
		assertHebrew("2 Teves, 5787", day(2026, 12, 12));
		assertHebrew("29 Elul, 5786", day(2026, 9, 11));
		assertHebrew("1 Nisan, 5785", day(2025, 3, 30));
		assertHebrew("14 Adar, 5785", day(2025, 3, 14));
		assertHebrew("14 Adar I, 5784", day(2024, 2, 23));
		assertHebrew("14 Adar II, 5784", day(2024, 3, 24));
		assertHebrew("1 Teves, 5785", day(2025, 1, 1));
		assertHebrew("29 Kislev, 5785", day(2024, 12, 30));
		// Day numbers must run on without a gap across a leap day, a month end and a year end.
		assertEquals(day(2024, 3, 1) + 1, day(2024, 3, 2));
		assertEquals(day(2024, 2, 29) + 1, day(2024, 3, 1));
		assertEquals(day(2023, 12, 31) + 1, day(2024, 1, 1));
	}

	@Test
	public void formatsHebrewLettersInVisualOrder() {
		// 2 Teves 5787: bet, tet-bet-tav, he-tav-shin-pe-zayin, each stored reversed
		assertEquals("guz{e ,{bi b", hebrew(day(2026, 12, 12)).formatHebrew(true));
		// 15 and 16 are written tet-vav and tet-zayin
		assertEquals("guz{e ,{bi fi", hebrew(day(2026, 12, 12) + 13).formatHebrew(true));
		HebrewCalendar outside = hebrew(day(2025, 3, 14));
		// Month 13 does not exist in the regular year 5785, so formatting gives an empty string.
		outside.month = 13;
		assertEquals("", outside.formatHebrew(false));
	}

	@Test
	public void yearLengthsAndMonths() {
		assertTrue(HebrewCalendar.isHebrewLeapYear(5784));
		assertTrue(HebrewCalendar.isHebrewLeapYear(5787));
		assertFalse(HebrewCalendar.isHebrewLeapYear(5785));
		// Month 12 has 29 days in the regular year 5785 but 30 in the leap year 5784, where month
		// 13 follows with 29.
		assertEquals(29, HebrewCalendar.daysInHebrewMonth(12, 5785));
		assertEquals(30, HebrewCalendar.daysInHebrewMonth(12, 5784));
		assertEquals(29, HebrewCalendar.daysInHebrewMonth(13, 5784));
		assertEquals(29, HebrewCalendar.daysInHebrewMonth(9, 5784));	// short Kislev: 383 days
		assertEquals(30, HebrewCalendar.daysInHebrewMonth(9, 5785));
		assertEquals(30, HebrewCalendar.daysInHebrewMonth(8, 5787));	// long Cheshvan: 385 days
		assertEquals(day(2025, 9, 23) - day(2024, 10, 3), 355);	// 5785 has 355 days
	}

	@Test
	public void cyclesRunThroughEveryPosition() {
		int start = day(2026, 12, 12);
		// Indices run from 1 to the cycle length, so index % 339 + 1 is the next day's index: 5
		// becomes 6, and 339 wraps to 1.
		assertEquals(HebrewCalendar.cycleIndex(3, start) % 339 + 1, HebrewCalendar.cycleIndex(3, start + 1));
		assertEquals(HebrewCalendar.cycleIndex(1, start) % 1017 + 1, HebrewCalendar.cycleIndex(1, start + 1));
		assertEquals(HebrewCalendar.cycleIndex(3, start), HebrewCalendar.cycleIndex(3, start + 339));
		assertEquals(HebrewCalendar.cycleIndex(1, start), HebrewCalendar.cycleIndex(1, start + 1017));
	}

	@Test
	public void weeklyPortionsOfShabbat() {
		assertEquals(9, portion(day(2026, 12, 12)));	// Miketz
		assertEquals(0, portion(day(2025, 10, 18)));	// Bereishit
		// A negative number marks two portions read together, keeping the first one's number.
		assertEquals(-21, portion(day(2026, 3, 14)));	// Vayakhel joined with Pekudei
		assertEquals(21, portion(day(2025, 3, 22)));	// apart in a 355-day year from Thursday
		assertEquals(21, portion(day(2024, 3, 9)));	// Vayakhel alone in a leap year
		assertEquals(53, HebrewCalendar.lastWeekNumber(day(2025, 10, 18), 1));	// Sunday 21 Tishrei
		assertEquals(0, HebrewCalendar.lastWeekNumber(day(2025, 10, 25), 1));
	}

	private static int portion(int shabbat) {
		HebrewCalendar date = hebrew(shabbat);
		// weekIndex needs the year table for the Hebrew year just converted, and the flags are
		// reset before it is built.
		date.resetFlags();
		date.initYearTable(date.year);
		return date.weekIndex(shabbat);
	}

	@Test
	public void daysWithAndWithoutTachanun() {
		int tuesday = day(2026, 12, 15);	// 5 Teves
		assertTrue(hebrew(tuesday).isRegularWeekday(tuesday));
		int shabbat = day(2026, 12, 12);
		assertFalse(hebrew(shabbat).isRegularWeekday(shabbat));
		int roshChodesh = day(2026, 12, 11);	// 1 Teves, Friday
		assertFalse(hebrew(roshChodesh).isRegularWeekday(roshChodesh));
		int chanukah = day(2026, 12, 7);	// 27 Kislev
		assertFalse(hebrew(chanukah).isRegularWeekday(chanukah));
		int nisan = day(2025, 4, 1);
		assertFalse(hebrew(nisan).isRegularWeekday(nisan));
	}
}
