/*
 * Draws a one-line strip at the bottom of the screen with the formatted Hebrew date of the current
 * day when the page was chosen by date. Its height is the font spacing, which the reader subtracts
 * from the view height. setVisible formats the text and setSize recomputes the layout after a
 * resize, so that the text stays centred.
 */
package org.fensalin.MoshiachDayByDay;

import android.graphics.Canvas;

class StatusBar {

	private BookTextPaint paint;
	private boolean landscape;
	public int heightOffset;
	private int barWidth;
	private int topY;
	private String text = null;
	private boolean visible = false;
	
	private int textX;
	private int textY;

	StatusBar(BookTextPaint font, int width, int totalHeight) {
		paint = font;
		landscape = (BookHeader.flags & 1) != 0;
		// Without a font the bar takes no height.
		heightOffset = (paint != null) ? paint.fontSpacing : 0;
		barWidth = width;
		topY = totalHeight - heightOffset;
	}

	public void setSize(int width, int totalHeight) {
		barWidth = width;
		topY = totalHeight - heightOffset;
		if (text == null) {
			textX = 0;
			textY = 0;
			return;
		}
		char[] chars = text.toCharArray();
		paint.fitChars(chars, 0, chars.length, barWidth);
		// Centres the text. For example, barWidth 480 and a fitted width of 200 give textX 140.
		textX = (barWidth - paint.lastWidth) / 2;
		textY = barWidth / 2;
	}

	public void drawBar(Canvas canvas) {
		int visibleTop = 0;
		if (landscape) {
			// Under header flag 1 the top two pixels of the strip are left unpainted.
			visibleTop = 2;
		}
		if (visible && paint != null && text != null) {
			paint.setColor(0xff87cefa);
			canvas.drawRect(0, topY + visibleTop,
				barWidth, topY + heightOffset, paint);
			paint.setColor(0xffff0000);
			canvas.drawLine(0, topY + visibleTop,
				barWidth, topY + visibleTop, paint);
			paint.setColor(0xff0000ff);
			// The baseline sits four pixels above the bottom of the screen.
			paint.drawChars(textX, topY + heightOffset - 4,
				text.toCharArray(), 0, text.length(), canvas);
		}
	}

	public void setVisible(boolean flag, int absoluteDay) {
		visible = flag;
		// Hiding leaves the old text in place; it is only drawn while visible is true.
		if (!visible || paint == null) {
			return;
		}
		HebrewCalendar today = new HebrewCalendar();
		today.absoluteToHebrew(absoluteDay);
		text = today.formatHebrew(landscape);
		if (text == null) {
			textX = 0;
			textY = 0;
			return;
		}
		char[] chars = text.toCharArray();
		paint.fitChars(chars, 0, chars.length, barWidth);
		textX = (barWidth - paint.lastWidth) / 2;
		textY = barWidth / 2;
	}
}
