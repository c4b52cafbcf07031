package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;

/**
 * Loads and decompresses a single page from the bundled book asset files.
 * <p>
 * Each chunk uses a small LZ77-style compression; every code byte means:
 * <ul>
 *   <li>1..8: that many literal bytes follow;</li>
 *   <li>0 or 9..127: the code itself is a literal byte;</li>
 *   <li>128..191: together with the next byte it forms a 14-bit value whose upper
 *       11 bits are the distance back into the output and whose low 3 bits are
 *       the copy length minus 3;</li>
 *   <li>192..255: a space followed by the code XOR 0x80.</li>
 * </ul>
 */
public class PageLoader {
    /** Result of the last decompression step (0 on success). */
    private static int lastStatus;

    private int dataOffset;
    private int chunkLength;
    private int outLength;

    /** Decompressed output of the last chunk. */
    private byte[] buffer;

    public PageLoader() {
        lastStatus = 0;
        buffer = null;
    }

    /** Decompresses a compressed chunk into {@link #buffer}. */
    private int decompress(byte[] data) {
        if (outLength == 0 || data == null) return 4;
        // Two spare bytes leave room for the terminating zero written after the last byte.
        buffer = new byte[outLength + 2];
        if (buffer == null) return 2;

        final int end = dataOffset + chunkLength;
        int out = 0;
        int i = dataOffset;
        while (out < outLength && i < end) {
            final int j = data[i++] & 0xff;
            if (j > 0 && j < 9) {
                // literal run of j bytes
                for (int k = j; out < outLength && k != 0; k--) buffer[out++] = data[i++];
            } else if (j < 128) {
                buffer[out++] = (byte) j;
            } else if (j < 192) {
                final int c1 = data[i++] & 0xff;
                // Bits 13..3 of the two bytes give the distance back and bits 2..0 the length;
                // e.g. j=0x81, c1=0x2A gives (0x012A)>>3 = 37 back and 2+3 = 5 bytes.
                final int offset = ((j * 256 + c1) & 0x3fff) >> 3;
                int length = (c1 & 0x07) + 3;
                for (; out < outLength && length != 0; length--) {
                    // Copying one byte at a time lets the source overlap the bytes being written,
                    // so a distance of 1 repeats the last byte.
                    buffer[out] = buffer[out - offset];
                    out++;
                }
            } else {
                buffer[out++] = ' ';
                // The second byte is dropped when the space fills the output, so the output never
                // overruns outLength.
                if (out < outLength) buffer[out++] = (byte) (j ^ 0x80);
            }
        }
        // Input that runs out before outLength bytes are produced is reported as status 5 and
        // leaves a partial buffer.
        if (out != outLength) return 5;
        buffer[out] = 0;
        return 0;
    }

    /**
     * Walks the compressed chunks of {@code data} starting at {@code start}, skips
     * {@code skip} chunks (unless flag 0x10000 is set) and decompresses the chunk
     * reached into {@link #buffer}.
     */
    private void locateChunk(byte[] data, int start, int dataLen, int skip) {
        int i = start;
        int len = dataLen;
        if (skip < 0 || len <= 4) lastStatus = 3;
        while (len > 4) {
            // Each chunk starts with a 4-byte header: big-endian compressed length, then
            // big-endian decompressed length.
            chunkLength = (data[i] & 0xff) * 256 + (data[i + 1] & 0xff);
            if (chunkLength == 0) {
                lastStatus = 3;
                return;
            }
            // With flag 0x10000 set the skip count is ignored and the first chunk is always taken;
            // skip is decremented only when the flag is clear.
            if ((BookHeader.flags & 0x10000) != 0x10000 && skip-- > 0) {
                // Skipping adds the 4 header bytes to the compressed length to reach the next
                // chunk header.
                len -= chunkLength + 4;
                i += chunkLength + 4;
                continue;
            }
            dataOffset = i + 4;
            outLength = (data[i + 2] & 0xff) * 256 + (data[i + 3] & 0xff);
            lastStatus = decompress(data);
            return;
        }
        // Reached when the remaining data is too short to hold another chunk header.
        lastStatus = 3;
    }

    /** Loads asset file {@code section + 1}, decompresses its first chunk and extracts entry {@code index}. */
    private byte[] loadSection(AssetManager mgr, int section, int index) {
        byte[] data = ByteUtils.readAsset(mgr, String.valueOf(section + 1));
        if (data == null) return null;
        locateChunk(data, 4, BookHeader.readLittleEndianInt(data, 0), 0);
        if (lastStatus != 0) return null;

        final byte[] buf = buffer;
        int i = 0;
        // Each entry is a length byte followed by that many bytes, so entry k lies after k such
        // records.
        for (int k = index; k > 0; k--) i += (buf[i] & 0xff) + 1; // skip preceding entries
        final int l = buf[i] & 0xff;
        byte[] temp = new byte[l + 1];
        i++;
        ByteUtils.copyRange(temp, buf, i, l); // copy the entry
        temp[l] = 0;
        return temp;
    }

    /** Loads one page by combining entries from three groups of sections. */
    private byte[] loadMergedPage(AssetManager mgr, int page) {
        final int ppage = page - 1;
        // Only pages 1 to 1017 exist in this layout.
        if (ppage < 0 || ppage >= 1017) {
            lastStatus = 3;
            return null;
        }
        // sections 17 and up, 20 entries each
        byte[] b2 = loadSection(mgr, 17 + ppage / 20, ppage % 20);
        if (b2 == null) return null;

        // sections 0 and up, repeating every 339 pages
        final int section = ppage % 339;
        byte[] b1 = loadSection(mgr, 0 + section / 20, section % 20);
        if (b1 == null) return null;

        // sections 68 and up, same position as above
        byte[] b3 = loadSection(mgr, 68 + section / 20, section % 20);
        if (b3 == null) return null;

        final byte[] b = TextLayout.buildDocument(b1, b2, b3);
        // A null document is reported as status 2.
        if (b == null) lastStatus = 2;
        return b;
    }

    /**
     * Loads the text of page {@code page} (page index 1 = first text page) from the book
     * asset file into {@link #buffer}.
     *
     * @return the decompressed text, or null on error (see {@link #lastStatus})
     */
    public byte[] loadPage(AssetManager mgr, int page) {
        if ((BookHeader.flags & 0xFF000000) == 0x09000000) return loadMergedPage(mgr, page);

        int ppage = page - 1;
        if (ppage < 0) return null;
        int file;
        int idx;
        if (ppage == 65534) {
            file = 0;
            idx = 0;
        } else if ((BookHeader.flags & 0xFF000000) == 0x02000000) {
            if (ppage != -1) {
                file = ppage / 15 + 1;
                idx = ppage % 15;
            } else {
                file = 0;
                idx = 0;
            }
        } else if ((BookHeader.flags & 0xFF000000) == 0x03000000) {
            if (ppage != -1) {
                file = ppage / 5 + 1;
                idx = ppage % 5;
            } else {
                file = 0;
                idx = 0;
            }
        } else if ((BookHeader.flags & 0xFF000000) == 0x01000000) {
            idx = ppage & 0xFF;
            file = ppage >> 8 & 0xFF;
            if (file == 0) {
                // File 0 is read with its length at byte 8 rather than byte 0, via the 65534 check
                // below.
                ppage = 65534; // file 0 keeps its data at the alternate offset
            }
        } else if ((BookHeader.flags & 0xFF000000) == 0 || (BookHeader.flags & 0xFF000000 & 0x08FFFFFF) != 0) {
            if ((BookHeader.flags & 0xFF000000) != 0x00020000 && (BookHeader.flags & 0x00010000) != 0x00010000) {
                file = ppage / 30 + 1;
                idx = ppage % 30;
            } else {
                file = ppage + 1; // one page per asset file
                idx = 0;
            }
        } else if (ppage != -1) {
            final boolean end = (ppage & 0x1000) != 0;
            if ((BookHeader.flags & 0x00000001) == 0x00000001) {
                file = ppage >> 8 & 0xF;
                // In the 0x04 layout, pages with bit 0x1000 set come from files shifted past the
                // first range.
                if (end && (BookHeader.flags & 0xFF000000) == 0x04000000) file += 12;
                idx = ppage & 0xFF;
            } else {
                file = 1 + ((ppage >> 8 & 0xF) - 1) * 3;
                if (end && (BookHeader.flags & 0xFF000000) == 0x04000000) file += 36;
                idx = ppage & 0xFF;
                // Each group spans three asset files of 11 pages; e.g. group 2, index 25 gives
                // file 4 + 2 = 6, index 3.
                file += idx / 11;
                idx %= 11;
            }
        } else {
            file = 0;
            idx = 0;
        }

        final byte[] data = ByteUtils.readAsset(mgr, String.valueOf(file));
        if (data == null) return null;
        // The alternate offset applies to page 65535 and to file 0 in the 0x01 layout.
        int i = (ppage == 65534) ? 8 : 0;
        final int dataLen = BookHeader.readLittleEndianInt(data, i);
        i += 4;
        locateChunk(data, i, dataLen, idx);
        return (lastStatus == 0) ? buffer : null;
    }
}
