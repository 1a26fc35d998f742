#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: texts, placeholder art (plain colours),
silent tunes and the 18 stages. Run from the project's root: python3 tools/make_resources.py"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import texts

OUT = os.path.join("src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- images: each frame or tile is one plain colour ----

def pixels(w, h, cell_w, cell_h):
    """Palette index per pixel: the cells numbered row by row."""
    per_row = w // cell_w
    return bytes((y // cell_h) * per_row + x // cell_w for y in range(h) for x in range(w))


def rgb(colours):
    return b"".join(struct.pack(">I", c)[1:] for c in colours)


def png(w, h, colours, cell_w=None, cell_h=None):
    px = pixels(w, h, cell_w or w, cell_h or h)
    rows = b"".join(b"\0" + px[y * w:(y + 1) * w] for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb(colours)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def glyphs(w, h, cell_w, cell_h):
    """Font cells: a plain block with a clear last column and row (palette index 1)."""
    return bytes(1 if x % cell_w == cell_w - 1 or y % cell_h == cell_h - 1 else 0
                 for y in range(h) for x in range(w))


def packed(images):
    """The packed format GameCanvas.readImageChunk reads: int N, N end offsets, then the chunks.
    Each image chunk (width, height, paletteSize, an index a pixel) is followed by its palette
    chunk of RGB triples. paletteSize 0xff: all opaque; 1: index 1 is clear."""
    chunks = []
    for w, h, cell_w, cell_h, colours in images:
        if colours is None:
            chunks.append(struct.pack(">hhB", w, h, 1) + glyphs(w, h, cell_w, cell_h))
            colours = [WHITE, 0]
        else:
            chunks.append(struct.pack(">hhB", w, h, 0xFF) + pixels(w, h, cell_w, cell_h))
        chunks.append(rgb(colours))
    offsets, end = [], (len(chunks) + 1) * 4
    for c in chunks:
        end += len(c)
        offsets.append(end)
    return struct.pack(">i", len(chunks)) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(chunks)


WHITE = 0xFFFFFF


def images():
    # fonts: HUD digits 10 cells of 8x10; main font 126 cells of 6x8, 16 a row
    write("0", packed([(80, 10, 8, 10, None), (96, 64, 6, 8, None)]))
    # enemy 4 frames; objects: exit, deadly object, platform, teleport point, shot; 4 camera arrows
    write("1", packed([(64, 16, 64, 16, [0xD02020]),
                       (80, 16, 16, 16, [0x20D020, 0xD020D0, 0x8B5A2B, 0x20D0D0, WHITE]),
                       (48, 12, 48, 12, [0xFFFF00])]))
    # player: 18 frames of 16x20; death, teleport and hit frames
    write("4", packed([(96, 60, 96, 60, [0xFFD040]), (96, 40, 96, 40, [0xFFA020])]))
    # tilesetA grid: solid, platform, ladder, pit, slow, teleport, hint, trap hole
    write("10", png(128, 16, [0x806040, 0xA07030, 0xE0C040, 0x203060, 0x40A040, 0x40E0E0,
                              0xA060C0, 0x302010], 16, 16))
    # tilesetB strip: 1 ladder, 2 shots, 3-5 effects, 6 ladder charge, 7 switch, 11 lives, 12 crystal
    write("20", png(192, 16, [0xE0C040, WHITE, 0xFF4040, 0x40FF40, 0x4040FF, 0xFFA000,
                              0xC0C0C0, 0, 0, 0, 0xFF6080, 0x60FFFF], 16, 16))
    write("50", png(128, 16, [0x202020]))
    write("60", png(128, 32, [0x3A55C3]))
    write("22", png(96, 96, [0xC0C0C0]))
    write("31", png(96, 96, [0x404040]))
    write("26", png(100, 48, [0x3A55C3]))
    write("27", png(100, 48, [0x55C33A]))


def tunes():
    # silent: a tempo and, two seconds later, the end of the track
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x40\xff\x2f\x00"
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
    for n in (0, 1, 2, 4, 5):
        write("%d.mid" % n, midi)


# ---- stages ----

# map char: (tilesetA tile, flags)
TILES = {".": (0, 0), "#": (1, 0xC00), "=": (2, 0x800), "H": (3, 2052), "~": (4, 0x1000),
         "s": (5, 1027), "o": (8, 0x100)}
TILES.update({str(n): (6, 6 + n) for n in range(6)})
TILES.update({chr(ord("a") + n): (7, 0x2000 | n) for n in range(11)})
# trigger chars and their types: crystal, shots, ladder charge, effects 1-3, show exit, crystals, actors
TRIGGERS = "*!Lxyz" + "ECV"

STAGE1 = [
    "################################",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#.....*.E.k...*.~~..j.*....X...#",
    "##_#H###########..##############",
    "#...H..........................#",
    "#...H..........................#",
    "#...H..........................#",
    "#...H....Mf.C.*.zyx.......Vi..D#",
    "######o#####################H###",
    "#...........................H..#",
    "#...........................H..#",
    "#.....................c..h1bH..#",
    "#Pa*...!e..g~~..N.Ld###.########",
    "####sss#####0.##################",
    "################################",
]


def stage(rows, facing, exit_shown=1, mode=0):
    """rows: the map, one string a row. Objects: P player, X exit, D deadly object, M/N enemy facing
    left/right, _ platform; triggers as in TRIGGERS. Returns the bytes Level.load, Player2.load and
    LevelList.load read."""
    cols, height = len(rows[0]), len(rows)
    assert cols * height <= 588 and all(len(r) == cols for r in rows)
    found = {}
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            found.setdefault(ch, []).append((x, y))
    triggers = [(TRIGGERS.index(ch), x, y) for ch in TRIGGERS for (x, y) in found.get(ch, [])]
    ids = {(x, y): i for i, (t, x, y) in enumerate(triggers)}
    tiles, flags = bytearray(), b""
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            tile, flag = TILES.get(ch, (0, 0))
            if (x, y) in ids:
                flag = 0x4000 | (64 + ids[(x, y)])
            tiles.append(tile)
            flags += struct.pack(">h", flag)
    data = bytes([cols, height]) + bytes(tiles) + flags
    px, py = found["P"][0]
    data += bytes([px, py, facing])
    data += bytes([mode, len(triggers)]) + b"".join(bytes(t) for t in triggers)
    ex, ey = found["X"][0]
    data += bytes([ex, ey, exit_shown])
    dx, dy = found.get("D", [(0, 255)])[0]
    data += bytes([dx, dy])
    platforms = found.get("_", [])
    data += bytes([len(platforms)]) + b"".join(bytes(p) for p in platforms)
    actors = [(x, y, 1) for x, y in found.get("M", [])] + [(x, y, 2) for x, y in found.get("N", [])]
    data += bytes([len(actors)]) + b"".join(bytes(a) for a in actors)
    return data


def plain(n):
    """A small room: walk right past a crystal to the exit."""
    width = 10 + n % 6
    inner = "P.*" + "." * (width - 6) + "X"
    return stage(["#" * width, "#" + "." * (width - 2) + "#", "#" + "." * (width - 2) + "#",
                  "#" + inner + "#", "#" * width], 2)


def stages():
    all_stages = [stage(STAGE1, 2, 0)] + [plain(n) for n in range(1, 18)]
    for f in range(5):
        group = all_stages[f * 4:f * 4 + 4]
        header = 1 + 2 * len(group)
        out, offsets, pos = b"", [], header
        for i, s in enumerate(group):
            # the short says how many bytes to skip once it is read
            offsets.append(pos - (1 + 2 * i + 2))
            out += s
            pos += len(s)
        write("m%d" % f, bytes([len(group)]) + b"".join(struct.pack(">h", o) for o in offsets) + out)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    texts.write_texts(OUT)
    images()
    tunes()
    stages()
