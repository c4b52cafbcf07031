/*
 * Builds one combined text buffer for a date-based resource ID. listChapters turns the day held in
 * the low bits of the flags, plus any extra chapter numbers, into a zero-terminated list of page
 * IDs, and appendSuffixCode may add three more. loadChapter loads each listed page into blocks,
 * adds one entry of padBytes and a null end marker, and buildBlocks joins them. chapterCount is
 * shared state: listChapters sets it, appendSuffixCode raises it, and loadChapter and buildBlocks
 * size and mark blocks by it, so these must run in that order on one instance. IDs without bit
 * 0x100 go straight to the PageLoader.
 */
package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;

import java.util.Random;

public class ChapterDecoder {

	/**
	 * Read as half-open ranges: day d lists pages chapterStarts[d-1] up to chapterStarts[d]-1, so
	 * d must be 1 to 32. For example, day 2 gives pages 10 to 17.
	 */
	private static final int[] chapterStarts = {1, 10, 18, 23, 29, 35, 39, 44, 49, 55, 60, 66, 69, 72, 77,
		79, 83, 88, 90, 97, 104, 106, 108, 113, 119, 120, 121, 136, 141, 146, 152, 141, 152};
	
	/**
	 * loadChapter picks one of these rows at random and adds it as the final block.
	 */
	private static final byte[][] padBytes = {
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0},
		{0} };

	/**
	 * Null-terminated list of page buffers, filled by loadChapter and joined by buildBlocks.
	 */
	private byte[][] blocks;
	/**
	 * Number of page IDs in the current list, not counting its zero terminator.
	 */
	private int chapterCount;

	/**
	 * Sizes the buffer as the sum of the blocks' byteLength plus one, then appends each block at
	 * the offset returned for the previous one.
	 */
	private byte[] buildBlocks() {
		int byteCount = 1;
		boolean isLastChapter = false;
		int totalChapters = chapterCount;
		for (int b = 0; blocks[b] != null; b++) {
			byteCount += TextLayout.byteLength(blocks[b], 0);
		}
		byte[] result = new byte[byteCount];
		int length = 0;
		ByteUtils.clearBytes(result, result.length);

		for (int j = 0; blocks[j] != null; j++) {
			// Counts down from chapterCount. With chapterCount 3 and four blocks (three pages plus
			// the pad), blocks 0 and 1 get the high bit and blocks 2 and 3 do not.
			isLastChapter = totalChapters < 2;
			totalChapters--;
			int next = TextLayout.appendString(result, length, blocks[j]);
			// Mark the start of every block but the last ones.
			if (!isLastChapter) {
				result[length] |= 0x80;
			}
			length = next;
		}
		return result;
	}

	private int[] listChapters(int flags, int key, int[] values) {
		int resultLen = 0;
		int invalid = 0;
		int statics = 0;
		boolean permitted = true;
		int length = values != null ? values.length : 0;
		
		// A non-zero key is an absolute day. A day that fails isRegularWeekday puts page 20 at the
		// front.
		if (key != 0) {
			HebrewCalendar current = new HebrewCalendar();
			current.absoluteToHebrew(key);
			permitted = current.isRegularWeekday(key);
			if (!permitted) {
				invalid = 1;
			}
		}
		
		// Fixes the count to match what the second loop writes: each 119 writes two entries, and
		// each value outside 1 to 150 writes none.
		for (int i = 0; i < length; i++) {
			if (values[i] == 119) {
				statics++;
			} else if (values[i] > 150 || values[i] <= 0) {
				statics--;
			}
		}
		// Clears bits 0x100, 0x200 and 0x400, which leaves the day number.
		int day = flags & ~0x700;
		int first = chapterStarts[day - 1];
		int last = chapterStarts[day];
		// Example: day 3 (pages 18 to 22), key not a regular weekday, values {119, 200} gives 5 +
		// 1 + 2 + 0 = 8 entries: 20, 119, 120 and 18 to 22.
		chapterCount = last - first + invalid + length + statics;
		int[] results = new int[chapterCount + 1];

		if (invalid != 0) {
			results[resultLen++] = 20;
		}
		for (int i = 0; i < length; i++) {
			int value = values[i];
			if (value > 150 || value <= 0) {
				continue;
			}
			// Values 120 to 150 move up to 121 to 151, so that 120 appears only as the partner
			// written after 119.
			if (value > 119) {
				value++;
			}
			results[resultLen++] = value;
			if (value == 119) {
				results[resultLen++] = 120;
			}
		}
		for (int i = first; i < last; i++) {
			results[resultLen++] = i;
		}
		results[resultLen] = 0;
		return appendSuffixCode(flags, results);
	}

	/**
	 * When bit 0x400 is set and the day is below 10, the day is raised by 29. Otherwise bit 0x200
	 * is required, and day 32 counts as 29. The result gets three consecutive IDs starting at
	 * (day-1)*3+1, inserted before the terminator. Examples: 0x400 with day 5 gives 100, 101, 102;
	 * 0x200 with day 32 gives 85, 86, 87.
	 */
	private int[] appendSuffixCode(int flags, int[] values) {
		int append = 0;
		int day = flags & ~0x700;
		int next = chapterCount + 3;
		
		if ((flags & 0x400) != 0 && day < 10) {
			day += 29;
		} else {
			if ((flags & 0x200) == 0) {
				return values;                // no special code
			}
			if (day == 32) {
				day = 29;
			}
		}
		day--;
		int limit = next;
		append = day * 3 + 1;
		
		chapterCount += 3;
		int[] results = new int[limit + 1];
		// values holds chapterCount entries before its terminator. These are copied first, and the
		// three codes and a new terminator follow them.
		limit -= 3;
		for (int i = 0; i < limit; i++) {
			results[i] = values[i];
		}
		results[limit] = append;
		results[limit + 1] = append + 1;
		results[limit + 2] = append + 2;
		results[limit + 3] = 0;
		return results;
	}

	/** Gets a Chapter after determining the IDs and special codes from regular pages.
	 * @param assets - the asset manager to read from
	 * @param pageLoader - loads each page of the chapters
	 * @param index - the resource ID with its flags
	 * @param prior - the original resource ID, or 0
	 * @param numbers - the (optional) chapters added to the mode
	 * @return the array of text
	 */
	public byte[] loadChapter(AssetManager assets, PageLoader pageLoader, int index,
			int prior, int[] numbers) {
		if ((index & 0x100) == 0) {
			return pageLoader.loadPage(assets, index);
		}
		
		int[] paragraphs = listChapters(index, prior, numbers);
		if (paragraphs == null) {
			return null;
		}
		// One slot for each page ID, one for the pad block and one for the null end marker that
		// buildBlocks stops at.
		blocks = new byte[chapterCount + 1 + 1][];
		int i;
		for (i = 0; paragraphs[i] != 0; i++) {
			blocks[i] = pageLoader.loadPage(assets, paragraphs[i]);
			// If any single page is missing, the whole chapter is dropped and null is returned.
			if (blocks[i] == null) {
				return null;
			}
		}
		
		Random rand = new Random();
		// Masking off the sign bit keeps the remainder non-negative, so it is a valid index.
		int pos = (rand.nextInt() & 0x7FFFFFFF) % padBytes.length;
		blocks[i] = padBytes[pos];
		blocks[i + 1] = null;
		
		return buildBlocks();
	}
}
