#!/usr/bin/env python3
"""Writes the game data and placeholder art to src/main/assets: data/{levels,data,strings}.bin,
images/<id>.png, fonts/<id>.png, sounds/<id>.bin, in the formats that their readers take: Variables.loadArrays,
ResourceManager.loadStrings/initSounds, LevelInitData.createObjects.
All numbers are big-endian (DataInputStream). Needs only the Python standard library."""
import math, os, struct, zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
P = 2880  # Defines.PRECISION: 1 px = 2880 logical units

# ---- Animatable sprite types: size (as the creators pass it), animation id, colour. Image id = type.
SPRITES = {
    9: (170, 72, 0, (220, 40, 40)),      # main menu: quit (group 9)
    10: (171, 80, 0, (40, 90, 220)),     # main menu: to level 6 (group 10)
    11: (193, 80, 0, (40, 180, 60)),     # main menu: play, next level (group 11)
    14: (100, 41, 0, (255, 140, 0)),     # level 3: drag onto 49
    15: (27, 30, 0, (150, 60, 200)),     # level 3: drag onto 35
    16: (50, 88, 0, (140, 90, 40)),      # level 3: drag onto 36 (pixel test)
    34: (180, 78, 20, (150, 200, 255)),  # level 3: flies right, gone at the edge (group 12, timer 0)
    49: (280, 200, 21, (255, 210, 160)), # level 3: first target (group 13)
    35: (280, 200, 33, (220, 190, 240)), # level 3: second target
    36: (280, 200, 25, (230, 200, 160)), # level 3: third target
    37: (288, 200, 22, (190, 240, 190)), # level 3: done; timer 3 shows 38
    38: (172, 300, 26, (0, 160, 0)),     # level 3: tap for the next level
    40: (288, 200, 22, (220, 220, 220)), # level 4: backdrop (group 18)
    39: (100, 92, 23, (60, 60, 60)),     # level 4: one a second at random; tap it away
    41: (177, 300, 24, (200, 0, 0)),     # level 4: lost (four left); back to the menu
    42: (176, 300, 26, (0, 170, 0)),     # level 4: won (time out); tap for the next level
    26: (206, 250, 0, (170, 210, 255)),  # level 5: swipe pad
    28: (50, 50, 0, (240, 220, 0)),      # level 5: taps, in the order 28 31 32 30 29,
    31: (50, 50, 0, (120, 120, 0)),      #   each after a swipe
    32: (50, 50, 0, (0, 0, 140)),
    30: (50, 50, 0, (0, 200, 200)),
    29: (50, 50, 0, (220, 0, 180)),
    43: (191, 250, 28, (255, 240, 200)), # level 5: shown by the taps
    44: (125, 200, 29, (255, 220, 230)),
    45: (82, 150, 30, (220, 255, 220)),
    46: (133, 140, 31, (220, 230, 255)),
    47: (55, 100, 32, (240, 220, 255)),
    48: (300, 172, 27, (230, 180, 0)),   # level 5: end; tap for the main menu
    33: (600, 400, 19, (0, 128, 128)),   # level 6: tap for the main menu
    61: (38, 38, 0, (128, 128, 128)),    # the touch cursor, a 6 mm finger at 160 dpi (Int2D[10])
}

# ---- Level object lists (levels.bin): positions in px, world coordinates.
def ctrl(t): return [0, t, 0]
def canvas(t, x, y, z=0): return [2, t, x, y, z, 0, 1]
def anim(t, x, y): return [3, t, x, y, 0, 0, SPRITES[t][2], 0]
LEVELS = [
    [ctrl(1)],                                    # 0 loading room; the bar comes from CustomEventHandler
    [canvas(6, 0, 0), canvas(8, 222, 300, 10)],   # 1 first screen: timer holder, loading text
    [anim(11, 303, 100), anim(10, 314, 220), anim(9, 315, 340)],  # 2 main menu
    [ctrl(12), ctrl(13), anim(14, 620, 200), anim(15, 620, 300), anim(16, 620, 380)],
    [ctrl(18), canvas(19, 20, 20), canvas(22, 20, 60)],  # time bar, bar of bugs left
    [ctrl(23), canvas(24, 20, 20), anim(26, 20, 200), anim(28, 300, 100), canvas(27, 20, 20, 1),
     anim(29, 700, 100), anim(30, 600, 100), anim(31, 400, 100), anim(32, 500, 100)],
    [anim(33, 100, 40)],
]
PRELOAD = {4: [9, 10, 11], 5: [14, 15, 16, 34, 49, 35, 36, 37, 38],  # Int[k]: level 2, 3, 4, 5
           7: [40, 39, 41, 42], 8: [26, 28, 29, 30, 31, 32, 43, 44, 45, 46, 47, 48]}

# ---- Canvas shapes: rect(...) is the (param, value) row of one shape (CanvasManager.initParams).
def colour(slot, rgb): return [slot, -1] if rgb is None else [slot, rgb[0], slot, rgb[1], slot, rgb[2]]
def rect(w, h, fill, line=None): return [1, 0, 2, 0, 3, w * P, 4, h * P] + colour(5, line) + colour(6, fill)
def text(w, h, font): return [1, 0, 2, 0, 3, w * P, 4, h * P, 9, 1, 10, 1, 11, font]  # centred, one line
def params(*shapes): return [list(range(len(shapes)))] + list(shapes)
CANVAS = {  # Int2D index: params of the canvas type paired with it
    0: params(rect(0, 33, (40, 200, 80)), rect(231, 32, None, (255, 255, 255))),  # type 2: fill, frame
    2: params(rect(10, 11, None)),                        # type 6 (hidden)
    3: params(text(356, 26, 2)),                          # type 8: text, colours from Int[9]
    4: params(rect(300, 24, (0, 170, 0))),                # type 19: 300 px = the time left
    5: params(rect(0, 27, (220, 0, 0))),                  # type 22: 30 px a bug
    6: params(rect(227, 27, (200, 200, 200))),            # type 24: swipe track
    7: params(rect(20, 27, (0, 90, 220))),                # type 27: swipe bar
    8: params(rect(810, 30, (60, 60, 160))),              # type 51: stripe behind the text
    20: params(text(391, 29, 2)),                         # type 52: platform init result
}
SHAPES = {0: [1, 1], 1: [4], 2: [1], 6: [1]}  # Int[k]: shape kinds (1 rect, 4 text frame)

# ---- Groups: Int[13] touch events (1 started, 4 ended, 8 dragged), Int[14] flags.
TOUCH = {9: 4, 10: 4, 11: 4, 33: 4, 38: 4, 41: 4, 42: 4, 48: 4, 14: 8, 15: 8, 16: 8, 26: 1 | 8,
         28: 1, 29: 1, 30: 1, 31: 1, 32: 1, 39: 1, 50: 1, 59: 1}
FLAGS = {1: [1, 6, 8],  # properties
         2: [1, 2, 6, 8, 14, 15, 16, 22, 25, 26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 43, 44, 45, 46, 47, 49, 59],
         4: [1, 6, 8, 12, 13, 18, 19, 23, 35, 36, 37, 40, 50, 52, 59],  # init (onNewSprite)
         16: [14, 15, 16, 35, 36, 49], 0x40: [34]}  # collision, position
GROUP_LIST_TYPES = [55, 56, 58, 57, 50, 48, 42, 38, 39, 41, 34, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 62, 63,
                    64, 59, 51, 40, 49, 35, 37, 36, None, 43, 44, 45, 46, 47, 52]  # Short[i] = [type]

STRINGS = ['GAME', 'LOADING', 'LOADING.', 'LOADING..', 'LOADING...', 'READY', 'OFFLINE', 'NO CONNECTION',
           'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'BACK', 'CLEAR', 'HIGH SCORES',
           'NEW HIGH SCORE', 'SCORES SAVED', 'TEXT', 'EXIT GAME?', 'CLEAR ALL SCORES?', 'NEW GAME',
           'OPTIONS', 'HIGH SCORES', 'ABOUT', 'HELP', 'RESUME', 'RESTART', 'MAIN MENU', 'MUSIC', 'YES',
           'NO', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'TEXT', 'MENU', 'EXIT', 'SELECT',
           'CHANGE', 'ERROR', 'ERROR', 'TEXT', 'BAD ALIGNMENT', 'BAD ANCHOR', 'NO IMAGE', 'NOT SUPPORTED',
           'ERROR', 'BAD SCORE DATA', 'PLEASE TURN THE DEVICE', 'TEXT']

# ---- Bitmap font: 5x7 glyphs (a hex byte a row, bit 4 = left), drawn twice the size; lower case
# letters use the upper case glyphs.
GLYPHS = dict(zip("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?:-'%/()+=", """
0E11111F111111 1E11111E11111E 0E11101010110E 1E11111111111E 1F10101E10101F 1F10101E101010
0E11101711110F 1111111F111111 0E04040404040E 0702020202120C 11121418141211 1010101010101F
111B1515111111 11111915131111 0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211
0F10100E01011E 1F040404040404 1111111111110E 11111111110A04 1111111515150A 11110A040A1111
1111110A040404 1F01020408101F 0E11131519110E 040C040404040E 0E11010204081F 1F02040201110E
02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C
00000000000C0C 000000000C0408 04040404040004 0E110102040004 000C0C000C0C00 0000001F000000
04040800000000 18190204081303 00010204081000 02040808080402 08040202020408 0004041F040400
00001F001F0000""".split()))
FONT_IMAGES = [100, 101, 102, 100, 101, 102]  # fonts 0-5; ids apart from images/
FONT_COLOURS = {100: (30, 144, 255), 101: (255, 140, 0), 102: (0, 0, 0)}
GW, GH, ADVANCE, SPACE, LINE, ATLAS_W, ATLAS_H = 10, 14, 12, 8, 18, 256, 64  # glyph cells are 16x16

# ---- Encoders (DataInputStream: big-endian; arrays are a short length, then the elements).
def arr(a, f): return struct.pack('>h', len(a)) + b''.join(struct.pack('>' + f, v) for v in a)
def arr2(a, f): return struct.pack('>h', len(a)) + b''.join(arr(r, f) for r in a)
def arr3(a, f): return struct.pack('>h', len(a)) + b''.join(arr2(r, f) for r in a)
def block(entries, enc, f): return struct.pack('>h', len(entries)) + b''.join(enc(e, f) for e in entries)

def png(path, w, h, rows):  # rows: h rows of w RGBA pixels as bytes
    def chunk(kind, data): return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + r for r in rows)
    with open(path, 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                  + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def pot(n): return 1 << (n - 1).bit_length()
def key(t): return (SPRITES[t][2] << 16) | t  # animation key: (animId << 16) + type

def glyph_rows():  # per font: ([char, offset, width, space], [char, pos, width, offset, space, height, u0, v0, u1, v1])
    measure, draw = [[ord(' '), 0, SPACE, SPACE]], []
    for i, c in enumerate(GLYPHS):
        x, y = i % 16 * 16, i // 16 * 16
        uv = [x * 16384 // ATLAS_W, y * 16384 // ATLAS_H, (x + GW) * 16384 // ATLAS_W, (y + GH) * 16384 // ATLAS_H]
        for ch in sorted({c, c.lower()}):
            measure.append([ord(ch), 0, GW, ADVANCE])
            draw.append([ord(ch), x, GW, 0, ADVANCE, GH] + uv)
    return measure, draw

def data_bin():
    types = sorted(SPRITES)  # animation i uses sub-sprite i, whose image id is the type
    shorts = [[t] if t else [int(math.floor(math.sin(math.radians(d)) * 1000 + 0.5)) for d in range(360)]
              for t in GROUP_LIST_TYPES]  # [54] is the sine table
    ints = [SHAPES.get(i, []) for i in range(15)]
    for i, ts in PRELOAD.items(): ints[i] = [key(t) for t in ts]
    ints[9] = [255, 230, 120]  # group 8 and 52 text boxes
    ints[10] = [round(math.degrees(math.atan(i / 100)) * 1000) for i in range(101)]
    ints[11] = [round(math.degrees(math.asin(i / 100)) * 1000) for i in range(101)]
    ints[12] = [0, 1, 2]  # levels without the in-game menu
    ints[13] = [TOUCH.get(g, 0) for g in range(9, 60)]
    ints[14] = [sum(f for f, gs in FLAGS.items() if g in gs) for g in range(72)]
    measure, draw = glyph_rows()
    int2d = [CANVAS.get(i, []) for i in range(21)]
    int2d[10] = [[160, 61, 0, SPRITES[61][0] * P, SPRITES[61][1] * P, 800, 480]]  # cursor: dpi, type, anim, w, h, screen
    int2d[11] = [[800, 480, 800, 480]]
    int2d[12] = [[img, SPACE, 4 * SPACE, LINE] for img in FONT_IMAGES]
    int2d[13] = [[0] for t in types]
    int2d[14] = [[key(t), 1000, 1] for t in types]
    int2d[15] = [[] for r in range(7)]
    int2d[17] = [[1, 1, 32, 32, 0, 32, 32, 1, 1, 1] for r in range(7)]  # rooms: no tiles, backdrop colour
    int2d[19] = [[1, s, 125] for s in range(4)]  # music: MediaPlayer, sounds/<s>.bin, 250 ms
    int3d = [[measure] * 6, [draw] * 6, [[[0]] for r in range(7)]]
    short2d = [[[i] for i in range(len(types))],
               [[t, SPRITES[t][0], SPRITES[t][1], 0, 0, 0, 0] for t in types],
               [[t, SPRITES[t][0], SPRITES[t][1]] for t in types]]
    short3d = [[[[0, 0, w * 16384 // pot(w), h * 16384 // pot(h)]] for w, h, a, c in (SPRITES[t] for t in types)], []]
    return (block(shorts, arr, 'h') + block(ints, arr, 'i') + block(int2d, arr2, 'i')
            + block(int3d, arr3, 'i') + block(short2d, arr2, 'h') + block(short3d, arr3, 'h'))

def wav(freq):  # 250 ms tone, 8 kHz 16-bit mono
    pcm = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / 8000))) for i in range(2000))
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
            + b'data' + struct.pack('<I', len(pcm)) + pcm)

def main():
    for d in ('data', 'images', 'fonts', 'sounds'): os.makedirs(os.path.join(ASSETS, d), exist_ok=True)
    out = lambda name: os.path.join(ASSETS, name)
    levels = [[len(objs)] + [v for o in objs for v in o] for objs in LEVELS]
    open(out('data/levels.bin'), 'wb').write(block(levels, arr, 'h'))
    open(out('data/data.bin'), 'wb').write(data_bin())
    enc = [s.encode('utf-8') for s in STRINGS]  # zero key: the masking keystream is all zeros
    open(out('data/strings.bin'), 'wb').write(bytes(25) + struct.pack('>hh', len(enc), 5) + b'UTF-8'
                                              + b''.join(struct.pack('>h', len(s)) + s for s in enc))
    for t, (w, h, a, rgb) in SPRITES.items():  # one solid rectangle the frame's size
        W, H = pot(w), pot(h)
        row = bytes(rgb + (255,)) * w + bytes(4 * (W - w))
        png(out('images/%d.png' % t), W, H, [row] * h + [bytes(4 * W)] * (H - h))
    for img, rgb in FONT_COLOURS.items():
        px = [[bytes(4)] * ATLAS_W for y in range(ATLAS_H)]
        for i, c in enumerate(GLYPHS):
            bits = bytes.fromhex(GLYPHS[c])
            for y in range(GH):
                for x in range(GW):
                    if bits[y // 2] & (0x10 >> (x // 2)): px[i // 16 * 16 + y][i % 16 * 16 + x] = bytes(rgb + (255,))
        png(out('fonts/%d.png' % img), ATLAS_W, ATLAS_H, [b''.join(r) for r in px])
    for s, freq in enumerate((440, 523, 587, 659)):
        open(out('sounds/%d.bin' % s), 'wb').write(wav(freq))

if __name__ == '__main__':
    main()
