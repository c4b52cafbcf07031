#!/usr/bin/env python3
"""Writes the app's book into src/main/assets (or the folder given): kind 0x01, one page a Hebrew
date. Asset "0" is the header, then Adar of a regular year; "1".."13" are Nisan..Adar II, 30 pages
each. The book's text itself is not part of this source: each page says so."""
import struct, sys

MONTHS = ["Adar", "Nisan", "Iyyar", "Sivan", "Tammuz", "Av", "Elul", "Tishrei", "Cheshvan",
          "Kislev", "Teves", "Shevat", "Adar I", "Adar II"]
BOOK_ID = 13 << 8 | 30
FLAGS = 0x01000000 | 0x20 | 0x02


def page_id(month, day):
    return day if month == 0 else month << 8 | day


def next_day(month, day):
    if day < (29 if month in (0, 2, 4, 6, 10, 13) else 30):  # months that always have 29 days
        return month, day + 1
    return {0: 1, 11: 0, 13: 1}.get(month, month + 1), 1


def link(flag, target, text):
    code = bytes([0x80 | target & 0x7F]) + (bytes([0x80 | target >> 7]) if target >= 128 else b"")
    return bytes([flag, 1]) + code + text.encode() + b"\0"


def page(month, day):
    title = "%d %s" % (day, MONTHS[month])
    nm, nd = next_day(month, day)
    return (bytes([0xC9, 0]) + title.encode() + b"\0"
            + bytes([0x81, 0]) + ("The text for %s is not part of this source." % title).encode() + b"\0"
            + link(0x47, page_id(nm, nd), "Next day: %d %s" % (nd, MONTHS[nm]))
            + link(0x47, 16383, "Back") + b"\0")


def compress(plain):
    """Bytes 0 and 9..127 stand for themselves; others go in literal runs of up to 8."""
    out = bytearray()
    for b in plain:
        out += bytes([b]) if b == 0 or 9 <= b < 128 else bytes([1, b])
    return bytes(out)


def section(month, days):
    chunks = b""
    for day in range(1, days + 1):
        plain = page(month, day)
        packed = compress(plain)
        chunks += struct.pack(">HH", len(packed), len(plain)) + packed
    return struct.pack("<i", len(chunks)) + chunks


folder = sys.argv[1] if len(sys.argv) > 1 else "src/main/assets"
with open(folder + "/0", "wb") as f:
    f.write(struct.pack("<ii", BOOK_ID, FLAGS) + section(0, 29))
for month in range(1, 14):
    with open("%s/%d" % (folder, month), "wb") as f:
        f.write(section(month, 30))
