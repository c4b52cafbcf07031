/*
 * Paints book text in one of two modes chosen by style bit 4. Wide mode draws the bytes as Latin-1
 * characters, and the other mode maps each code from 16 to 123 through charPairs to one or two
 * display characters. setTextSize, reached from applyStyle in the constructor, measures a width
 * per code into charWidths. The fit methods and drawChars use that table to measure and place
 * text, and the fit methods leave their results in lastCount and lastWidth. applyStyle sets
 * wideChars before the size because the table's length and indexing depend on it.
 */
package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.charset.StandardCharsets;

public class BookTextPaint extends Paint {
	public BookTextPaint(AssetManager assets, int fontType) {
		applyStyle(assets, fontType, BookScrollView.textSize);
	}
	// Layout Metrics
	public int maxCharWidth;
	/**
	 * Taken from getFontSpacing at each size change, and drawBytes adds it to y.
	 */
	public int fontSpacing;
	public boolean wideChars;		// true if text bytes are drawn directly as characters
	public int layoutVersion;		// set to 1 on each size change

	/**
	 * lastCount counts input positions, including codes skipped at no width.
	 */
	public int lastWidth;		// partial width cached by fitChars call
	public int lastCount;		// partial count cached by fitChars
	
	// Display characters {first, second} for codes 16..123, indexed by code - 16
	static final char[][] charPairs = {
		// 16..20: shin, sin, holam vav, shuruk vav as {point, letter}; maqaf
		{0x05C1, 0x05E9}, {0x05C2, 0x05E9}, {0x05B9, 0x05D5}, {0x05BC, 0x05D5}, {0x05BE, 0},
		// 21..31: points, drawn without width
		{0x05B0, 0}, {0x05B1, 0}, {0x05B2, 0}, {0x05B3, 0}, {0x05B4, 0}, {0x05B5, 0},
		{0x05B6, 0}, {0x05B7, 0}, {0x05B8, 0}, {0x05B9, 0}, {0x05BB, 0},
		// 32..96: ASCII
		{' ', 0}, {'!', 0}, {'"', 0}, {'#', 0}, {'$', 0}, {'%', 0}, {'&', 0}, {'\'', 0}, {'(', 0}, {')', 0},
		{'*', 0}, {'+', 0}, {',', 0}, {'-', 0}, {'.', 0}, {'/', 0}, {'0', 0}, {'1', 0}, {'2', 0}, {'3', 0},
		{'4', 0}, {'5', 0}, {'6', 0}, {'7', 0}, {'8', 0}, {'9', 0}, {':', 0}, {';', 0}, {'<', 0}, {'=', 0},
		{'>', 0}, {'?', 0}, {'@', 0}, {'A', 0}, {'B', 0}, {'C', 0}, {'D', 0}, {'E', 0}, {'F', 0}, {'G', 0},
		{'H', 0}, {'I', 0}, {'J', 0}, {'K', 0}, {'L', 0}, {'M', 0}, {'N', 0}, {'O', 0}, {'P', 0}, {'Q', 0},
		{'R', 0}, {'S', 0}, {'T', 0}, {'U', 0}, {'V', 0}, {'W', 0}, {'X', 0}, {'Y', 0}, {'Z', 0}, {'[', 0},
		{'\\', 0}, {']', 0}, {'^', 0}, {'_', 0}, {'`', 0},
		// 97..123: alef..tav
		{0x05D0, 0}, {0x05D1, 0}, {0x05D2, 0}, {0x05D3, 0}, {0x05D4, 0}, {0x05D5, 0}, {0x05D6, 0},
		{0x05D7, 0}, {0x05D8, 0}, {0x05D9, 0}, {0x05DA, 0}, {0x05DB, 0}, {0x05DC, 0}, {0x05DD, 0},
		{0x05DE, 0}, {0x05DF, 0}, {0x05E0, 0}, {0x05E1, 0}, {0x05E2, 0}, {0x05E3, 0}, {0x05E4, 0},
		{0x05E5, 0}, {0x05E6, 0}, {0x05E7, 0}, {0x05E8, 0}, {0x05E9, 0}, {0x05EA, 0} };

	/**
	 * Builds the right-to-left char sequence for drawBytes. Each code in range adds its charPairs
	 * entry [0] and then, if nonzero, entry [1]. Other bytes, including negative values from bytes
	 * above 127, are dropped. The array is sized for two chars per code plus a terminator.
	 */
	private char[] prepareBytes(byte[] buf, int offset, int count) {
		char[] result = new char[(count * 2) + 1];
		int resultPos = 0;
		int pos = 0;
		
		for (int end = pos + count; pos < end; pos++) {
			int ch = buf[pos + offset];
			if (ch >= 16 && ch <= 123) {
				char c1 = charPairs[ch - 16][1];
				char c2 = charPairs[ch - 16][0];
				result[resultPos++] = c2;
				if (c1 != 0) result[resultPos++] = c1;
			}
		}
		result[resultPos] = 0;
		// textLength is the only record of how much of the array is used, so callers read it after
		// this call.
		textLength = resultPos;
		
		// Reverse the string
		pos = 0;
		--resultPos;
		while (resultPos > pos) {
			char t = result[pos];
			result[pos] = result[resultPos];
			result[resultPos] = t;
			pos++; resultPos--;
		}
		
		// Flip parentheses
		for (pos = 0; pos < textLength; pos++) {
			char ch = result[pos];
			if (ch == '(') result[pos] = ')';
			else if (ch == ')') result[pos] = '(';
			else if (ch == '[') result[pos] = ']';
			else if (ch == ']') result[pos] = '[';
			else if (ch == '{') result[pos] = '}';
			else if (ch == '}') result[pos] = '{';
		}
		return result;
	}
	
	private int textLength;
	private int[] charWidths;
	
	/**
	 * Adds charWidths per code until the next code would exceed maxWidth and returns the width
	 * that fits. Widths 40, 40, 40 with maxWidth 100 stop at i = 2 with w = 80. Out-of-range codes
	 * and codes 21..31 are passed over at no width but still counted.
	 */
	public int fitChars(char[] buf, int offset, int count, int maxWidth) {
		int i, w;
		
		w = 0;
		if (wideChars) {
			for (i = 0; i < count; i++) {
				// Only the low byte of each char is used as the code.
				char ch = (char) (buf[i + offset] & 255);
				int cx = charWidths[ch];
				if (w + cx > maxWidth) break;
				w += cx;
			}
		} else {
			for (i = 0; i < count; i++) {
				char ch = (char) (buf[i + offset] & 255);
				if (ch < 16 || ch > 123) continue;
				if (ch <= 31 && ch >= 21) continue;
				int cx = charWidths[ch - 16];
				if (w + cx > maxWidth) break;
				w += cx;
			}
		}
		lastCount = i;
		lastWidth = w;
		return w;
	}
	
	/**
	 * Same measurement as fitChars for a byte buffer, with the result left only in lastCount and
	 * lastWidth. Bytes above 127 mask to values over 123 and are skipped in non-wide mode.
	 */
	public void fitBytes(byte[] buf, int offset, int count, int maxWidth) {
		int i, w;
		
		w = 0;
		if (wideChars) {
			for (i = 0; i < count; i++) {
				char ch = (char) (buf[i + offset] & 255);
				int cx = charWidths[ch];
				if (w + cx > maxWidth) break;
				w += cx;
			}
		} else {
			for (i = 0; i < count; i++) {
				char ch = (char) (buf[i + offset] & 255);
				if (ch < 16 || ch > 123) continue;
				if (ch <= 31 && ch >= 21) continue;
				int cx = charWidths[ch - 16];
				if (w + cx > maxWidth) break;
				w += cx;
			}
		}
		lastCount = i;
		lastWidth = w;
	}

	public void drawBytes(int x, int y, byte[] buf, int offset, int count,
			Canvas canvas, int maxWidth) {

		// note y = baseline of text
		y += fontSpacing;
		if (wideChars) {
			// Wide mode treats each byte as one ISO-8859-1 character, which matches the 256-entry
			// width table.
			String s = new String(buf, offset, count, StandardCharsets.ISO_8859_1);
			canvas.drawText(s, x, y, this);
		} else {
			// Draw chars right-to-left, right justified
			this.setTextAlign(Align.RIGHT);
			// Right alignment at the right edge of maxWidth puts the reversed text flush right.
			x += maxWidth;
			// Java evaluates arguments left to right, so prepareBytes sets textLength before it is
			// read here.
			canvas.drawText(prepareBytes(buf, offset, count), 0, textLength,
					x, y, this);
		}
	}
	
	/**
	 * Unlike drawBytes, this method uses y as given. In non-wide mode the codes are placed left to
	 * right in order, with the glyphs centred at half the measured width.
	 */
	public void drawChars(int x, int y, char[] ch, int offset, int end,
			Canvas canvas) {
		// note y = baseline of text
		int count = end - offset;
		
		if (wideChars) {
			canvas.drawText(ch, offset, count, x, y, this);
		} else {
			// Draw each code's glyphs centred in its cell
			this.setTextAlign(Align.CENTER);
			char[] glyph = new char[1];
			int cx2 = 0;
			for (int i = offset; i < end; ) {
				char c = ch[i];
				i++;
				if (c < 16 || c > 123)
					continue;

				int cx = charWidths[c - 16];
				// A zero measured width keeps the previous code's half-width for centring.
				if (cx != 0) cx2 = cx / 2;
				char c2 = charPairs[c - 16][1];
				char c1 = charPairs[c - 16][0];
				glyph[0] = c1;
				// codes 21..31 take no width when drawn alone
				int markCx;
				if (c >= 21 && c <= 31)
					markCx = 0;
				else
					markCx = charWidths[c - 16];
				int xLeft = x + cx2;
				// A glyph equal to 0x05B9 is drawn at the cell's left edge instead of the centre.
				if (c1 == 0x05b9)
					xLeft = x;
				canvas.drawText(glyph, 0, 1, xLeft, y, this);
				if (c2 != 0) {
					glyph[0] = c2;
					xLeft = x + cx2;
					if (c2 == 0x05b9)
						xLeft = x;
					canvas.drawText(glyph, 0, 1, xLeft, y, this);
				} else
					cx = markCx;	// no extra char

				// Pairs advance by the full measured width, while single glyphs advance by markCx,
				// so codes 21..31 overlap the next cell.
				x += cx;
			}
		}
	}
	
	public void applyStyle(AssetManager assets, int fstyle, int fontSize) {
		// Build default font size and color table
		wideChars = (fstyle & 4) == 4;
		boolean bold = (fstyle & 8) == 8;
		int color = Color.BLACK;
		if (bold) {
			color = Color.BLUE;
		} else {
			int which = fstyle & 3;
			if (which == 1) color = Color.argb(255, 0, 0, 128);
		}
		this.setColor(color);

		// Adjust size based on size indicator
		int which = fstyle & 3;
		// Low bits 1 shrink and 3 enlarge with integer math, so 48 becomes 32 or 60, while 0 and 2
		// keep the size.
		if (which == 1) {
			fontSize = fontSize * 2 / 3;
		} else if (which == 3) {
			fontSize = fontSize * 5 / 4;
		}
		Typeface face1 = Typeface.create(
			(bold) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT, 
			(bold) ? Typeface.BOLD : Typeface.NORMAL);
		this.setTypeface(face1);
		this.setTextSize(fontSize);
	}

	@Override
	public void setTextSize(float textSize) {
		// Each size change marks layoutVersion as 1 and restarts maxCharWidth from 0 before the
		// width table is rebuilt below.
		this.layoutVersion = 1;
		maxCharWidth = 0;
		super.setTextSize(textSize);
		
		// Measure the widths of all the chars in the font
		char ch1;
		char c1, c2;
		int maxPrintCodes = 108;
		char[] glyph = new char[1];
		// The table has 256 entries indexed by byte in wide mode, or 108 entries covering codes
		// 16..123 at index code - 16.
		charWidths = (wideChars) ? new int[256] : new int[maxPrintCodes];
		if (wideChars) {
			for (int i = 0; i <= 255; i++) {
				glyph[0] = (char) i;
				int cx = (int) measureText(glyph, 0, 1);
				if (cx > maxCharWidth) maxCharWidth = cx;
				charWidths[i] = cx;
			}
		} else {
			for (int i = 0; i < maxPrintCodes; i++) {
				char ch = (char) (i + 16);
				if (ch >= 16 && ch <= 123) {
					c1 = charPairs[ch - 16][1];
					c2 = charPairs[ch - 16][0];
					ch1 = c2;
				} else {
					c1 = 0;
					ch1 = ch;
				}
				glyph[0] = ch1;
				int cx = (int) measureText(glyph, 0, 1);
				// A pair's width is the wider of its two characters.
				if (c1 != 0) {
					glyph[0] = c1;
					int cx2 = (int) measureText(glyph, 0, 1);
					if (cx2 > cx) cx = cx2;
				}
				charWidths[i] = cx;
				if (cx > maxCharWidth) maxCharWidth = cx;
			}
		}

		// save font metrics
		fontSpacing = (int) this.getFontSpacing();
	}

}
