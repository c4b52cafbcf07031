/*
 * Parses the book header asset into a book id and a flags word, then sets the static hasPages,
 * isCompact, hasIndex and isReversed switches that the view classes read. load must run before
 * those statics are read.
 */
package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;

public class BookHeader {
	public int bookId;
	public static int flags;
	public static boolean hasPages;
	public static boolean isCompact;
	public static boolean hasIndex;
	public static boolean isReversed;
	
	private byte[] headerBytes;
	
	// Reads a little-endian 32-bit int
	public static int readLittleEndianInt(byte[] data, int offset) {
		// Bytes are masked to 0..255 and weighted 1, 256, 65536 and 2^24, so 01 02 00 00 gives
		// 513. A top byte of 0x80 or more overflows to a negative int.
		return (data[offset++] & 0xff)
		  + 256 * (data[offset++] & 0xff)
		  + 65536 * (data[offset++] & 0xff)
		 + 0x1000000 * (data[offset++] & 0xff);
	}
	
	public int load(AssetManager assets) {
		headerBytes = ByteUtils.readAsset(assets, "0");
		// Check that header is valid
		if (headerBytes == null || headerBytes.length < 8)
			return -1;

		// load open flags
		bookId = readLittleEndianInt(headerBytes, 0);
		flags = readLittleEndianInt(headerBytes, 4);
		
		// verify identifier
		if (bookId < 0) {
			return -2;
		}
		
		// Top byte of the flags selects the book kind
		int kind = flags & 0xff000000;
		hasPages = isCompact = hasIndex = isReversed = false;
		if ((flags & 0x20000) == 0x20000) hasIndex = true;
		if ((flags & 8) == 8) isReversed = true;
		switch (kind) {
		case 0x1000000:
		case 0x2000000:
		case 0x3000000:
		case 0x4000000:
		case 0x5000000:
		case 0x6000000:
		case 0x8000000:
		case 0x9000000:
		case 0xa000000:
		case 0xb000000:
		case 0xc000000:
		case 0xd000000:
			hasPages = true;
			break;
		case 0xe000000:
			isCompact = true;
			hasIndex = false;
			isReversed = false;
			// falls through
		default:
			// Reached by unlisted kinds and, through fall-through, by kind 0xe000000. The two
			// bookId cases rewrite only the top byte of flags and clear index and reversal, while
			// any other id leaves them as read.
			hasPages = false;
			if (bookId > 9300 && bookId < 9400) {
				flags = (flags & 0xffffff) + 0xe000000;
				isCompact = true;
			} else if (bookId == 10716) {
				flags = (flags & 0xffffff) + 0xf000000;
			} else {
				break;
			}
			hasIndex = false;
			isReversed = false;
			break;
		}

		return 0;
	}

}
