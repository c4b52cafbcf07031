/*
 * Lays out a byte-encoded document into rows and draws them on an Android Canvas. The document is
 * a run of records, each a flag byte, an attribute byte and zero-terminated text, and it ends at a
 * zero flag byte. parseText (also reached through layout) walks the records, chooses a paint
 * through applyStyle, wraps each record's text into TextLine rows that fit width, and closes the
 * row table with a row whose flags are 0. computeHeight then gives each row its top. draw,
 * hitTestLink, positionAt, lineStartOf and lineForOffset all stop at that zero-flag row and read
 * those tops, so parseText must run before any of them.
 */
package org.fensalin.MoshiachDayByDay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class TextLayout {

    /**
     * When false, draw skips link rows whose id is 16383.
     */
    public boolean showLinks = false;

    int left;
    int top;
    int width;

    private ChapterReader style;

    /**
     * Current paint. applyStyle replaces it, parseText and draw read its fitBytes results
     * (lastWidth, lastCount) right after each call, and draw resets it to the constructor's choice
     * when it finishes.
     */
    BookTextPaint painter;

    public int visibleHeight;
    /**
     * Break count set by parseText: one per row, plus one per finished record or rule row carrying
     * 0x80, less one when the final row carried 0x80.
     */
    public int breakCount;
    public int contentHeight;
    public int drawnCount;

    /**
     * Link id of the record being parsed; parseToken sets it, and parseText copies it into every
     * row of that record when links are on.
     */
    private   int             linkId;

    /**
     * These three private statics are only ever set to true, by the constructor, so a bit set by
     * one instance stays on for every later instance.
     */
    private static boolean useLinks;
    private static boolean rightToLeft = false;
    private static boolean showRuby = false;
    /**
     * Filled by draw with one slot per link row drawn, followed by a slot whose run is null;
     * hitTestLink scans up to that slot.
     */
    private LinkHit[] hits;
    /**
     * Row table, grown 128 slots at a time. Every slot up to capacity holds a TextLine object, so
     * writing the terminator and reading the row after a given row never meets null.
     */
    TextLine[] lines;
    /**
     * Next row to fill; parseText and parseToken both advance it during one parse.
     */
    private int lineIndex;
    private int capacity;

    byte[] text;

/**
 * Sets each row's top to the sum of lineHeight over the rows above it, and returns that sum plus
 * the last row's plain height, also stored in contentHeight. Example: two rows of height 10
 * without 0x80 get tops 0 and 10, and the result is 20+10=30. With no table it returns 0 and
 * leaves contentHeight alone.
 */
private int computeHeight() {
    int total;
    int lastHeight;
    int i;

    if (lines == null)
        return 0;

    total = 0;
    lastHeight = 0;

    for (i = 0; lines[i].flags != 0; i++) {
        lastHeight = lines[i].height;
        int h = lineHeight(i);
        lines[i].top = total;
        total += h;
    }

    return (contentHeight = total + lastHeight);
}

    /**
     * Bit 0x01 of layoutFlags turns on right-to-left, 0x20 turns on links and 0x10 turns on
     * showRuby. These go into the shared statics.
     */
    public TextLayout (ChapterReader style, int left,
                       int top, int width, int layoutFlags)
    {
        this.style = style;
        this.left = left;
        this.top = top;
        this.width = width;
        capacity = 0;

        if ((layoutFlags & 0x01) != 0)
            rightToLeft = true;
        if ((layoutFlags & 0x20) != 0)
            useLinks = true;
        if ((layoutFlags & 0x10) != 0)
            showRuby = true;
        
        // Same paint choice that draw restores on exit.
        painter = rightToLeft ? this.style.current : this.style.regularFont;
    }

    // Length of a run of records; each record is a flag byte, an attribute byte and a zero-terminated text.
    static int byteLength( byte[] b, int offset) {
    // The scan of each record's text starts two bytes past its flag, so a zero attribute byte does
    // not end the run. Example: the bytes A,x,h,i,0,0 give 5, which leaves out the final zero.
    int len;
    for (len = offset; b[len] != 0; len++)
        for (len += 2; b[len] != 0; len++)
            ;
    return (len - offset);
}

    /**
     * Returns destOffset plus src's run length, which excludes its closing zero byte. The copy
     * goes to ByteUtils.copyBackward with that length as its last argument and is skipped when src
     * holds no records.
     */
    static int appendString( byte[] dest, int destOffset, byte[] src) {
        int srcOffset, len;
        len = (srcOffset = byteLength( src, 0));
        if (len > 0)
            ByteUtils.copyBackward( dest, destOffset, src, srcOffset);
        return destOffset + srcOffset;
    }

    /**
     * Writes one record: id becomes the flag byte, the attribute byte is left unwritten, and the
     * text is copied without its zero. The record therefore depends on dest already holding zeros.
     * Example: text "ab" at offset 0 fills bytes 2 and 3, and the function returns 5.
     */
    static int putString( byte[] dest, int destOffset, byte[] src, int id) {
        int i;
        dest[destOffset] = (byte) id;
        destOffset += 2;
        for (i = 0; src[i]!=0; i++)
            dest[destOffset + i] = src[i];

        return(destOffset + i + 1);
    }

    /**
     * Picks painter from flag bits. With 0x10 set it uses the hebrew paints and leaves color
     * alone; otherwise bits 0x02, 0x04 and 0x08 choose a paint and a color is set. Example: flags
     * 1 with regularFont not equal to largeFont gives bodyFont in black.
     */
    private void applyStyle(ChapterReader style, int myFlags) {
        int color;

        if (style == null)
            return;

        if ((myFlags & 0x10) == 0x10)
        {
            // Within the 0x10 family the choice also depends on which paint style.current is.
            if (style.current == style.hebrewLargeFont)
            {
                if ((myFlags & 0x02) != 0)
                {
                    if ((myFlags & 0x08) != 0)
                        painter = style.hebrewTitleFont;
                    else
                        painter = style.hebrewFont;
                }
                else
                {
                    if ((myFlags & 0x08) == 0)
                        painter = style.hebrewLargeFont;
                    else
                        painter = style.hebrewBoldFont;
                }
            }
            else if ((myFlags & 0x04) == 0)
            {
                if ((myFlags & 0x02) != 0)
                    painter = style.hebrewSmallFont;
                else if ((myFlags & 0x08) != 0)
                    painter = style.hebrewTitleFont;
                else
                    painter = style.hebrewFont;
            }
            else
            {
                if ((myFlags & 0x08) == 0)
                    painter = style.hebrewLargeFont;
                else
                    painter  = style.hebrewBoldFont;
            }
        }
        else
        {
            color = 0xff000080;
            if ((myFlags & 0x04) == 0)
            {
                // When regularFont is largeFont, the size choices shift up a step.
                if (style.regularFont == style.largeFont)
                {
                    if ((myFlags & 0x02) == 0)
                    {
                        if ((myFlags & 0x08) != 0)
                            painter = style.boldFont;
                        else
                            painter = style.largeFont;
                        color = 0xff000000;
                    }
                    else
                    {
                        if ((myFlags & 0x08) != 0)
                            painter = style.titleFont;
                        else
                            painter = style.bodyFont;
                    }
                }
                else if ((myFlags & 0x02) == 0)
                {
                    if ((myFlags & 0x08) != 0)
                        painter = style.titleFont;
                    else
                        painter = style.bodyFont;
                    color = 0xff000000;
                }
                else
                {
                    painter = style.smallFont;
                }
            }
            else if ((myFlags & 0x08) != 0)
            {
                painter = style.boldFont;
                color = 0xff0000ff;
            }
            else
            {
                painter = style.largeFont;
                color = 0xff000000;
            }
            // Only draw passes both 0x100 and 0x200 (as 0x302, for link rows), which forces blue.
            if ((myFlags & 0x300) == 0x300)
            {
                color = 0xff0000ff;
            }

            painter.setColor(color);
        }
    }

    // Builds three heading records, each followed by a record holding the given text.
    static byte[] buildDocument(byte[] title, byte[] author, byte[] translator) {

        int len, titleLen, authorLen, translatorLen;

        titleLen = ByteUtils.cStringLength ( title );
        authorLen = ByteUtils.cStringLength ( author );
        translatorLen = ByteUtils.cStringLength ( translator );

        // The sum of the three text lengths plus a fixed allowance for the heading records and the
        // separators. The array starts zeroed, so putString's unwritten terminators and the final
        // zero flag byte come from clearBytes.
        len = titleLen + authorLen + translatorLen + 24 + 11 + 1 + 13 + 1 + 10 + 1;

        byte[] d = new byte[len];
        ByteUtils.clearBytes(d, d.length);

        // Flag 92 has bits 0x10, 0x08, 0x04 and 0x40, and flag 81 has 0x10, 0x01 and 0x40. Both
        // therefore use the 0x10 paints and are centered.
        len = putString(d, putString(d, 0, "nfjm njxyu 'c\0".getBytes(), 92), title, 81);
        // Writes an inline record with empty text: 71 has low bits 7 and bit 0x40, and -81 reads
        // as attribute 175. Traced through parseToken this is a centered rule 30 percent wide,
        // since (175-160)*2 = 30. Its zero terminator comes from the cleared array.
        d[len] = 71;
        d[len + 1] = -81;
        len += 3;

        len = putString(d, putString(d, len, "nfjm 'a xyu\0".getBytes(), 92), author, 81);
        d[len] = 71;
        d[len + 1] = -81;
        len += 3;

        putString(d, putString(d, len, "{ffwoe yur\0".getBytes(), 92), translator, 81);

        return d;
    }

    /**
     * Always returns 0, and callers stop only on a nonzero result. Old row objects are carried
     * over and each new slot gets a fresh TextLine.
     */
    private int growLines(int lineIndex) {
        int i;
        TextLine[] lns = new TextLine[capacity + 128];
        if (lines != null) {
            for (i = 0; i < capacity ; ++i)
                lns[i] = lines[i];
        } else
            i = 0;
        lines = lns;
        capacity += 128;
        for (; i < capacity; i++) {
            lines[i] = new TextLine();
        }
        return 0;
    }

    /**
     * Returns the first row whose bottom (top plus plain height) is at or below y. Example: tops 0
     * and 10 with height 10 give row 1 for y=15. A y below every row gives 0, not the last row.
     */
    private int findLineAt(int y) {
        int i;

        if (lines == null)
            return 0;

        for (i = 0; ((lines[i].flags != 0) && (y > (lines[i].top + lines[i].height))) ; i++)
            ;
        if (lines[i].flags != 0)
            return i;
        return 0;
    }

    /**
     * Rows flagged 0x80 get extra space after them: a third of the height with 0x04, otherwise two
     * thirds. Example: height 12 gives 20, or 16 with 0x04.
     */
    public final int lineHeight(int i) {
        int pixelHeight = lines[i].height;
        int lineType = lines[i].flags;

        if ((lineType & 0x80) != 0)
            pixelHeight += ((lineType & 0x04) == 0x04 ? 1 : 2) * pixelHeight / 3;

        return pixelHeight;
    }

    /**
     * The box around each drawn link row reaches 2 pixels above it, 3 below it, 10 to its left and
     * 20 to its right. Example: a row at y=100, x=50, height 20 and width 80 matches y from 98 to
     * 123 and x from 40 to 150. The result is the first matching row's link id, or 0.
     */
    public int hitTestLink(int x, int y) {
        int count, hitTop, hitBottom, hitLeft, hitRight;

        if ((text == null) || (lines == null) || (hits == null) || (hits[0].run == null))
            return 0;

        for (count = 0; hits[count].run != null; count++) {
            hitTop = hits[count].y;
            hitBottom = hits[count].run.height + hitTop + 4 - 1;
            hitLeft = hits[count].run.x;
            hitRight = hits[count].run.width + hitLeft + 20;

            if ((y >= hitTop - 2) && (y <= hitBottom) && (x >= hitLeft - 10) && (x <= hitRight))
                return hits[count].run.linkId;
        }

        return 0;
    }

    public int layout(int x, int y, int w) {
        left = x;
        top = y;
        width = w;
        parseText(text);
        return computeHeight();
    }

    /**
     * Returns 2 for a null text or a width of 0 or less, and -4 when the first record is empty, or
     * has no text and is not inline. Both checks come before any row is touched. It also passes on
     * a negative result from parseToken. Otherwise it returns computeHeight.
     */
    public int parseText(byte[] src) {
        int flags, lh, pos, lastPos, indent, linkCount;
        int rtlStart, rtlLength, wordStart, wordEnd;
        int head, attr, srcOffset, level, result, start, length, line;
        int free, fitLength, lineWidth, count, prevIndent, align, grown;
        byte[] t_src;

        text = src;
        if (rightToLeft)
            flags = 17;
        else
            flags = 1;

        breakCount = 0;
        if (text == null)
            return(2);

        if (width <= 0)
            return(2);

        if ((text[0] == 0) || ((text[2] == 0) && ((text[0] & 0x07) != 0x07)))
            return(-4);

        applyStyle(style, flags);
        // Row height is fontSpacing plus layoutVersion plus 1, recomputed after each change of
        // paint.
        lh = painter.fontSpacing + (painter.layoutVersion + 1);
        lineIndex = 0;
        pos = 0;
        lastPos = 0;
        indent = 0;
        linkCount = 0;
        rtlStart = 0;
        rtlLength = 0;
        wordEnd = 0;
        wordStart = 0;

        while(true)
        {
            head = pos;
            if (text[head] == 0) break;
            srcOffset = pos + 2;
            attr = pos + 1;
            // The top two bits of the attribute byte are an indent level; the low six bits are an
            // indent in pixels.
            level = (text[attr] & 0xc0) >> 6;

            // A leveled record whose text starts with a space continues the previous one. Its
            // indent changes only by the difference between the two attributes' low six bits, and
            // clearing level stops a new first word from being hung.
            if (level != 0 && text[srcOffset] == ' ' && lineIndex != 0) {
                // continued indented paragraph: adjust the running indent by the difference
                if ((text[lastPos + 1] & ~0xc0) != (text[attr] & ~0xc0))
                    indent += (text[attr] & ~0xc0) - (text[lastPos + 1] & ~0xc0);
                if (showRuby)
                {
                    if ((text[head] & 0x1f) != (flags & 0x1f)) {
                        applyStyle(style, text[head] & 0xff);
                        lh = painter.fontSpacing + (painter.layoutVersion + 1);
                    }
                    flags = text[head] & 0xff;
                    indent = level * (painter.maxCharWidth * 2) + (text[attr] & ~0xc0);
                }
                level = 0;
            } else {
                indent = text[attr] & 0xff;
            }

            if (useLinks)
                linkId = 0;

            // Inline records (low three bits 7) go to parseToken. A result of -6 means link text
            // to wrap here. Other negative results are errors. Any other result lies inside the
            // record, so the loop skips to its terminator and moves to the next record.
            if ((text[head] & 0x07) == 0x07) {

                if ((result = parseToken(head, srcOffset, lh)) != -6) {
                    if (result < 0)
                        return(result);

                    for (; text[result] != 0; result++)
                        ;
                    result++;
                    lastPos = pos;
                    pos = result;
                    continue;
                }
                // link run: skip the one- or two-byte link id
                start = srcOffset + 1;
                // Skips the one or two link-id bytes in the same way parseToken reads them: a
                // second byte is present when its high bit is set.
                if ((text[start] & 0x80) != 0)
                    start++;
                // Link rows keep the record's upper flag bits, drop the inline bits, and add 0x02.
                int linkFlags = text[head] & 0xff & ~0x07 | 0x02;
                if (flags != linkFlags) {
                    applyStyle(style, linkFlags);
                    flags = linkFlags;
                }
                lh = painter.layoutVersion + 1 + painter.fontSpacing;
                indent = 0;
                level = 0;
            } else {
                start = srcOffset;
                result = 0;
            }

            if (result != -6) {
                // A paint change is needed only when the low five bits differ. Link records skip
                // this because they were already styled above.
                if ((text[head] & 0x1f) != (flags & 0x1f)) {
                    applyStyle(style, text[head] & 0xff);
                    lh = painter.fontSpacing + (painter.layoutVersion + 1);
                }
                flags = text[head] & 0xff;
            }
            if (level != 0) {
                indent &= ~0xc0;
                // Level becomes pixels, at two maximum character widths per level, and indent
                // keeps only its low six bits.
                level *= painter.maxCharWidth * 2;
            }
            for (length = 0; text[start + length] != 0; length++)
                ;
            t_src = text;
            lastPos = pos;

            // Right-to-left runs are wrapped from a reversed copy, so line indexes that copy
            // starting at 0. Row offsets are mapped back to the original text below.
            if (rightToLeft && (flags & 0x10) == 0x10) {
                // reverse the text of right-to-left runs
                rtlStart = start;
                t_src = new byte[length + 1];
                t_src[length] = 0;
                for (int i = length - 1, s = start; text[s] != 0; s++, i--)
                    t_src[i] = text[s];
                rtlLength = length;
                line = 0;
            } else
                line = start;

            // Resetting an indent of width or more keeps free above zero.
            if (indent >= width)
                indent = 0;
            while(t_src[line]!=0) {

                // Leading spaces are dropped from the row and from the remaining length.
                for (; t_src[line] == ' '; line += 1)
                    length -= 1;

                if (t_src[line] == 0)
                    break;
                if (lineIndex >= capacity)
                    if ((grown = growLines(lineIndex)) != 0)
                        return(grown);
                free = width - indent;
                // The first row of a leveled paragraph hangs its first word and the spaces after
                // it in the level margin. Measuring starts after them with level pixels less room.
                // wordStart keeps the word's position plus one, so it is never 0 while set.
                if (level != 0) {
                    int wordPos = line;
                    fitLength = length;
                    for (; t_src[wordPos] != 0 && t_src[wordPos] != ' '; wordPos++)
                        fitLength -= 1;

                    for (; t_src[wordPos] == ' ' ; wordPos++)
                        fitLength -= 1;

                    if ((free -= level) < 0)
                        free = 0;
                    line++;
                    wordStart = line;
                    line = wordPos;
                    wordEnd = line;
                } else
                    fitLength = length;
                painter.fitBytes(t_src, line, fitLength, free);
                lineWidth = painter.lastWidth;
                count = painter.lastCount;
                prevIndent = indent;
                // fitBytes stopped inside a word, so the row backs up to the last space or hyphen.
                // A hyphen stays on the row; a space does not. The row is then measured again.
                // Example: "ab-cd" cut after four bytes becomes "ab-"; "ab cd" becomes "ab". With
                // no break point the cut stays, using length as a scratch slot.
                if ((t_src[line + count] != 0) && (t_src[line + count] != ' ')) {
                    // break at the last space or hyphen that fits
                    lines[lineIndex].length = count;
                    do
                        count -= 1;
                    while ((count > 0) && ((t_src[line + count] != ' ') && (t_src[line + count] != '-')));
                    if (count <= 0)
                        count = lines[lineIndex].length;
                    else {
                        if ((t_src[line + count] != 0) && ((t_src[line + count] != ' ')))
                            count += 1;
                        painter.fitBytes(t_src, line, count, lineWidth);
                        lineWidth = painter.lastWidth;
                        count = painter.lastCount;
                    }
                }
                if (rightToLeft && ((flags & 0x10)==0x10)) {
                    lines[lineIndex].offset = rtlLength - count + rtlStart - line;
                    if (wordStart != 0) {
                        line = wordStart - 1;
                        wordStart = 0;
                    }
                } else {
                    // For a hung row the offset points at the hung word; draw skips that word when
                    // spacing is nonzero.
                    if (wordStart != 0) {
                        line = wordStart - 1;
                        wordStart = 0;
                    }
                    lines[lineIndex].offset = line;
                }
                lines[lineIndex].sourceStart = start;
                lines[lineIndex].length = count;
                lines[lineIndex].width = lineWidth;
                lines[lineIndex].height = lh;
                lines[lineIndex].spacing = level;

                if (useLinks) {
                    lines[lineIndex].linkId = linkId;
                    if (linkId != 0)
                        linkCount += 1;
                }
                indent = prevIndent + level;
                // Bit 0x20 aligns right, bit 0x40 centers, and anything else aligns left after the
                // indent, which now includes the hung margin.
                align = flags & 0x60;
                if (align == 0x20)
                    lines[lineIndex].x = left + (width - indent) - lineWidth;
                else if (align == 0x40)
                    lines[lineIndex].x = left + prevIndent + (width - indent - lineWidth) / 2;
                else
                    lines[lineIndex].x = left + indent;

                if (level != 0) {
                    if (wordEnd != 0) {
                        // Adds the hung word to count so line moves past it. The stored row length
                        // stays without it.
                        count += wordEnd - line;
                        wordEnd = 0;
                    }
                    level = 0;
                }

                // Only the row that ends the record keeps 0x80 and counts a break, so a paragraph
                // gap follows just its last row.
                if (count == length) {
                    if (useLinks && (text[srcOffset] != 0)) {
                        lines[lineIndex].flags = text[head] & 0xff;
                    } else
                        lines[lineIndex].flags = flags;

                    if ((flags & 0x80) != 0)
                        breakCount += 1;

                } else {
                    if (useLinks && (text[srcOffset] != 0)) {
                        lines[lineIndex].flags = text[head] & 0x7f;
                    } else
                        lines[lineIndex].flags = flags & ~0x80;
                }
                line += count;
                length -= count;
                lineIndex += 1;
            }

            for (; text[start] != 0; start += 1)
                ;

            pos = start + 1;
        }

        // Makes room for the zero-flag terminator row.
        if (lineIndex >= capacity)
            if ((grown = growLines(lineIndex)) != 0)
                return(grown);

        // Terminate line --> 0, for easier drawing (draw loop ends if 0)
        lines[lineIndex].flags = 0;

        breakCount += lineIndex;

        // The last row gets no paragraph gap, and its break is not counted.
        if ((lineIndex > 0) && ((lines[lineIndex - 1].flags & 0x80) != 0)) {
            breakCount -= 1;
            lines[lineIndex - 1].flags &= ~0x80;
        }

        if (useLinks) {
            if (hits != null)
                hits = null;

            if (linkCount != 0) {

                // One slot per link row plus the null-run slot at the end.
                hits = new LinkHit[linkCount + 1];

                if (hits != null) {
                    for (int i = 0; i <= linkCount; i++) {
                        hits[i] = new LinkHit();
                    }
                    hits[0].run = null;
                }
            }
        }

        return computeHeight();
    }

	/**
	 * Draws a blue rounded box with a yellow box 1 pixel inside it around a link. The box grows
	 * while the following row has the same link id, takes the widest row's x and width, and stops
	 * at a row flagged 0x80.
	 */
	void drawHighlight(Canvas context, int run, int hitY) {
        Paint p = new Paint();
		int pixelHeight, pixelWidth, pixelX, scan;

		pixelHeight = lines[run].height;
		pixelWidth = lines[run].width;
		pixelX = lines[run].x;
		scan = run;
		while (lines[run].linkId == lines[scan + 1].linkId) {

			if (pixelWidth < lines[scan].width) {
				pixelWidth = lines[scan].width;
				pixelX = lines[scan].x;
			}
			if ((lines[scan].flags & 0x80) != 0)
				break;
			pixelHeight += lines[scan++].height;
		}

        p.setColor(0xff0000ff);
        RectF r = new RectF(pixelX - 10, hitY - 2, pixelX + pixelWidth + 10, hitY + pixelHeight + 2);
        context.drawRoundRect(r,6,6,p);
        r.left=r.left+1;
        r.top=r.top+1;
        r.right=r.right-1;
        r.bottom=r.bottom-1;

        p.setColor(0xffffff00);
        context.drawRoundRect(r,6,6,p);
	}

/**
 * Returns the top of the row whose span (top to top plus lineHeight, both ends included) holds
 * yPos. Because computeHeight gives no negative tops, any other positive yPos returns the last
 * row's top. A yPos of 0 or less, or no table, returns 0.
 */
public int lineStartOf(int yPos)
{
    int start, view, line;
	start = 0;
	if (( yPos > 0) && (lines != null) )
	{
        view = -1;
		for (line = 0; lines[line].flags != 0; line++)
		{
	        if ( (yPos >= lines[line].top) && (yPos <= (lines[line].top + lineHeight(line))) )
	            return lines[line].top;

			if  (lines[line].top >= 0)
	            view = line;
		}
		if (view >= 0)
			start = lines[view].top;
	}
    return (start);
}


    /**
     * Handles an inline record. A record with a link gives -6 for a nonzero link id, or the offset
     * of the terminator when the id is 0; any other record becomes one rule line. Its attribute
     * byte is the width: up to 160 it is used as pixels, and above 160 each step adds 2 percent of
     * the area. Example: 185 gives 50 percent. A record whose attribute byte is 0 is skipped: the
     * result is the offset of its text.
     */
    int parseToken(int pos, int srcOffset, int sp) {
        int width;

        if (text[pos + 1] == 0)
            return srcOffset;

        if (lineIndex >= capacity) {
            int grown;
            if ((grown = growLines( lineIndex)) != 0)
                return grown;
        }

            // Builds the id from 7 bits of the first byte and 7 more from a second byte whose high
            // bit is set. Example: bytes 0x05 and 0x82 give 5 | 2<<7 = 261. With links off, link
            // records become rule rows.
            if (useLinks && (text[pos + 2] != 0)) {
                linkId = text[srcOffset] & 0x7f;
                srcOffset += 1;

                if ((text[srcOffset] & 0x80) != 0) {
                    linkId |= (text[srcOffset] & 0x7f) << 7;
                    srcOffset++;
                }

                if (linkId == 0) {
                    while ((text[srcOffset]) != 0)
                        srcOffset++;
                    return srcOffset;
                }

                // a link run that the caller lays out as text
                return -6;
            }

            // up to 160 an absolute width, above it a relative one
            if ((text[pos + 1] & 0xff) <= 160) {
                width = text[pos + 1] & 0xff;
            } else
                width = ((text[pos + 1] & 0xff) - 160) * 2 * this.width / 100;

            if (width>this.width)
                width=this.width;

                lines[lineIndex].offset =  srcOffset;
                lines[lineIndex].length =  0;
                lines[lineIndex].width = width;
                lines[lineIndex].height =  sp;
                lines[lineIndex].spacing =  0;
                lines[lineIndex].flags =  text[pos] & 0xff;
                if (useLinks)
                    lines[lineIndex].linkId =  0;

                // Uses the same alignment bits as text rows.
                if ((text[pos] & 0x60) == 0x20)
                    lines[lineIndex].x =  left + this.width - width;
                else if ((text[pos] & 0x60) != 0x40)
                    lines[lineIndex].x =  left;
                else
                    lines[lineIndex].x =  left + (this.width - width) / 2;
            while (text[srcOffset] != 0)
                srcOffset++;
            lineIndex++;
            if ((text[pos] & 0x80) != 0)
                breakCount++;

        return srcOffset;
    }

	/**
	 * Draws rows from the one at y until bottomY or the terminator row. Each row is placed at its
	 * top minus y, so the first row can start above 0. Returns -1 if nothing has been laid out,
	 * otherwise 0.
	 */
	public int draw(Canvas context, int y, int bottomY) {
		int pixelRowY, row, scope, lastStart, hitCount, textOffset;
        boolean inline, linkRow;
        Paint p = new Paint();

		if ((text == null) || (lines == null))
			return -1;

		row = findLineAt(y);
		pixelRowY = lines[row].top - y;

		// The first row sets the starting style unless it is inline, in which case the base style
		// is used.
		scope =  (rightToLeft ? 17 : 1);

		if  ((lines[row].flags & 0x07) != 0x07)
			scope = lines[row].flags;

		applyStyle(style, scope | 0x100);

		if (useLinks && (hits != null))
			hits[0].run = null;

		drawnCount = 0;
		lastStart = 0;
		hitCount = 0;

		for (; (lines[row].flags != 0) && ( pixelRowY < bottomY); row++) {
			inline = (lines[row].flags & 0x07) == 0x07;

			if (inline) {
				if (useLinks && (lines[row].linkId != 0)) {
					// skipped link lines do not advance pixelRowY
					if (hits == null || (lines[row].linkId == 16383 && !showLinks))
						continue;

					// The highlight is drawn once per link record, however many rows it wraps to.
					if (lastStart != lines[row].sourceStart) {
						lastStart = lines[row].sourceStart;
						drawHighlight(context, row, pixelRowY);
					}
					hits[hitCount].run = lines[row];
					hits[hitCount].y = pixelRowY;
					hitCount++;
					hits[hitCount].run = null;

					if (-1 != lines[row].linkId)
						applyStyle(style, lines[row].flags & 0x10 | 0x302);

					linkRow = true;
					// Makes the next text row restyle, unless the low five bits of its flags are
					// all set.
					scope = 65535;
				} else {
                    p.setColor(0xff000080);
                    int lineX = lines[row].x;
                    // A rule row is a line across the middle of its height.
                    float lineY = lines[row].height / 2 + pixelRowY;
                    context.drawLine(lineX, lineY, lineX + lines[row].width - 1, lineY, p);
					linkRow = false;
				}
			} else {
				if ((lines[row].flags & 0x1f) != (scope & 0x1f))
					applyStyle(style, lines[row].flags | 0x100);
				scope = lines[row].flags;
				linkRow = false;
			}

            if (!inline || linkRow) {
                textOffset = lines[row].offset;

                // spacing marks a hung first word. For right-to-left rows, the word after the
                // row's bytes is measured and drawn at the right end of the margin. Otherwise the
                // offset is moved past the word and its spaces before drawing.
                if (lines[row].spacing != 0) {
                    if (rightToLeft && ((lines[row].flags & 0x10) != 0)) {
                        int start, count, span;
                        for (start = lines[row].length + textOffset; text[start] != 0 && text[start] != ' '; start++)
                            ;
                        for (; text[start] == ' '; start++)
                            ;
                        for (count = 0; text[start + count] != 0; count++)
                            ;

                        painter.fitBytes(text, start, count, lines[row].spacing);
                        span = painter.lastWidth;
                        count = painter.lastCount;

                        painter.drawBytes(lines[row].x + lines[row].width + lines[row].spacing - span, pixelRowY, text, start, count, context, span);
                    } else {
                        for (; text[textOffset] != 0 && text[textOffset] != ' '; textOffset++)
                            ;
                        while (text[textOffset] == ' ')
                            textOffset++;
                    }
                }
                painter.drawBytes(lines[row].x, pixelRowY, text, textOffset, lines[row].length, context, lines[row].width);
            }

			pixelRowY += lineHeight(row);
		}

		painter = rightToLeft ? style.current : style.regularFont;

		return (0);
	}

	/**
	 * Returns the text offset of the line at y (the last line for a y below them all), or 0.
	 */
	public int positionAt(int y) {
		int line = 0;
		if (lines == null)
			return 0;
		while (lines[line + 1].flags != 0 && y >= lines[line].top + lineHeight(line))
			line++;
		return lines[line].offset;
	}

	/**
	 * Returns the top of the first row whose offset range, both ends included, holds offset.
	 * Right-to-left rows hold mapped offsets, so the offset is in original text positions. An
	 * offset of 0 or less, no table, or no match gives 0.
	 */
	public int lineForOffset(int offset) {
		int line;

		if ((lines == null) || (offset <= 0))
			return 0;

		for (line = 0; lines[line].flags != 0; line++) {
			if ((offset >= lines[line].offset) && (offset <= (lines[line].offset + lines[line].length)))
				return lines[line].top;
		}

		return 0;
	}

}
