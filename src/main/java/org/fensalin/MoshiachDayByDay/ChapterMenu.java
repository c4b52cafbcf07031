/*
 * Fills an Android Menu from a packed byte buffer. Each record holds a little-endian ID, a flags
 * byte whose 0x80 bit makes the item visible, a group byte, and then zero-terminated text. A set
 * 0x8000 bit in the ID prefixes the title with "+ ". When BookHeader.isReversed is set, the text
 * is reversed and remapped by decodeChars; otherwise it is copied byte for byte.
 */
package org.fensalin.MoshiachDayByDay;

import android.graphics.Canvas;
import android.view.Menu;

public class ChapterMenu extends Canvas {

	private byte[] data;
	ChapterReader owner;
	int offsetX;
	int offsetY;
	int width;
	int height;
	
	/** Sets up the size for drawing.
	 * @param reader the reader supplying the size
	 */
	public ChapterMenu(ChapterReader reader) {
		super();
		owner = reader;
		offsetX = 0;
		offsetY = 0;
		width = owner.width;
		height = owner.height;
	}

	/**
	 * Fills the array from the end, which reverses the text. It shifts bytes 'a' through '{' up by
	 * 1391 (so 'a', 97, becomes 1488) and swaps opening and closing brackets.
	 */
	private char[] decodeChars(int offset, int itemLength) {
		char[] result = new char[itemLength + 1];
		result[itemLength] = 0;
		
		for (; data[offset] != 0; offset++) {
			int codePoint = data[offset];
			if (codePoint >= 'a' && codePoint <= '{') {
				codePoint += 1391;
			} else if (codePoint == '(') {
				codePoint = ')';
			} else if (codePoint == ')') {
				codePoint = '(';
			} else if (codePoint == '{') {
				codePoint = '}';
			} else if (codePoint == '}') {
				codePoint = '{';
			} else if (codePoint == '[') {
				codePoint = ']';
			} else if (codePoint == ']') {
				codePoint = '[';
			}
			result[--itemLength] = (char)codePoint;
		}
		return result;
	}

	private char[] copyChars(int offset, int itemLength) {
		char[] result = new char[itemLength + 1];
		
		for (int i = 0; data[offset] != 0; i++, offset++) {
			result[i] = (char)data[offset];
		}
		result[itemLength] = 0;
		return result;
	}

	/**
	 * Returns 2 for a null buffer, -4 when byte 2 or byte 4 of the first record is zero, and 0
	 * after adding the items. Items are numbered in order starting at 0.
	 */
	public int populateMenu(byte[] buf, Menu menu) {
		int temp = 0;
		int id = 0;
		int offset = 0;
		int group = 0;
		int length = 0;
		int order = 0;
		boolean expands = false;
		boolean shown = false;
		
		data = buf;
		if (data == null) {
			return 2;
		}
		if (data[2] == 0 || data[4] == 0) {
			return -4;
		}
		do {
			group = data[offset + 3] & 0x00ff;
			id = data[offset + 1] & 0x00ff;
			temp = data[offset] & 0x00ff;
			// Example: bytes 0x05, 0x80 give ID 0x8005, which marks an expanding item.
			id *= 0x0100;
			id += temp;
			expands = (id & 0x8000) == 0x8000;
			temp = data[offset + 2] & 0x00ff;
			shown = (temp & 0x0080) == 0x0080;
			length = 0;
			offset += 4;
			for (; data[offset + length] != 0; length++) {
			}
			char[] chars = (BookHeader.isReversed)
				? decodeChars(offset, length) : copyChars(offset, length);
			menu.add(group, id, order,
				(expands ? "+ " : "") + String.valueOf(chars, 0, length));
			// Items without the 0x80 flag are hidden.
			if (!shown) {
				menu.findItem(id).setVisible(false);
			}
			// Skips the text and its zero byte. The loop continues only while the next record's
			// flags byte is non-zero.
			offset += length + 1;
			order++;
		} while (data[offset + 2] != 0);
		return 0;
	}
}
