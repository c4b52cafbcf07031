/*
 * Converts between Gregorian dates, Hebrew dates and one absolute day count, and formats Hebrew
 * dates either in English or as encoded letters. The public year, month and day fields are a
 * shared working date: absoluteToGregorian and setToday fill them with a Gregorian date, and
 * absoluteToHebrew fills them with a Hebrew one (Nisan is month 1, and the year starts at month
 * 7). The to-absolute methods read those fields back. Every conversion passes through the absolute
 * count, with hebrewNewYear giving the start of each Hebrew year. initYearTable must run before
 * weekIndex, which maps a day onto the week table chosen for that year.
 */
package org.fensalin.MoshiachDayByDay;

import java.util.Calendar;

public class HebrewCalendar {
    /**
     * Indexed by Gregorian month minus one; gives the Hebrew month where absoluteToHebrew starts
     * its search, for example 9 for January and 7 for September to November.
     */
    private static final int[] monthSequence = new int[]{9, 10, 11, 12, 1, 2, 3, 4, 7, 7, 7, 8};
    /**
     * Indexed [leap ? 1 : 0][month]; slot 0 is unused, so months index from 1.
     */
    private static final int[][] monthLengths = new int[][]{{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}, {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}};
    private static final int[] baseIndexTable = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, 25, -26, -28, 30, -31, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] baseIndexTableAlt = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, 25, -26, -28, 30, -31, 33, -1, 34, 35, 36, 37, -38, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] leapIndexTableA = baseIndexTable;
    private static final int[] leapIndexTableB = baseIndexTableAlt;
    private static final int[] baseIndexTableCopy = baseIndexTable;
    private static final int[] offsetTableA = new int[]{52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, -1, 25, -26, -28, 30, -31, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableB = new int[]{52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, 25, -26, -28, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableC = new int[]{52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, -1, 25, -26, -28, 30, -31, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableD = new int[]{-1, 52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, 25, -26, -28, 30, -31, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableE = new int[]{-1, 52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -21, 23, 24, -1, 25, -26, -28, 30, -31, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableF = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 28, 29, 30, 31, 32, 33, -1, 34, 35, 36, 37, -38, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableG = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableH = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, -1, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableI = new int[]{51, 52, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableJ = offsetTableH;
    private static final int[] offsetTableK = offsetTableI;
    private static final int[] offsetTableL = new int[]{52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, -1, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    private static final int[] offsetTableM = new int[]{52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, -1, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableN = new int[]{-1, 52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableO = new int[]{-1, 52, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 28, 29, 30, 31, 32, 33, -1, 34, 35, 36, 37, -38, 40, -41, 43, 44, 45, 46, 47, 48, 49, -50};
    private static final int[] offsetTableP = offsetTableN;
    /**
     * Indexed [Hebrew leap year][newYearWeekdayIndex][yearKind][flags bit 512 set]. A null leaf
     * makes initYearTable report failure, and several leaves share one array, so the tables must
     * not be written.
     */
    private static final int[][][][][] lookupTable = new int[][][][][]{{{{baseIndexTable, baseIndexTable}, {null, null}, {baseIndexTableAlt, leapIndexTableA}}, {{null, null}, {leapIndexTableB, baseIndexTableCopy}, {null, null}}, {{null, null}, {offsetTableA, offsetTableB}, {offsetTableC, offsetTableC}}, {{offsetTableD, offsetTableD}, {null, null}, {offsetTableE, offsetTableE}}}, {{{offsetTableF, offsetTableG}, {null, null}, {offsetTableH, offsetTableI}}, {{null, null}, {offsetTableJ, offsetTableK}, {null, null}}, {{offsetTableL, offsetTableL}, {null, null}, {offsetTableM, offsetTableM}}, {{offsetTableN, offsetTableN}, {null, null}, {offsetTableO, offsetTableP}}}};
    /**
     * Index-aligned with monthNames; formatHebrew uses it for the encoded form.
     */
    private static final String[] encodedNames = new String[]{"prjq", "yjja", "pfjr", "gfo{", "ba", "mfma", "jyz{", "pfzh", "fmrl", "{bi", "ibz", "yda", "'a yda", "'b yda"};
    private static final String[] monthNames = new String[]{"Nisan", "Iyyar", "Sivan", "Tammuz", "Av", "Elul", "Tishrei", "Cheshvan", "Kislev", "Teves", "Shevat", "Adar", "Adar I", "Adar II"};
    private static final String[] suffixes = new String[]{"x", "y", "z", "{", "x{", "y{", "z{", "{{", "x{{", "y{{"};
    /**
     * Both digit arrays are indexed by a digit from 1 to 9 minus one; a zero digit adds no
     * character.
     */
    private static final char[] tensDigits = "jlmoqrsuw".toCharArray();
    private static final char[] unitDigits = "abcdefghi".toCharArray();
    /**
     * Absolute day of the first weekday-6 day on or after the Hebrew new year, set by
     * initYearTable; weekIndex counts whole weeks from it.
     */
    private int weekdayOffset;
    private int[] yearTable;
    /**
     * Hold either a Gregorian or a Hebrew date, depending on which method last filled them.
     */
    public int year;
    public int month;
    public int day;
    private int flags;

    /**
     * Weekdays are absoluteDay % 7. Example: weekday 6 and day 22 give 22 - (16 % 7) = 20, and 20
     * % 7 is 6. A day already on that weekday comes back unchanged. absoluteDay must not be below
     * weekday, because a negative remainder would move the result forward.
     */
    public static final int weekdayOnOrBefore(int weekday, int absoluteDay) {
        return absoluteDay - (absoluteDay - weekday) % 7;
    }

    /**
     * Months 2, 4, 6, 10 and 13 always have 29 days. Month 12 has 29 outside leap years, 8 has 29
     * unless the year is long, and 9 has 29 when the year is short. Every other case has 30.
     */
    public static final int daysInHebrewMonth(int month, int year) {
        return (month == 2 || month == 4 || month == 6 || month == 10 || month == 13 || (month == 12 && !isHebrewLeapYear(year)) || (month == 8 && !isLongCheshvan(year)) || (month == 9 && isShortKislev(year))) ? 29 : 30;
    }

    /**
     * For non-negative value, kind 3 cycles through 1 to 339 and any other kind through 1 to 1017
     * with an extra shift of 678; value 0 gives 49 or 727.
     */
    public static final int cycleIndex(int kind, int value) {
        int index = kind == 3 ? (value + 48) % 339 : (value + 48 + 678) % 1017;
        return index + 1;
    }

    /**
     * Seven years in each 19-year cycle are leap years; for 5784, 5784 * 7 + 1 = 40489 is a
     * multiple of 19, so the remainder is 0 and the year is leap.
     */
    public static final boolean isHebrewLeapYear(int year) {
        return (((year * 7) + 1) % 19) < 7;
    }

    /**
     * Converts the day six before start, shifted by offset, into a Hebrew date; returns 53 when
     * its day of month is below 22, otherwise 0.
     */
    public static int lastWeekNumber(int start, int offset) {
        HebrewCalendar hebrewCalendar = new HebrewCalendar();
        hebrewCalendar.absoluteToHebrew((start - 6) + offset);
        return hebrewCalendar.day < 22 ? 53 : 0;
    }

    /**
     * Counts 31 days for each earlier month. From March on it subtracts (4m + 23) / 10 for the
     * shorter months and adds a day in leap years, so March 1 of a common year gives 1 + 62 - 3 =
     * 60.
     */
    private int dayOfGregorianYear() {
        int dayOfYear = this.day + ((this.month - 1) * 31);
        if (this.month > 2) {
            dayOfYear -= ((this.month * 4) + 23) / 10;
            if (isGregorianLeapYear(this.year)) {
                dayOfYear++;
            }
        }
        return dayOfYear;
    }

    private static final boolean isGregorianLeapYear(int year) {
        return (year % 4) == 0 && ((year % 100) != 0 || (year % 400) == 0);
    }

    /**
     * Yields 353 to 355 days in a common year or 383 to 385 in a leap year, so the last digit
     * shows whether the year is short, regular or long.
     */
    private static final int hebrewYearLength(int year) {
        return hebrewNewYear(year + 1) - hebrewNewYear(year);
    }

    private static final int monthsInHebrewYear(int year) {
        return (((year * 7) + 1) % 19) < 7 ? 13 : 12;
    }

    /**
     * Returns the days elapsed before Tishrei 1 of year, counted from the calendar epoch. Elapsed
     * lunar months are 235 per 19-year cycle, plus 12 per year, plus the leap months so far. Each
     * month adds 29 days, 12 hours and 793 parts (1080 parts make an hour).
     */
    private static int hebrewNewYear(int year) {
        int previousYear = year - 1;
        int cycleMonths = (previousYear / 19) * 235;
        int yearInCycle = previousYear % 19;
        int monthsElapsed = cycleMonths + (yearInCycle * 12) + ((yearInCycle * 7) + 1) / 19;
        int partsElapsed = (monthsElapsed % 1080) * 793 + 204;
        // (monthsElapsed / 1080) * 793 adds hours for the months left out of partsElapsed, since
        // 1080 months of 793 parts make 793 hours; splitting it this way keeps the products within
        // int range.
        int hoursElapsed = (monthsElapsed * 12) + 5 + ((monthsElapsed / 1080) * 793) + (partsElapsed / 1080);
        int conjunctionParts = (partsElapsed % 1080) + (hoursElapsed % 24) * 1080;
        int newYearDay = (monthsElapsed * 29) + 1 + (hoursElapsed / 24);
        // 19440 parts is 18 hours into the day, and a conjunction that late moves the year to the
        // next day. The inner test applies the fixed postponements for 9924 parts or later on
        // weekday 2 of a common year, and for 16789 or later on weekday 1 after a leap year.
        if (conjunctionParts < 19440) {
            int weekday = newYearDay % 7;
            if ((2 == weekday && conjunctionParts >= 9924 && !isHebrewLeapYear(year)) || (1 == weekday && conjunctionParts >= 16789 && isHebrewLeapYear(previousYear))) {
                newYearDay++;
            }
        } else {
            newYearDay++;
        }
        // Tishrei 1 may not fall on a day whose remainder mod 7 is 0, 3 or 5 in this count; such a
        // day moves forward by one.
        int weekday = newYearDay % 7;
        return (weekday == 0 || weekday == 3 || weekday == 5) ? newYearDay + 1 : newYearDay;
    }

    /**
     * Long years end in 5 (355 or 385 days) and short years in 3 (353 or 383), so no year passes
     * both tests.
     */
    private static final boolean isLongCheshvan(int year) {
        return hebrewYearLength(year) % 10 == 5;
    }

    private static final boolean isShortKislev(int year) {
        return hebrewYearLength(year) % 10 == 3;
    }

    /**
     * Maps the possible new-year weekdays 1, 2, 4 and 6 to 0, 1, 2 and 3 for lookupTable.
     */
    private static final int newYearWeekdayIndex(int weekday) {
        return weekday == 1 ? 0 : weekday / 2;
    }

    /**
     * Reads the fields as a Gregorian date and adds the days of every earlier year, leap days
     * included; 1 January of year 1 gives 1.
     */
    public int gregorianToAbsolute() {
        return dayOfGregorianYear() + ((this.year - 1) * 365) + (((this.year - 1) / 4) - ((this.year - 1) / 100) + ((this.year - 1) / 400));
    }

    /**
     * Reads the fields as a Hebrew date and returns an empty string when the month lies outside 1
     * to 12, or 1 to 13 in a leap year. The encoded result joins the year letters, " ,", the
     * encoded month and the day letters.
     */
    public String formatHebrew(boolean hebrew) {
        boolean leap = isHebrewLeapYear(this.year);
        int monthIndex = this.month;
        if (monthIndex < 1 || monthIndex > (leap ? 13 : 12)) {
            return "";
        }
        if (monthIndex >= 12 && leap) {
            monthIndex++;
        }
        if (!hebrew) {
            return this.day + " " + monthNames[monthIndex - 1] + ", " + this.year;
        }
        int fullYear = this.year;
        int thousands = fullYear / 1000;
        int yearInMillennium = fullYear % 1000;
        // A year such as 6000 becomes 5 thousands plus a remainder of 1000, which takes the tenth
        // hundreds suffix.
        if (yearInMillennium == 0 && thousands > 0) {
            yearInMillennium += 1000;
            thousands--;
        }
        String yearText;
        // These remainders use fixed spellings instead of the digit-by-digit form.
        switch (yearInMillennium) {
            case 270:
                yearText = "ys";
                break;
            case 272:
                yearText = "bys";
                break;
            case 274:
                yearText = "yds";
                break;
            case 275:
                yearText = "eys";
                break;
            case 298:
                yearText = "why";
                break;
            case 304:
                yearText = "dz";
                break;
            case 344:
                yearText = "odz";
                break;
            default: {
                // Letters are appended units first, then tens, then the hundreds suffix, then
                // thousands; 5784 gives unitDigits[3], tensDigits[7], suffixes[6] and
                // unitDigits[4].
                int hundreds = yearInMillennium / 100;
                int tensAndUnits = yearInMillennium % 100;
                // 15 and 16 have fixed spellings
                yearText = tensAndUnits == 16 ? "gi" : tensAndUnits == 15 ? "fi" : (tensAndUnits % 10 > 0 ? "" + unitDigits[(tensAndUnits % 10) - 1] : "") + (tensAndUnits / 10 > 0 ? "" + tensDigits[(tensAndUnits / 10) - 1] : "");
                if (hundreds > 0) {
                    yearText = yearText + suffixes[hundreds - 1];
                }
                break;
            }
        }
        if (thousands > 0) {
            yearText = yearText + unitDigits[thousands - 1];
        }
        int dayOfMonth = this.day;
        String dayText = dayOfMonth == 16 ? "gi" : dayOfMonth == 15 ? "fi" : (dayOfMonth % 10 > 0 ? "" + unitDigits[(dayOfMonth % 10) - 1] : "") + (dayOfMonth / 10 > 0 ? "" + tensDigits[(dayOfMonth / 10) - 1] : "");
        return yearText + " ," + encodedNames[monthIndex - 1] + " " + dayText;
    }

    /**
     * Writes a Gregorian date into the fields. The zero-based count is split into 400-year blocks
     * of 146097 days, centuries of 36524, four-year blocks of 1461 and years of 365. Month lengths
     * are then subtracted until the day fits.
     */
    void absoluteToGregorian(int absoluteDay) {
        int gregorianMonth = 1;
        int days = absoluteDay - 1;
        int quadCenturies = days / 146097;
        int dayInQuadCentury = days % 146097;
        int centuries = dayInQuadCentury / 36524;
        int dayInCentury = dayInQuadCentury % 36524;
        int quadYears = dayInCentury / 1461;
        int dayInQuadYear = dayInCentury % 1461;
        int years = dayInQuadYear / 365;
        int dayOfYear = (dayInQuadYear % 365) + 1;
        int completedYears = quadCenturies * 400 + centuries * 100 + quadYears * 4 + years;
        // Example: absoluteDay 1461 leaves 1460 days, so years = 1460 / 365 = 4 and the result is
        // 31 December of year 4.
        if (4 != centuries && 4 != years) {
            int gregorianYear = completedYears + 1;
            int leap = isGregorianLeapYear(gregorianYear) ? 1 : 0;
            while (true) {
                int monthLength = monthLengths[leap][gregorianMonth];
                if (monthLength >= dayOfYear) {
                    break;
                }
                dayOfYear -= monthLength;
                gregorianMonth++;
            }
            this.year = gregorianYear;
            this.month = gregorianMonth;
            this.day = dayOfYear;
            return;
        }
        // last day of a leap year at the end of a cycle
        this.month = 12;
        this.day = 31;
        this.year = completedYears;
    }

    /**
     * Counts days from Tishrei 1 up to the given month. A month before 7 adds the rest of the year
     * from month 7 and then the months from Nisan. Example: 2 Cheshvan adds Tishrei's 30 days,
     * giving 32. The constant 1373429 moves the new-year count onto the absolute scale.
     */
    public int hebrewToAbsolute() {
        int days = this.day;
        if (this.month < 7) {
            for (int m = 7; m <= monthsInHebrewYear(this.year); m++) {
                days += daysInHebrewMonth(m, this.year);
            }
            for (int m = 1; m < this.month; m++) {
                days += daysInHebrewMonth(m, this.year);
            }
        } else {
            for (int m = 7; m < this.month; m++) {
                days += daysInHebrewMonth(m, this.year);
            }
        }
        return (hebrewNewYear(this.year) - 1373429) + days;
    }

    /**
     * Steps the year forward from the Gregorian year plus 3760 while the day reaches the next
     * Tishrei 1. It then steps the month forward from the monthSequence guess while the day lies
     * past that month's end, wrapping from the last month to Nisan.
     */
    public void absoluteToHebrew(int absoluteDay) {
        HebrewCalendar gregorian = new HebrewCalendar();
        gregorian.absoluteToGregorian(absoluteDay);
        this.day = 1;
        this.month = 7;
        int guessMonth = monthSequence[gregorian.month - 1];
        int guessYear = gregorian.year + 3760;
        while (true) {
            int nextYear = guessYear + 1;
            this.year = nextYear;
            if (nextYear == 0 || absoluteDay < hebrewToAbsolute()) {
                break;
            }
            guessYear = nextYear;
        }
        while (true) {
            this.month = guessMonth;
            // Setting day to the month's length makes the next test compare against the month's
            // last day.
            if (guessMonth == 0 || (this.day = daysInHebrewMonth(guessMonth, guessYear)) == 0) {
                break;
            }
            this.year = guessYear;
            if (guessYear == 0 || absoluteDay <= hebrewToAbsolute()) {
                break;
            }
            guessMonth = (guessMonth % monthsInHebrewYear(guessYear)) + 1;
        }
        // Day must be 1 before this call, so that hebrewToAbsolute returns the first of the month;
        // the difference plus one is the day of month.
        this.day = 1;
        this.day = (absoluteDay - hebrewToAbsolute()) + 1;
    }

    int resetFlags() {
        this.flags = 0;
        return 0;
    }

    /**
     * Fills the fields with today's Gregorian date; Calendar.MONTH counts from 0, hence the +1.
     */
    public void setToday() {
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Treats the fields as the Hebrew date of absoluteDay, so the caller must set them first, for
     * example with absoluteToHebrew. Returns true for day 0. Returns false for weekday 6, for days
     * 1 and 30, for the listed days of each month and for all of month 1.
     */
    public boolean isRegularWeekday(int absoluteDay) {
        if (absoluteDay == 0) {
            return true;
        }
        if (absoluteDay % 7 == 6) {
            return false;
        }
        int dayOfMonth = this.day;
        if (dayOfMonth == 1 || dayOfMonth == 30) {
            return false;
        }
        int lastDay = 2;
        switch (this.month) {
            case 1:
                return false;
            case 2:
                if (this.day == 18 || this.day == 14) {
                    return false;
                }
                break;
            case 3:
                if (this.day > 12) {
                    break;
                } else {
                    return false;
                }
            case 4:
                if (this.day == 12 || this.day == 13) {
                    return false;
                }
                break;
            case 5:
                if (this.day == 9 || this.day == 15) {
                    return false;
                }
                break;
            case 6:
                if (this.day == 29) {
                    return false;
                }
                break;
            case 7:
                if (this.day >= 9 || this.day == 2) {
                    return false;
                }
                break;
            case 9:
                if (this.day != 19 && this.day != 20 && this.day != 10 && this.day < 25) {
                    break;
                } else {
                    return false;
                }
            case 10:
                // Days 1 and 2 of month 10 are excluded, and day 3 as well when the year is short.
                if (this.day <= 3) {
                    if (isShortKislev(this.year)) {
                        lastDay = 3;
                    }
                    if (this.day <= lastDay) {
                        return false;
                    }
                }
                break;
            case 11:
                if (this.day == 15) {
                    return false;
                }
                break;
            case 12:
            case 13:
                if (this.day == 14 || this.day == 15) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * yearKind is 0 for a short year, 2 for a long year and 1 otherwise. Returns 1 when
     * lookupTable has no table for the combination, which leaves yearTable null, and 0 on success.
     */
    public int initYearTable(int year) {
        boolean longCheshvan = isLongCheshvan(year);
        boolean shortKislev = isShortKislev(year);
        int yearKind = !longCheshvan || shortKislev ? (longCheshvan || !shortKislev) ? 1 : 0 : 2;
        HebrewCalendar hebrewCalendar = new HebrewCalendar();
        hebrewCalendar.day = 1;
        hebrewCalendar.month = 7;
        hebrewCalendar.year = year;
        int newYear = hebrewCalendar.hebrewToAbsolute();
        // Example: a new year on absolute day 21, where 21 % 7 is 0, gives weekdayOnOrBefore(6,
        // 27) = 27, the first weekday-6 day from the new year on.
        this.weekdayOffset = weekdayOnOrBefore(6, newYear + 6);
        hebrewCalendar.year++;
        hebrewCalendar.hebrewToAbsolute();
        this.yearTable = lookupTable[(isHebrewLeapYear(year) ? 1 : 0)][newYearWeekdayIndex((int) (newYear % 7))][yearKind][(this.flags & 512) == 512 ? 1 : 0];
        return this.yearTable == null ? 1 : 0;
    }

    /**
     * Requires initYearTable first and a day not before weekdayOffset. A -1 entry moves on one
     * week at a time, and an entry of 0 reached that way reads as 53. With baseIndexTable, week 2
     * holds -1 and week 3 holds 0, so the result is 53. Other negative entries come back
     * unchanged.
     */
    public int weekIndex(int absoluteDay) {
        int offset = absoluteDay - this.weekdayOffset;
        int index = this.yearTable[offset / 7];
        while (index == -1) {
            absoluteDay += 7;
            offset = absoluteDay - this.weekdayOffset;
            index = this.yearTable[offset / 7];
            if (index == 0) {
                index = 53;
            }
        }
        return index;
    }
}
