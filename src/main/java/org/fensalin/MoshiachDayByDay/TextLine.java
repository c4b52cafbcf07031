package org.fensalin.MoshiachDayByDay;

/**
 * One display line laid out by TextLayout: its place and size, its flags (0 ends the table), its link
 * id, and the range of text it shows.
 */
class TextLine {
	int x;
	int top;
	int width;
	int height;
	/**
	 * Title lines have 0x09 in the low four bits.
	 */
	int flags;
	int linkId;
	int offset;
	int length;
	int sourceStart;
	int spacing;
}
