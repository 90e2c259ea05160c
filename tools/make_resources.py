#!/usr/bin/env python3
"""Writes the game's resource groups, src/main/resources/<g>.0, except group 1 (the throw tables).

Run from anywhere: python3 tools/make_resources.py

File layout (big-endian), as Registry and GameState(Text, 25) read it:
  int partSize = 0, int totalSize = file length, short N, N x int offset (0 = no item), then the slots.
A slot is a tag byte and a body:
  0 null; 1 ref (short id, same group); 2 text (short n, n Latin-1 bytes); 3 bytes (int n, bytes);
  4 shorts (short n, n shorts); 5 GameState (byte type, payload of GameState.load);
  6 Actor (byte type, core, byte actionId, byte n, n slots); 7 Actor2 (byte type, core, slot text,
  slot font, slot image, byte align, byte multiline, short frame, short anchorIndex);
  8 BaseScreen (byte type, core); 9 Animation (short w, h, frames, int argb, int pngLength, png);
  10 timeline (byte type, int duration, short defaultChannel, byte tracks = 0 here);
  11 glyphs (byte face, style, size, int colour); 12 GameScene (byte type, its load payload);
  13 font map (byte face, style, size, first code, last code).
core = short left, top, width, height, byte flags (bit 0 visible), int fill colour (-1 none).

Art is placeholder: flat images made at run time, or small PNGs of plain shapes where the frames
must differ (lane rows, ball sizes, pin poses, state markers). Sounds are one-note MIDI files.
The screen is MicroEmulator's default 176 x 220.
"""

import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 176, 220

# javax.microedition.lcdui.Font constants
FACE_SYSTEM, FACE_PROPORTIONAL = 0, 64
STYLE_PLAIN, STYLE_BOLD = 0, 1
SIZE_SMALL, SIZE_MEDIUM = 8, 0
LEFT, CENTER, RIGHT = 0, 1, 2


# ---------------------------------------------------------------- encoding

def u8(v):
    return struct.pack('>B', v & 0xff)


def i16(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def core(l, t, w, h, visible=True, fill=-1):
    return i16(l) + i16(t) + i16(w) + i16(h) + u8(1 if visible else 0) + i32(fill)


NULL = b'\x00'


def ref(i):
    return b'\x01' + i16(i)


def text(s):
    b = s.encode('latin-1')
    return b'\x02' + i16(len(b)) + b


def blob(b):
    return b'\x03' + i32(len(b)) + bytes(b)


def shorts(values):
    return b'\x04' + i16(len(values)) + b''.join(i16(v) for v in values)


def gstate(kind, payload):
    return b'\x05' + u8(kind) + payload


def ints(values):
    """A GameState of type 9: an int table."""
    return gstate(9, i32(len(values)) + b''.join(i32(v) for v in values))


def clip(data):
    """A GameState of type 44: a sound clip."""
    return gstate(44, i32(len(data)) + data)


def font(table_id, glyphs_id):
    return gstate(1, ref(table_id) + ref(glyphs_id) + u8(0))


def actor(c, children=(), action=0):
    children = list(children)
    return b'\x06' + u8(0) + c + u8(action) + u8(len(children)) + b''.join(children)


def actor2(c, txt=NULL, fnt=NULL, image=NULL, align=LEFT, multiline=False, frame=0, anchor=0):
    return (b'\x07' + u8(0) + c + txt + fnt + image + u8(align) + u8(1 if multiline else 0)
            + i16(frame) + i16(anchor))


def view(c):
    return b'\x08' + u8(0) + c


def anim(w, h, frames=1, argb=0, png=b''):
    return b'\x09' + i16(w) + i16(h) + i16(frames) + i32(argb) + i32(len(png)) + png


def timeline(duration=1000, channel=0):
    return b'\x0a' + u8(2) + i32(duration) + i16(channel) + u8(0)


def glyphs(face, style, size, colour):
    return b'\x0b' + u8(face) + u8(style) + u8(size) + i32(colour)


def text_field(c, caret, label, max_length=6):
    """A GameScene of type 0: an Actor payload, caret view, text label, max length, 3 flags."""
    return (b'\x0c' + u8(0) + c + u8(0) + u8(0) + caret + label + i16(max_length)
            + u8(0) + u8(0) + u8(0))


def fontmap(face, style, size, first=32, last=126):
    return b'\x0d' + u8(face) + u8(style) + u8(size) + u8(first) + u8(last)


def argb(rgb, alpha=0xff):
    return (alpha << 24 | rgb) - (1 << 32 if alpha >= 0x80 else 0)


def write_group(g, items):
    """items: dict id -> slot bytes. Writes <g>.0 and returns its size."""
    n = max(items) + 1
    head = 4 + 4 + 2 + 4 * n
    offsets = [0] * n
    body = b''
    for i in sorted(items):
        offsets[i] = head + len(body)
        body += items[i]
    total = head + len(body)
    data = i32(0) + i32(total) + i16(n) + b''.join(i32(o) for o in offsets) + body
    assert len(data) == total
    with open(os.path.join(OUT, '%d.0' % g), 'wb') as f:
        f.write(data)
    return total


# ---------------------------------------------------------------- pictures

def png(w, h, pixels):
    """pixels: list of h rows of w (r, g, b, a) tuples. Returns an RGBA PNG."""
    raw = b''.join(b'\x00' + b''.join(bytes(p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


CLEAR = (0, 0, 0, 0)


def rgba(rgb):
    return (rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, 0xff)


def canvas(w, h):
    return [[CLEAR] * w for _ in range(h)]


def strip(frames):
    """Stacks equal frames top to bottom."""
    rows = []
    for f in frames:
        rows.extend(f)
    return rows


def state_frames(w, h, colours):
    """One frame per colour: a filled box with a lighter edge; None gives a clear frame."""
    frames = []
    for c in colours:
        f = canvas(w, h)
        if c is not None:
            for y in range(h):
                for x in range(w):
                    edge = x in (0, w - 1) or y in (0, h - 1)
                    f[y][x] = rgba(0xffffff if edge else c)
        frames.append(f)
    return png(w, h * len(frames), strip(frames))


def disc(f, cx, cy, r, colour, light):
    for y in range(len(f)):
        for x in range(len(f[0])):
            dx, dy = x + 0.5 - cx, y + 0.5 - cy
            if dx * dx + dy * dy <= r * r:
                shine = (dx + r * 0.4) ** 2 + (dy + r * 0.4) ** 2 <= (r * 0.3) ** 2
                f[y][x] = rgba(light if shine else colour)


def capsule(f, x0, y0, x1, y1, r, colour):
    """A thick line with round ends."""
    lx, ly = x1 - x0, y1 - y0
    ll = lx * lx + ly * ly
    for y in range(len(f)):
        for x in range(len(f[0])):
            px, py = x + 0.5 - x0, y + 0.5 - y0
            t = 0 if ll == 0 else max(0.0, min(1.0, (px * lx + py * ly) / ll))
            dx, dy = px - t * lx, py - t * ly
            if dx * dx + dy * dy <= r * r:
                f[y][x] = colour


# ---------------------------------------------------------------- lane geometry

# Screen rows 65..156 show the lane: row 65 + rowoff(d) for a distance d metres from the foul line,
# in perspective from a camera 12 m behind it. Widths scale with 1 / (d + 12), 95 px/m at the line.
Z0, FAR, HORIZON, ROWS = 12.0, 21.0, 65, 92
ROWSCALE = (ROWS - 1) / (1 / Z0 - 1 / (FAR + Z0))
LANE_W, GUTTER_W = 1.054, 0.226          # lateral y: 0..1.054 lane, gutters outside it
CENTRE = W // 2


def rowoff(d):
    return ROWSCALE * (1 / (d + Z0) - 1 / (FAR + Z0))


def px_per_m(d):
    return 95.0 * Z0 / (d + Z0)


def column(d, lateral):
    return CENTRE + (lateral - LANE_W / 2) * px_per_m(d)


def distance_at(off):
    """The distance whose row offset is off (inverse of rowoff)."""
    return 1 / (off / ROWSCALE + 1 / (FAR + Z0)) - Z0


def lane_profiles():
    """GameScene.steps: for bands L = 0..10 (d = 2L), the row offset and the screen x + 78 of the
    four lateral edges -0.226, 0, 1.054, 1.28 (GameScene.project subtracts 78)."""
    steps = []
    for lane in range(11):
        d = 2.0 * lane
        steps.append(int(round(rowoff(d))))
        for lateral in (-GUTTER_W, 0.0, LANE_W, LANE_W + GUTTER_W):
            steps.append(int(round(column(d, lateral))) + 78)
    return steps


LANE_X = int(column(0, -GUTTER_W)) - 1     # left of the lane strip at its nearest row
LANE_STRIP_W = W - 2 * LANE_X


def lane_strip():
    """92 frames of one row: the lane and its gutters as seen on that row."""
    rows = []
    for j in range(ROWS):
        d = distance_at(j)
        row = []
        g0, l0 = column(d, -GUTTER_W) - LANE_X, column(d, 0) - LANE_X
        l1, g1 = column(d, LANE_W) - LANE_X, column(d, LANE_W + GUTTER_W) - LANE_X
        for x in range(LANE_STRIP_W):
            c = x + 0.5
            if l0 <= c < l1:
                board = int((c - l0) / (l1 - l0) * 39)
                row.append(rgba(0xd9a766 if board % 2 else 0xcf9a58))
            elif g0 <= c < g1:
                row.append(rgba(0x505058))
            else:
                row.append(CLEAR)
        rows.append(row)
    return rows


# Pins: number -> (depth behind the head pin in rows of 0.2638 m, lateral offset in pin spacings)
PIN_SPOTS = {1: (0, 0), 2: (1, -1), 3: (1, 1), 4: (2, -2), 5: (2, 0), 6: (2, 2),
             7: (3, -3), 8: (3, -1), 9: (3, 1), 10: (3, 3)}
HEAD_PIN = 18.288
BACK_TO_FRONT = (7, 8, 9, 10, 4, 5, 6, 2, 3, 1)


def pin_world(n):
    depth, side = PIN_SPOTS[n]
    return HEAD_PIN + depth * 0.2638, LANE_W / 2 + side * 0.1524


def deck_point(d, lateral):
    """GameScene.project in state 9 (the pin deck close-up)."""
    col = 27 + int(lateral * 149 / 1.28)
    row = 157 - int((d - 18.147) * 118 / 1.0097)
    return col, row


# ---------------------------------------------------------------- art

def ball_frames():
    """15 frames of 30 x 30: frame 0 for the deck close-up, 1..14 smaller with distance."""
    frames = []
    for f in range(15):
        d = 18.4 if f == 0 else f * 17.0 / 14
        scale = 116 if f == 0 else px_per_m(d)
        r = max(2.0, 0.218 * scale / 2)
        fr = canvas(30, 30)
        disc(fr, 15, 15, r, 0x2848b0, 0x90a8ff)
        frames.append(fr)
    return png(30, 30 * 15, strip(frames))


PIN_W, PIN_H, PIN_BASE_X, PIN_BASE_Y = 58, 36, 29, 30


def pin_frames():
    """37 poses of 58 x 36, base at (29, 30): 0 upright, 1..24 three tilts x 8 headings
    (frame = ring + sector * 3), 25..36 lying in 12 headings."""
    poses = [(0, 0)]
    for k in range(1, 25):
        ring = (k - 1) % 3 + 1
        sector = (k - 1) // 3
        poses.append(((12, 36, 60)[ring - 1], sector * 45))
    for k in range(12):
        poses.append((88, k * 30))
    frames = []
    for pitch, heading in poses:
        fr = canvas(PIN_W, PIN_H)
        length = 26
        p, h = math.radians(pitch), math.radians(heading)
        tx = PIN_BASE_X + length * math.sin(p) * math.sin(h)
        ty = PIN_BASE_Y - length * math.cos(p) + length * math.sin(p) * math.cos(h) * 0.3
        by = PIN_BASE_Y - 4 if pitch > 60 else PIN_BASE_Y
        capsule(fr, PIN_BASE_X, by - 4, tx, ty + 4, 4.5, rgba(0xf4f4f4))
        # the red neck band a third of the way down from the top
        nx, ny = tx + (PIN_BASE_X - tx) * 0.3, ty + (by - ty) * 0.3
        capsule(fr, nx, ny, nx, ny, 2.5, rgba(0xd02020))
        frames.append(fr)
    return png(PIN_W, PIN_H * len(frames), strip(frames))


def star_frames():
    frames = []
    for f in range(4):
        fr = canvas(16, 16)
        r = 4 + f
        for y in range(16):
            for x in range(16):
                dx, dy = abs(x - 7.5), abs(y - 7.5)
                if dx + dy <= r and min(dx, dy) <= 1.5 + f * 0.5:
                    fr[y][x] = rgba(0xffe040)
        frames.append(fr)
    return png(16, 64, strip(frames))


def arrow_image():
    fr = canvas(7, 7)
    for y in range(7):
        for x in range(7):
            if abs(x - 3) <= y // 2:
                fr[y][x] = rgba(0x804020)
    return png(7, 7, fr)


# Frame colours of the scorecard and indicator markers: 0 plain, 1 current, 2 done, 4 tenth frame,
# 5 strike, 6 spare.
MARKS = [None, 0x3060c0, 0x404048, 0x605060, 0x3060c0, 0xc03030, 0x30a030]


# ---------------------------------------------------------------- sounds

def midi(note):
    """A one-note Standard MIDI File (format 0, 96 ticks per quarter)."""
    track = b'\x00\x90' + bytes([note, 0x40]) + b'\x60\x80' + bytes([note, 0x40]) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- groups

def fonts(items, first_id, spec):
    """Adds, from first_id, a font map, glyphs and a font for each (face, style, size, colour);
    returns the font ids."""
    ids = []
    at = first_id
    for face, style, size, colour in spec:
        items[at] = fontmap(face, style, size)
        items[at + 1] = glyphs(face, style, size, colour)
        items[at + 2] = font(at, at + 1)
        ids.append(at + 2)
        at += 3
    return ids


def group0():
    """The boot splash: item 0 the panel, item 1 the loading indicator (a child of the panel)."""
    items = {}
    big, small = fonts(items, 2, [(FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM, 0xffe040),
                                  (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xffffff)])
    items[0] = actor(core(0, 0, W, H, fill=0x102040), [
        actor2(core(0, 70, W, 20), text('Ten-Pin Bowling'), ref(big), align=CENTER),
        ref(1),
    ])
    items[1] = actor2(core(0, 150, W, 16), text('Loading...'), ref(small), align=CENTER)
    return items


def sounds(notes):
    return {i: clip(midi(n)) for i, n in enumerate(notes)}


def unit_bundle(g):
    """A bowler's look, read in order by lookup(-1): three layered sprites (1 and 2 take the
    colours of animations 0 and 1), their position in the status panel, ten unused rows, then
    each animation with its five pose colours."""
    k = g - 5
    skin = (0xf0c090, 0xc89060, 0x8a5a30, 0xf5d0a0, 0xd0a070, 0xa07040, 0xe8b888, 0x704020)[k]
    shirts = [(0x2040c0, 0xc02020, 0x20a040, 0xe0c020, 0x8030b0),
              (0xc06010, 0x1090a0, 0x606060, 0xd04080, 0x2060f0)][k % 2]
    caps = [(0x202020, 0xffffff, 0x3040ff, 0xff4030, 0x30c030),
            (0x603010, 0x101060, 0xe0e0e0, 0x80ff80, 0xffa000)][k // 4]
    items = {
        0: actor2(core(0, 0, 20, 40), image=anim(20, 40, 1, argb(skin))),
        1: actor2(core(0, 0, 20, 26), image=ref(14)),
        2: actor2(core(0, 0, 20, 8), image=ref(20)),
        3: shorts([2, 2]),
    }
    for i in range(10):
        items[4 + i] = shorts([0, 0])
    for a, (base, colours) in enumerate(((14, shirts), (20, caps))):
        h = 26 if a == 0 else 8
        items[base] = anim(20, h, 1, argb(colours[0]))
        for pose in range(5):
            c = colours[pose]
            items[base + 1 + pose] = blob(bytes([c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff]))
    return items


def level_group(g):
    """An opponent's level data: [0] invert flag, [1] base slot, as GameState.loadLevelData reads."""
    k = g - 17
    return {0: ints([k & 1, k >> 1 & 1])}


def group25():
    """The career tables: 29 the spare challenge score table, 30/31 the low and high marks per
    mode and points band, 32 the points change per reason and band."""
    score = []
    for stage in range(13):
        score += [30 + stage * 5, 20 + stage * 3, 10 + stage]
    low = [90, 110, 130, 150, 250, 350, 40, 60, 80]
    high = [160, 190, 220, 400, 550, 700, 100, 140, 180]
    bonus = {0: (4, 2, 1), 1: (20, 15, 10), 2: (15, 10, 5), 3: (10, 6, 3), 4: (8, 5, 2),
             5: (12, 8, 4), 6: (10, 6, 3), 7: (25, 20, 15), 8: (50, 40, 30), 9: (50, 40, 30),
             10: (15, 10, 5), 11: (30, 25, 20), 12: (30, 25, 20), 13: (-5, -10, -15),
             14: (-5, -10, -15), 15: (-3, -6, -9), 16: (-3, -6, -9), 17: (-3, -6, -9),
             18: (-2, -4, -6), 19: (10, 5, 3), 20: (20, 10, 6), 21: (30, 20, 10), 22: (10, 8, 6)}
    table = []
    for reason in range(24):
        table += list(bonus.get(reason, (0, 0, 0)))
    return {29: ints(score), 30: ints(low), 31: ints(high), 32: ints(table)}


# Spare challenge stages: the pins-down mask of each rack; the name lists the pins left standing.
CHALLENGE_MASKS = (959, 1006, 951, 997, 1000, 475, 948, 957, 500, 495, 443, 383, 447)


def rack_name(mask):
    return '-'.join(str(p + 1) for p in range(10) if not mask >> p & 1)


def group50_texts():
    t = {
        220: 'Level ', 221: ' Rookie', 222: ' Amateur', 223: ' Pro', 224: ' Champion',
        # 225 + result phase 0..16; 242/243 a strike in practice, 242 + try 0..2 a challenge spare
        225: 'Strike!', 226: 'Spare!', 227: '7-10 made!', 228: 'Turkey!', 229: 'Foul!',
        230: 'Your turn!', 231: 'Gutter ball', 232: 'Split!', 233: 'Missed', 234: 'Game over',
        235: 'Perfect game!', 236: 'Clean game!', 237: 'You win!', 238: 'You lose', 239: 'Player 1 wins!',
        240: 'Player 2 wins!', 241: 'Tie game', 242: 'Great shot!', 243: 'Well done!', 244: 'Nice spare!',
        # templates: "999" is replaced by a number
        250: 'Score 999', 252: 'Rival 999', 253: 'Total 999',
        255: ' bowls next', 258: ' to bowl', 260: 'Match against ', 261: '!',
        267: 'Move: left/right, 5', 268: 'Power: press 5', 269: 'Aim: left/right, 5', 270: 'Spin: press 5',
        # the game screen's banner: hand-over, a player done, the auto-roll offer and its choice
        262: 'Pass the phone', 263: 'Let the computer finish?', 264: ' has finished', 266: 'Press 5',
        272: '> Yes <    No  ', 273: '  Yes    > No <',
        271: 'F',
        275: 'Hold the ball, then press 5 to throw', 276: 'Player 1', 277: 'Player 2',
        278: 'Ball released', 279: 'Rolling...', 280: 'Foul line!', 281: 'Try the spare',
        284: 'Watch the replay', 285: 'Well done!', 286: 'Get ready!',
        287: 'Combo!', 288: 'Double combo!', 289: 'Triple combo!', 290: 'Combo x',
        304: 'Welcome back, ', 305: '!', 314: '',
    }
    for k, mask in enumerate(CHALLENGE_MASKS):
        t[291 + k] = rack_name(mask)
    for k in range(8):
        t[306 + k] = 'CPU %d' % (k + 1)
    return t


def group50():
    items = {}
    f, big = fonts(items, 315, [(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xffffff),
                                (FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM, 0xffe040)])
    F, BIG = ref(f), ref(big)

    def label(l, t, w, h, s=None, fnt=None, align=LEFT, visible=True, multiline=False, fill=-1):
        return actor2(core(l, t, w, h, visible, fill), NULL if s is None else text(s),
                      fnt or F, align=align, multiline=multiline)

    def sprite(l, t, w, h, image, visible=True, frame=0, anchor=0):
        return actor2(core(l, t, w, h, visible), image=image, frame=frame, anchor=anchor)

    def box(l, t, w, h, colour, visible=True):
        return actor(core(l, t, w, h, visible, colour))

    for i, s in group50_texts().items():
        items[i] = text(s)

    # Throw result popup (scene types 1..4, 7, 9): 4 is laid over the screen and 14 is where the
    # sub scene (the replay) shows. 8 is the caption, 9/10 the flash that timelines 11..13 move.
    items[138] = anim(16, 16, 4, 0, star_frames())
    items[4] = actor(core(0, 0, W, H), [ref(14), ref(15), ref(8), ref(9), ref(10)])
    items[14] = actor(core(0, 0, W, H))
    items[15] = box(8, 172, 160, 40, 0x202840)
    items[8] = label(8, 178, 160, 16, '', BIG, CENTER)
    items[9] = sprite(20, 194, 16, 16, ref(138))
    items[10] = sprite(140, 194, 16, 16, ref(138))
    for i in (5, 6, 7, 11, 12, 13, 16, 17, 18, 19, 20, 21, 22):
        items[i] = timeline(1000, 1 if i in (11, 12, 13) else 0)

    # Scene types 6 and 11: the same kind of popup without the caption.
    items[23] = actor(core(0, 0, W, H), [ref(24)])
    items[24] = actor(core(0, 0, W, H))

    # ---- the match HUD (GameScreen modes 0, 4, 5, 6 and others): 26 holds the shared widgets.
    items[26] = actor(core(0, 0, W, H), [ref(i) for i in (58, 59, 60, 61, 62, 27, 37, 28, 29, 38, 56)])
    items[27] = actor(core(0, 206, W, 14, fill=0x000000), [ref(30)])
    items[28] = label(0, 162, W, 14, None, align=CENTER, visible=False)
    items[29] = label(0, 176, W, 14, None, align=CENTER, visible=False)
    items[30] = label(W, 0, W, 14, None, visible=False)
    items[37] = label(0, 162, W, 14, None, align=CENTER, visible=False)
    items[38] = label(0, 190, W, 14, None, align=CENTER, visible=False)
    items[56] = label(120, 44, 54, 14, None, align=RIGHT, visible=False)
    items[58] = box(0, 96, 14, 30, 0x3050a0, visible=False)
    items[59] = box(162, 96, 14, 30, 0x3050a0, visible=False)
    items[60] = box(4, 60, 6, 90, 0x808080, visible=False)
    items[61] = box(166, 60, 6, 90, 0xc0c040, visible=False)
    items[62] = actor(core(2, 100, 24, 44))
    for i in (49, 50, 57, 63):
        items[i] = timeline(1000)

    def bottom(y=190):
        return actor(core(0, y, W, 14, False, 0x203060), [label(0, 0, W, 14, '5: next', align=CENTER)])

    def header(label_c):
        return actor(core(126, 0, 50, 40, fill=0x203060), [
            label(0, 0, 50, 13, 'Total', align=CENTER),
            actor(core(0, 13, 50, 14), [label(0, 0, 50, 14, '0', align=CENTER)]),
            ref(label_c),
        ])

    mark7 = lambda w, h: anim(w, h, 7, 0, state_frames(w, h, MARKS))

    # Mode 6 scorecard: columns 0..4, a spare column 5, and 6 for the tenth frame over column 4.
    def column6(i, visible=True):
        x = 25 * min(i, 4)
        return actor(core(x, 0, 25, 40, visible), [
            sprite(0, 0, 25, 40, mark7(25, 40)),
            actor(core(0, 0, 25, 40), [
                label(0, 0, 25, 13, 'F%d' % (i + 1), align=CENTER),
                label(0, 13, 8, 13, ''), label(8, 13, 8, 13, ''),
                label(0, 26, 25, 13, '', align=CENTER), label(16, 13, 9, 13, ''),
            ]),
            sprite(19, 1, 5, 5, mark7(5, 5), visible=False),
        ])

    items[31] = bottom()
    items[32] = header(33)
    items[33] = label(0, 27, 50, 13, '', align=CENTER)
    items[34] = actor(core(0, 0, 125, 40), [column6(i, i < 5) for i in range(7)])
    # Mode 5 (spare challenge): child 0 holds the "rack : points" caption, child 1.1 three tries.
    items[35] = actor(core(0, 0, 125, 40, fill=0x203060), [
        actor(core(0, 0, 125, 14), [label(0, 0, 125, 1, None, visible=False),
                                   label(0, 0, 125, 14, '', align=CENTER)]),
        actor(core(0, 14, 125, 26), [
            label(0, 0, 40, 13, 'Tries', align=LEFT),
            actor(core(40, 0, 85, 26), [sprite(4 + 20 * k, 2, 12, 12, mark7(12, 12), frame=5)
                                        for k in range(3)]),
        ]),
    ])

    # Mode 0 scorecard: five columns of marker, caption, strike/spare mark.
    def column0(i):
        return actor(core(25 * i, 0, 25, 40), [
            sprite(0, 0, 25, 40, mark7(25, 40)),
            label(0, 13, 25, 13, 'F%d' % (i + 1), align=CENTER),
            sprite(8, 28, 9, 9, mark7(9, 9), visible=False),
        ])

    items[36] = actor(core(0, 0, 125, 40), [column0(i) for i in range(5)])
    items[43] = bottom()
    items[44] = bottom()
    items[45] = header(47)
    items[46] = header(48)
    items[47] = label(0, 27, 50, 13, '', align=CENTER)
    items[48] = label(0, 27, 50, 13, '', align=CENTER)
    for i in (39, 40, 41, 42, 51, 52, 53, 54):
        items[i] = timeline(1000)
    # Other modes: one panel serves as bottom, slot and header panel.
    items[55] = actor(core(126, 0, 50, 40, fill=0x203060), [
        label(0, 0, 50, 13, 'Score', align=CENTER),
        actor(core(0, 13, 50, 14), [label(0, 0, 50, 14, '0', align=CENTER)]),
    ])

    # ---- the throw meters (GameScreen modes 1, 2, 3, 7, 13): 64 holds them over the lane.
    items[64] = actor(core(0, 0, W, H), [ref(i) for i in range(73, 129)] + [
        ref(130), ref(131),
        actor(core(8, 150, 160, 8, fill=0x202020), [ref(65), ref(66), ref(67), ref(68)]),
        ref(132), ref(133),
    ])
    for i, colour in zip((65, 66, 67, 68), (0xe04040, 0x40c040, 0xe0e040, 0x4080ff)):
        items[i] = view(core(0, 0, 0, 8, fill=colour))
    for k in range(56):
        items[73 + k] = sprite(CENTRE - 1, 100 + k, 2, 1, anim(2, 1, 1, argb(0xffffff)))
    items[130] = sprite(CENTRE - 2, 96, 4, 6, anim(4, 6, 1, argb(0xff4040)), anchor=10)
    items[131] = sprite(CENTRE - 2, 126, 4, 6, anim(4, 6, 1, argb(0x40ff40)), anchor=40)
    items[132] = label(0, 162, W, 14, None, align=CENTER, visible=False)
    items[133] = label(0, 176, W, 14, None, align=CENTER, visible=False)
    for i in [189] + list(range(190, 205)):
        items[i] = timeline(1000)

    # ---- the lane (GameScene type 8). 137 goes into the scene, 139 too (by arrange).
    # The back wall (134) is drawn over the board, so it leaves a gap where the pins stand.
    pin_cols = [column(*pin_world(p)) for p in (7, 10)]
    gap_l, gap_r = int(pin_cols[0]) - 5, int(pin_cols[1]) + 6
    gap_top = HORIZON + int(rowoff(pin_world(10)[0])) - 10
    items[134] = anim(W, HORIZON, 1, argb(0x603020))  # back wall, tinted by the venue palette
    items[214] = anim(W, 62, 1, argb(0x402818))       # approach floor, tinted the same way
    items[137] = actor(core(0, 0, W, H), [
        sprite(0, 0, gap_l, HORIZON, ref(134)),
        sprite(gap_r, 0, W - gap_r, HORIZON, ref(134)),
        sprite(gap_l, 0, gap_r - gap_l, gap_top, ref(134)),
        sprite(0, 158, W, 62, ref(214)),
        ref(136), ref(141), ref(140),
        actor(core(146, 4, 26, 20, fill=0x000000), [ref(174 + p - 1) for p in BACK_TO_FRONT]),
    ])
    # 136: the bowler's spot at the foul line, slid with the view
    items[136] = actor(core(CENTRE - 6, 146, 12, 12), [sprite(0, 0, 12, 12, anim(12, 12, 1, argb(0xf08020)))])
    items[139] = actor(core(0, 44, W, 14, False), [label(0, 0, W, 14, 'REPLAY', BIG, CENTER)])
    # 141: the pin deck close-up (state 9), with the ten pin sprites 143..152
    deck_l, deck_r = deck_point(0, -GUTTER_W)[0], deck_point(0, LANE_W + GUTTER_W)[0]
    lane_l, lane_r = deck_point(0, 0)[0], deck_point(0, LANE_W)[0]
    items[141] = actor(core(0, 0, W, H, False, 0x000000), [
        box(deck_l, 0, deck_r - deck_l, 180, 0x505058),
        box(lane_l, 0, lane_r - lane_l, 180, 0xd9a766),
        box(deck_l, 180, deck_r - deck_l, 40, 0x181818),
    ] + [ref(153 - p) for p in BACK_TO_FRONT])
    items[135] = anim(PIN_W, PIN_H, 37, 0, pin_frames())
    for p in range(1, 11):
        col, row = deck_point(*pin_world(p))
        items[153 - p] = sprite(col - PIN_BASE_X, row - PIN_BASE_Y, PIN_W, PIN_H, ref(135))
    items[140] = sprite(CENTRE - 15, 140, 30, 30, anim(30, 30, 15, 0, ball_frames()), frame=1)
    items[142] = sprite(LANE_X, HORIZON, LANE_STRIP_W, ROWS,
                        anim(LANE_STRIP_W, 1, ROWS, 0, png(LANE_STRIP_W, ROWS, lane_strip())))
    items[188] = view(core(0, HORIZON, W, ROWS - 1))
    items[153] = sprite(CENTRE - 3, 128, 7, 7, anim(7, 7, 1, 0, arrow_image()))
    # 154..163: the pins on the lane (154 + i is pin 10 - i); 164..173 their neck bands
    for i in range(10):
        p = 10 - i
        d, lateral = pin_world(p)
        x = int(round(column(d, lateral)))
        y = HORIZON + int(round(rowoff(d)))
        items[154 + i] = sprite(x - 2, y - 9, 5, 9, anim(5, 9, 1, argb(0xf4f4f4)))
        items[164 + i] = sprite(x - 2, y - 7, 5, 1, anim(5, 1, 1, argb(0xd02020)))
    # 174..183: the pin diagram's dots (174 + k is pin k + 1), shown for knocked pins
    for p in range(1, 11):
        depth, side = PIN_SPOTS[p]
        items[173 + p] = sprite(11 + side * 3, 15 - depth * 4, 4, 3, anim(4, 3, 1, argb(0xff4040)))
    for i in (184, 185, 186):
        items[i] = timeline(1000)
    items[187] = ints(lane_profiles())
    # 205..213: venue palettes (RGB triples; the first colour tints 134 and 214)
    venues = [(0x603020, 0x402818), (0x203860, 0x182840), (0x305020, 0x203818),
              (0x602040, 0x401830), (0x505050, 0x303030), (0x604810, 0x403008),
              (0x204850, 0x183038), (0x402060, 0x281840), (0x702010, 0x481008)]
    for k, (wall, floor) in enumerate(venues):
        items[205 + k] = blob(bytes([wall >> 16 & 0xff, wall >> 8 & 0xff, wall & 0xff,
                                     floor >> 16 & 0xff, floor >> 8 & 0xff, floor & 0xff]))

    # ---- the banner scene (type 5): 215 holds the title labels, 218 and the menu 219.
    items[215] = actor(core(0, 0, W, H, fill=0x102040), [ref(216), ref(217), ref(218), ref(219)])
    items[216] = label(0, 8, W, 20, '', BIG, CENTER)
    items[217] = label(0, 30, W, 14, '', align=CENTER)
    items[218] = actor(core(0, 50, W, 120), [
        actor(core(0, 0, W, 120), [label(8, 4, 160, 112, '', multiline=True)]),
        actor(core(0, 0, W, 120, False), [
            label(8, 4, 160, 14, '', BIG, CENTER),
            label(8, 24, 160, 14, '', align=CENTER),
            label(8, 40, 160, 14, '', align=CENTER),
            label(8, 56, 160, 14, '', align=CENTER),
        ]),
    ])
    items[219] = actor(core(0, 176, W, 30, fill=0x203060), [label(0, 8, W, 14, 'OK', align=CENTER)],
                       action=22)
    return items


# Dialog texts, by id, per language (group 61 + languageIndex: 60 de, 61 en, 62 es, 63 fr, 64 it).
EN = {
    10: "Exit", 11: "Quit the game?", 12: "Main menu", 13: "Leave this game?", 14: "About",
    15: "Ten-pin bowling\nVersion 1.0", 16: "Reset", 17: "Delete all data?", 20: "Play with sound?",
    21: "Replay", 22: "Replay saved.", 23: "Save this replay?", 24: "Back", 25: "", 26: "Exit", 27: "OK",
    28: "No", 29: "Yes",
    30: "Bowling", 31: "Play", 32: "New game", 33: "Replays", 34: "Records", 35: "Options", 36: "Help",
    37: "About", 38: "Exit",
    41: "Standard", 42: "Spare challenge", 43: "Survival", 44: "Two players", 45: "Practice",
    51: "Bowler", 52: "Opponent", 53: "Ball", 54: "Hand", 55: "Look", 56: "Start", 57: "Left", 58: "Right",
    59: "None", 60: "Random", 63: "Game",
    71: "Sound", 72: "Tips", 73: "Name", 74: "Language", 75: "Reset data", 76: "On", 77: "Off",
    81: "Rules", 82: "Controls", 83: "Modes", 84: "Scoring",
    85: "Knock down all ten pins. Each frame has two balls; the tenth can have three.",
    86: "Left/right: position and aim. Select: set power, aim and spin. Right soft key: pause.",
    87: "Standard: ten frames. Spare challenge: clear 13 leaves. Survival: play until an open frame.",
    88: "Strike: 10 plus the next two balls. Spare: 10 plus the next ball. 300 is perfect.",
    89: "Continue", 90: "Paused", 91: "Resume", 92: "Instructions", 93: "Interrupted", 94: "Next leave",
    95: "Restart", 96: "Tutorial", 97: "Game over",
    101: "English", 102: "Espanol", 103: "Francais", 104: "Deutsch", 105: "Italiano",
    111: "Best scores", 112: "Averages", 113: "Medals", 114: "Awards", 115: "Points",
    116: "5 strikes in a row", 117: "7-10 split made", 118: "Perfect game", 119: "Challenge 1000",
    120: "1000 points",
    131: "empty", 132: "Preview", 133: "Play replay", 134: "Slot", 135: "Save replay",
    140: "Your name",
    141: "Ten frames against your opponent. Strikes and spares score a bonus.",
    142: "Challenge: clear each leave in three tries. Survival: play until an open frame. Practice: keys "
         "1-0 set the pins.",
}

# The same texts in the other languages, each id of EN in each.
LANGUAGE_TEXTS = {
    60: {10: "Beenden", 11: "Spiel beenden?", 12: "Hauptmenu", 13: "Dieses Spiel verlassen?", 14: "Info",
         15: "Bowling mit zehn Pins\nVersion 1.0", 16: "Zurucksetzen", 17: "Alle Daten loschen?",
         20: "Mit Ton spielen?", 21: "Wiederholung", 22: "Wiederholung gespeichert.",
         23: "Diese Wiederholung speichern?", 24: "Zuruck", 25: "", 26: "Beenden", 27: "OK", 28: "Nein",
         29: "Ja", 30: "Bowling", 31: "Spielen", 32: "Neues Spiel", 33: "Wiederholungen", 34: "Rekorde",
         35: "Optionen", 36: "Hilfe", 37: "Info", 38: "Beenden",
         41: "Standard", 42: "Spare-Aufgabe", 43: "Uberleben", 44: "Zwei Spieler", 45: "Training",
         51: "Spieler", 52: "Gegner", 53: "Kugel", 54: "Hand", 55: "Aussehen", 56: "Start", 57: "Links",
         58: "Rechts", 59: "Keiner", 60: "Zufall", 63: "Spiel",
         71: "Ton", 72: "Tipps", 73: "Name", 74: "Sprache", 75: "Daten loschen", 76: "An", 77: "Aus",
         81: "Regeln", 82: "Steuerung", 83: "Modi", 84: "Wertung",
         85: "Wirf alle zehn Pins um. Jeder Frame hat zwei Wurfe, der zehnte bis zu drei.",
         86: "Links/rechts: Position und Ziel. Auswahl: Kraft, Ziel und Drall. Rechte Softtaste: Pause.",
         87: "Standard: zehn Frames. Spare-Aufgabe: 13 Stellungen abraumen. Uberleben: bis zum ersten "
             "offenen Frame.",
         88: "Strike: 10 plus die nachsten zwei Wurfe. Spare: 10 plus der nachste Wurf. 300 ist perfekt.",
         89: "Weiter", 90: "Pause", 91: "Fortsetzen", 92: "Anleitung", 93: "Unterbrochen",
         94: "Nachste Stellung", 95: "Neustart", 96: "Einfuhrung", 97: "Spiel vorbei",
         101: "English", 102: "Espanol", 103: "Francais", 104: "Deutsch", 105: "Italiano",
         111: "Bestwerte", 112: "Schnitte", 113: "Medaillen", 114: "Auszeichnungen", 115: "Punkte",
         116: "5 Strikes in Folge", 117: "7-10 Split geschafft", 118: "Perfektes Spiel",
         119: "Aufgabe 1000", 120: "1000 Punkte",
         131: "leer", 132: "Vorschau", 133: "Abspielen", 134: "Platz", 135: "Speichern",
         140: "Dein Name",
         141: "Zehn Frames gegen deinen Gegner. Strikes und Spares bringen einen Bonus.",
         142: "Aufgabe: jede Stellung in drei Wurfen abraumen. Uberleben: bis zum ersten offenen Frame. "
              "Training: 1-0 stellen die Pins."},
    61: EN,
    62: {10: "Salir", 11: "Salir del juego?", 12: "Menu principal", 13: "Dejar esta partida?",
         14: "Acerca de", 15: "Bolos de diez\nVersion 1.0", 16: "Reiniciar", 17: "Borrar todos los datos?",
         20: "Jugar con sonido?", 21: "Repeticion", 22: "Repeticion guardada.",
         23: "Guardar esta repeticion?", 24: "Atras", 25: "", 26: "Salir", 27: "OK", 28: "No", 29: "Si",
         30: "Bolos", 31: "Jugar", 32: "Nueva partida", 33: "Repeticiones", 34: "Records", 35: "Opciones",
         36: "Ayuda", 37: "Acerca de", 38: "Salir",
         41: "Normal", 42: "Reto de spares", 43: "Supervivencia", 44: "Dos jugadores", 45: "Practica",
         51: "Jugador", 52: "Rival", 53: "Bola", 54: "Mano", 55: "Aspecto", 56: "Empezar",
         57: "Izquierda", 58: "Derecha", 59: "Ninguno", 60: "Azar", 63: "Partida",
         71: "Sonido", 72: "Consejos", 73: "Nombre", 74: "Idioma", 75: "Borrar datos", 76: "Si", 77: "No",
         81: "Reglas", 82: "Controles", 83: "Modos", 84: "Puntuacion",
         85: "Derriba los diez bolos. Cada frame tiene dos tiros; el decimo puede tener tres.",
         86: "Izquierda/derecha: posicion y punteria. Seleccion: fuerza, punteria y efecto. Tecla "
             "derecha: pausa.",
         87: "Normal: diez frames. Reto de spares: limpia 13 posiciones. Supervivencia: juega hasta un "
             "frame abierto.",
         88: "Strike: 10 mas los dos tiros siguientes. Spare: 10 mas el tiro siguiente. 300 es perfecto.",
         89: "Seguir", 90: "Pausa", 91: "Continuar", 92: "Instrucciones", 93: "Interrumpido",
         94: "Siguiente", 95: "Reiniciar", 96: "Tutorial", 97: "Fin de partida",
         101: "English", 102: "Espanol", 103: "Francais", 104: "Deutsch", 105: "Italiano",
         111: "Mejores puntos", 112: "Medias", 113: "Medallas", 114: "Premios", 115: "Puntos",
         116: "5 strikes seguidos", 117: "Split 7-10 hecho", 118: "Partida perfecta", 119: "Reto 1000",
         120: "1000 puntos",
         131: "vacio", 132: "Vista previa", 133: "Reproducir", 134: "Hueco", 135: "Guardar",
         140: "Tu nombre",
         141: "Diez frames contra tu rival. Strikes y spares dan bonus.",
         142: "Reto: limpia cada posicion en tres tiros. Supervivencia: juega hasta un frame abierto. "
              "Practica: 1-0 ponen los bolos."},
    63: {10: "Quitter", 11: "Quitter le jeu ?", 12: "Menu principal", 13: "Quitter cette partie ?",
         14: "A propos", 15: "Bowling a dix quilles\nVersion 1.0", 16: "Reinitialiser",
         17: "Effacer toutes les donnees ?", 20: "Jouer avec le son ?", 21: "Ralenti",
         22: "Ralenti enregistre.", 23: "Enregistrer ce ralenti ?", 24: "Retour", 25: "", 26: "Quitter",
         27: "OK", 28: "Non", 29: "Oui", 30: "Bowling", 31: "Jouer", 32: "Nouvelle partie", 33: "Ralentis",
         34: "Records", 35: "Options", 36: "Aide", 37: "A propos", 38: "Quitter",
         41: "Standard", 42: "Defi spares", 43: "Survie", 44: "Deux joueurs", 45: "Entrainement",
         51: "Joueur", 52: "Adversaire", 53: "Boule", 54: "Main", 55: "Apparence", 56: "Commencer",
         57: "Gauche", 58: "Droite", 59: "Aucun", 60: "Hasard", 63: "Partie",
         71: "Son", 72: "Conseils", 73: "Nom", 74: "Langue", 75: "Effacer", 76: "Oui", 77: "Non",
         81: "Regles", 82: "Commandes", 83: "Modes", 84: "Score",
         85: "Renversez les dix quilles. Chaque frame a deux lancers ; la dixieme peut en avoir trois.",
         86: "Gauche/droite : position et visee. Selection : force, visee et effet. Touche droite : pause.",
         87: "Standard : dix frames. Defi spares : 13 configurations. Survie : jusqu'a la premiere frame "
             "ouverte.",
         88: "Strike : 10 plus les deux lancers suivants. Spare : 10 plus le lancer suivant. 300 est "
             "parfait.",
         89: "Suite", 90: "Pause", 91: "Reprendre", 92: "Instructions", 93: "Interrompu", 94: "Suivant",
         95: "Recommencer", 96: "Tutoriel", 97: "Partie finie",
         101: "English", 102: "Espanol", 103: "Francais", 104: "Deutsch", 105: "Italiano",
         111: "Meilleurs scores", 112: "Moyennes", 113: "Medailles", 114: "Trophees", 115: "Points",
         116: "5 strikes de suite", 117: "Split 7-10 reussi", 118: "Partie parfaite", 119: "Defi 1000",
         120: "1000 points",
         131: "vide", 132: "Apercu", 133: "Revoir", 134: "Case", 135: "Enregistrer",
         140: "Ton nom",
         141: "Dix frames contre votre adversaire. Strikes et spares donnent un bonus.",
         142: "Defi : abattez chaque configuration en trois lancers. Survie : jusqu'a une frame ouverte. "
              "Entrainement : 1-0 placent les quilles."},
    64: {10: "Esci", 11: "Uscire dal gioco?", 12: "Menu principale", 13: "Lasciare questa partita?",
         14: "Info", 15: "Bowling a dieci birilli\nVersione 1.0", 16: "Azzera",
         17: "Cancellare tutti i dati?", 20: "Giocare con l'audio?", 21: "Replay", 22: "Replay salvato.",
         23: "Salvare questo replay?", 24: "Indietro", 25: "", 26: "Esci", 27: "OK", 28: "No", 29: "Si",
         30: "Bowling", 31: "Gioca", 32: "Nuova partita", 33: "Replay", 34: "Record", 35: "Opzioni",
         36: "Aiuto", 37: "Info", 38: "Esci",
         41: "Standard", 42: "Sfida spare", 43: "Sopravvivenza", 44: "Due giocatori", 45: "Allenamento",
         51: "Giocatore", 52: "Avversario", 53: "Palla", 54: "Mano", 55: "Aspetto", 56: "Inizia",
         57: "Sinistra", 58: "Destra", 59: "Nessuno", 60: "Casuale", 63: "Partita",
         71: "Audio", 72: "Consigli", 73: "Nome", 74: "Lingua", 75: "Cancella dati", 76: "Si", 77: "No",
         81: "Regole", 82: "Comandi", 83: "Modi", 84: "Punteggio",
         85: "Abbatti tutti e dieci i birilli. Ogni frame ha due tiri; il decimo puo averne tre.",
         86: "Sinistra/destra: posizione e mira. Selezione: forza, mira ed effetto. Tasto destro: pausa.",
         87: "Standard: dieci frame. Sfida spare: 13 configurazioni. Sopravvivenza: fino al primo frame "
             "aperto.",
         88: "Strike: 10 piu i due tiri seguenti. Spare: 10 piu il tiro seguente. 300 e perfetto.",
         89: "Avanti", 90: "Pausa", 91: "Riprendi", 92: "Istruzioni", 93: "Interrotto", 94: "Successivo",
         95: "Ricomincia", 96: "Tutorial", 97: "Partita finita",
         101: "English", 102: "Espanol", 103: "Francais", 104: "Deutsch", 105: "Italiano",
         111: "Migliori punteggi", 112: "Medie", 113: "Medaglie", 114: "Premi", 115: "Punti",
         116: "5 strike di fila", 117: "Split 7-10 fatto", 118: "Partita perfetta", 119: "Sfida 1000",
         120: "1000 punti",
         131: "vuoto", 132: "Anteprima", 133: "Riproduci", 134: "Slot", 135: "Salva",
         140: "Il tuo nome",
         141: "Dieci frame contro il tuo avversario. Strike e spare danno un bonus.",
         142: "Sfida: abbatti ogni configurazione in tre tiri. Sopravvivenza: fino a un frame aperto. "
              "Allenamento: 1-0 mettono i birilli."},
}


def menu_texts(g):
    """The menus of one language: item 0 its font, item 1 the name field, then the texts by id."""
    items = {2: fontmap(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL),
             3: glyphs(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xffffff)}
    items[0] = font(2, 3)
    items[1] = text_field(core(8, 0, 160, 16, fill=0x000000), view(core(0, 0, 2, 12, fill=0xffffff)),
                          actor2(core(0, 0, 150, 14), text(''), ref(0)))
    assert set(LANGUAGE_TEXTS[g]) == set(EN), sorted(set(EN) ^ set(LANGUAGE_TEXTS[g]))
    for i, s in LANGUAGE_TEXTS[g].items():
        items[i] = text(s)
    return items


def main():
    os.makedirs(OUT, exist_ok=True)
    groups = {0: group0(), 2: sounds([72, 76, 79, 84]), 3: sounds([60]), 4: sounds([55, 64, 67])}
    for g in range(5, 13):
        groups[g] = unit_bundle(g)
    for g in range(17, 25):
        groups[g] = level_group(g)
    groups[25] = group25()
    groups[50] = group50()
    for g in LANGUAGE_TEXTS:
        groups[g] = menu_texts(g)
    for g in sorted(groups):
        size = write_group(g, groups[g])
        print('%2d.0  %3d items  %6d bytes' % (g, max(groups[g]) + 1, size))


if __name__ == '__main__':
    main()
