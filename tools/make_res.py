#!/usr/bin/env python3
"""Writes the game's data files (/res/... in the MIDlet jar) into src/main/resources/res/.

Run from the repository root:

    python3 tools/make_res.py [--text DIR] [--out DIR]

Every data file the game reads is written: placeholder art (PNG images of one flat
colour per kind), short silent sounds, and the real level data (tracks, objects, enemies). The language
files res/<lang>.loc are written from tools/text/<lang>.txt (106 lines, line i = string i, a literal
backslash-n stands for a newline), one for each text file that exists. Standard library only.
"""
import argparse
import math
import os
import random
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))

# ---------------------------------------------------------------------------------------------
# Byte formats

def png(w, h, rgb, alpha=255, top=None):
    """A w x h PNG of one colour; alpha < 255 makes it translucent; with `top` only the first
    `top` rows are painted and the rest is transparent."""
    rgba = alpha < 255 or top is not None
    row_on = bytes(rgb) + (bytes([alpha]) if rgba else b'')
    row_off = bytes(4)
    raw = b''.join(b'\0' + (row_on if top is None or y < top else row_off) * w for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 6 if rgba else 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def variants(w, h, rgb, alpha=255, top=None):
    """The 12 scaled images of a sprite: 0 the nearest (w x h) down to 11 the farthest."""
    out = []
    for i in range(12):
        f = (12 - i) / 12
        out.append(png(max(1, round(w * f)), max(1, round(h * f)), rgb, alpha,
                       None if top is None else max(1, round(top * f))))
    return out


def archive(entries):
    """ResourceArchive: u16 count, u16 size per entry (read as short, so <= 32767), the entries."""
    for e in entries:
        assert len(e) <= 32767, 'archive entry too large: %d bytes' % len(e)
    return (struct.pack('>H', len(entries)) + b''.join(struct.pack('>H', len(e)) for e in entries)
            + b''.join(entries))


def resource(data):
    """GameScreen.readResource: u16 length, one ignored byte, the data."""
    return struct.pack('>HB', len(data), 0) + data


def frame_sets(sets):
    """SpriteAnimation.getFrames: entry 0 = s32 keys, entry k+1 = image of key k.
    `sets` is a list of (first key, [images]); the n-th image gets key | n << 24."""
    keys, images = [], []
    for key, imgs in sets:
        for n, img in enumerate(imgs):
            keys.append(key | n << 24)
            images.append(img)
    return archive([b''.join(struct.pack('>i', k) for k in keys)] + images)


def java_utf(s):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8 of the UTF-16 code units."""
    units = struct.unpack('>%dH' % (len(s.encode('utf-16-be')) // 2), s.encode('utf-16-be'))
    out = bytearray()
    for u in units:
        if 0 < u < 0x80:
            out.append(u)
        elif u < 0x800:
            out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else:
            out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    assert len(out) <= 65535
    return struct.pack('>H', len(out)) + bytes(out)


def silent_wav(seconds=0.1, rate=8000):
    """A short silent WAV: 8 kHz, 8-bit unsigned, mono PCM."""
    data = b'\x80' * int(seconds * rate)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def shade(rgb, k):
    """The colour darkened by k * 8 percent (tells animation frames apart)."""
    return tuple(int(c * (1 - 0.08 * k)) for c in rgb)

# ---------------------------------------------------------------------------------------------
# Colours, one per kind

SHADOW = (0x22, 0x22, 0x22)                 # drawn translucent (alpha 0x55), like the code's own shadows
PLAYER = (0xFF, 0x8C, 0x00)                 # player on foot (and respawn jump); riding and level 10 below
PLAYER_RIDE = (0xFF, 0x60, 0x00)
PLAYER_10 = (0xFF, 0xB0, 0x50)
ENEMIES = {57: (0x20, 0xA0, 0x60),          # turtle   (enemies: greens and magentas, never orange/yellow)
           63: (0xE0, 0x20, 0x40),          # crab
           69: (0x90, 0x40, 0xA0),          # rat
           75: (0xD0, 0x20, 0xA0),          # penguin
           81: (0xF0, 0x80, 0xC0)}          # polar bear
FRUIT, MASK, LIFE, CLOCK = (0xFF, 0xE0, 0x00), (0xA0, 0x40, 0xF0), (0xFF, 0x60, 0xB0), (0x40, 0xC0, 0xFF)
GOAL, GOAL_PART = (0x00, 0xF0, 0xC0), (0x00, 0xA0, 0x90)
HUD_GLYPH = (0xFF, 0xF0, 0xA0)
DIALOG = (0x20, 0x80, 0x90)
MENU = (0x28, 0x50, 0x8C)
ARROW = (0xFF, 0xE0, 0x40)

# ---------------------------------------------------------------------------------------------
# Sprite images (global image table 0..107) and the animation sets of sprites.dat

def global_images():
    """Per global image: (w, h, colour, variant count, alpha)."""
    g = {}

    def put(first, last, w, h, rgb, n=12, alpha=255):
        for i in range(first, last + 1):
            g[i] = (w, h, shade(rgb, (i - first) % 3) if alpha == 255 else rgb, n, alpha)
    put(0, 0, 20, 6, SHADOW, alpha=0x55)     # shadow of the player
    put(1, 1, 24, 7, SHADOW, alpha=0x55)     # shadow of the enemies
    put(2, 2, 12, 4, SHADOW, alpha=0x55)     # shadow of the items
    put(3, 33, 18, 34, PLAYER)
    put(34, 45, 26, 30, PLAYER_RIDE)
    put(46, 56, 20, 34, PLAYER_10)
    sizes = {57: (22, 14), 63: (24, 14), 69: (20, 12), 75: (16, 22), 81: (28, 24)}
    for first, (w, h) in sizes.items():
        put(first, first + 5, w, h, ENEMIES[first])
    put(87, 88, 24, 36, PLAYER, n=1)         # respawn jump, drawn unscaled
    put(89, 91, 8, 8, (0x80, 0x80, 0x80), n=1)   # not loaded by any caller
    put(92, 94, 20, 28, GOAL)
    put(95, 98, 10, 10, FRUIT)
    put(99, 102, 14, 18, MASK)
    put(103, 103, 14, 14, LIFE)
    put(104, 104, 14, 14, CLOCK)
    put(105, 107, 8, 8, GOAL_PART)
    return [g[i] for i in range(108)]


# The SpriteAnimation.loadImages calls (start, part, count) and the frame-set file of each
LOAD_CALLS = [(0, 0, 3), (3, 0, 31), (34, 35, 12), (46, 35, 11), (57, 58, 6), (63, 58, 6), (69, 58, 6),
              (75, 58, 6), (81, 58, 6), (87, 58, 2), (92, 58, 3), (95, 58, 4), (99, 58, 4), (103, 58, 1),
              (104, 58, 1), (105, 58, 3)]
SET_FILES = {57: 'sprites_turtle.dat', 63: 'sprites_crab.dat', 69: 'sprites_rat.dat',
             75: 'sprites_penguin.dat', 81: 'sprites_polarbear.dat'}


def sprite_image_files(glob):
    """sprite_images_part1..3.dat and the sprites_*.dat frame sets."""
    table = bytearray([len(glob)])
    for w, h, rgb, n, a in glob:
        table += bytes([255]) if n == 1 else bytes([n, 0xFF])   # no extra image indices
    nearest = [png(w, h, rgb, a) for w, h, rgb, n, a in glob]
    files = {'sprite_images_part1.dat': archive([bytes(table)] + nearest[0:34]),
             'sprite_images_part2.dat': archive(nearest[34:57]),
             'sprite_images_part3.dat': archive(nearest[57:108])}
    sets = {}
    for start, part, count in LOAD_CALLS:
        for e in range(count):
            w, h, rgb, n, a = glob[start + e]
            if n > 1:
                sets.setdefault(SET_FILES.get(start, 'sprites_common.dat'), []).append(
                    (e | start << 8 | part << 16, variants(w, h, rgb, a)))
    for name in ['sprites_common.dat'] + list(SET_FILES.values()):
        files[name] = frame_sets(sets[name])
    return files


def anim_set(sequences):
    """A sprites.dat set: u8 count; per sequence u8 shadow image, s8 shadow y, u8 frame count,
    per frame u8 image, u8 duration / 10 ms, s8 transform, s8 dx, s8 dy."""
    out = bytearray([len(sequences)])
    for shadow, frames in sequences:
        out += struct.pack('>BbB', shadow, 0, len(frames))
        for image, ms, transform in frames:
            out += struct.pack('>BBbbb', image, ms // 10, transform, 0, 0)
    return bytes(out)


def player_set(first, groups):
    """The player's sequences (Player2.ANIM_*): 0 run, 1 jump, 2 spin, 3 hurt, 4 finish;
    `groups` = image count of each."""
    seqs, g = [], first
    for n in groups:
        seqs.append((0, [(g + i, 100, 0) for i in range(n)]))
        g += n
    return anim_set(seqs)


def enemy_set(g):
    """0 walk left, 1 walk right (mirrored), 2 walk towards, 3 walk away, 4 turn across, 5 turn along."""
    return anim_set([(1, [(g, 150, 0), (g + 1, 150, 0)]), (1, [(g, 150, 2), (g + 1, 150, 2)]),
                     (1, [(g + 2, 150, 0), (g + 3, 150, 0)]), (1, [(g + 4, 150, 0)]),
                     (1, [(g + 5, 200, 0)]), (1, [(g + 5, 200, 0)])])


def item_set(first, count, ms):
    return anim_set([(2, [(first + i, ms, 0) for i in range(count)])])


def sprites_dat():
    sets = [player_set(3, [6, 6, 8, 5, 6]),              # 0: on foot, globals 3..33
            player_set(34, [3, 2, 3, 2, 2]),             # 1: riding, 34..45
            player_set(46, [3, 2, 2, 2, 2])]             # 2: level 10, 46..56
    sets += [enemy_set(g) for g in (57, 63, 75, 81, 69)]  # 3..7: Enemy.animationSequence 0..4
    sets += [anim_set([(0, [(87, 150, 0), (88, 150, 0)])]),   # 8 respawn jump
             item_set(92, 3, 200),                        # 9 goal (26)
             item_set(103, 1, 100),                       # 10 life (21)
             item_set(95, 4, 80),                         # 11 fruit (22..25, 29)
             item_set(99, 4, 100),                        # 12 mask (20)
             item_set(104, 1, 100),                       # 13 clock (27)
             item_set(105, 3, 120)]                       # 14 the goal's body parts
    return archive(sets)

# ---------------------------------------------------------------------------------------------
# Crate types (crate_textures.dat)

CRATE_COLOURS = [(0xB0, 0x70, 0x30), (0xC8, 0x90, 0x48), (0xE0, 0xA0, 0x60), (0xD0, 0x20, 0x10),
                 (0x20, 0xE0, 0x20), (0xE8, 0xC0, 0x60), (0x8C, 0x8C, 0x98), (0x30, 0x70, 0xE0),
                 (0xF0, 0xF0, 0xF0), (0xE0, 0x30, 0x20), (0xF0, 0x40, 0x30), (0xFF, 0x50, 0x40)]
# textures: 0 plain, 1 "?" crate, 2 life crate, 3 TNT, 4 nitro, 5 bounce, 6 iron, 7 checkpoint,
#           8 detonator, 9..11 TNT counting 3, 2, 1
ITEM = 12


def crate_tables():
    """(mesh index, next type) of the 42 types; mesh 12 = an item, next -1 = none."""
    t = {0: (0, 22), 1: (0, 23), 2: (1, 20), 3: (3, 41), 4: (4, -1), 5: (5, 30), 6: (6, 6), 7: (7, -1),
         8: (2, 21), 9: (1, 27), 10: (0, 29), 11: (0, 24), 12: (0, 25), 28: (8, -1),
         39: (11, 39), 40: (10, 40), 41: (9, 41)}
    for i in range(13, 20):
        t[i] = (0, -1)                      # empty crates
    for i in (20, 21, 22, 23, 24, 25, 26, 27, 29):
        t[i] = (ITEM, -1)
    for i in range(30, 39):
        t[i] = (5, i + 1 if i < 38 else -1)  # bounce crates step 30 -> 38, then break
    mesh = bytes(t[i][0] for i in range(42))
    nxt = struct.pack('>42b', *[t[i][1] for i in range(42)])
    return mesh, nxt

# ---------------------------------------------------------------------------------------------
# Tracks (file `l`)

SEG_PTR = [0, 351, 747, 1143, 1546, 1942, 2338, 2734, 3130, 3526]
POINTS = [53, 60, 60, 61, 60, 60, 60, 60, 60, 70]
L_SIZE = 3987                               # up to level 9's delta_ptr (3986)


def make_track(n, seed, hills):
    """A closed loop of n points ~100 units apart: a wavy circle resampled at equal arc length,
    with gentle hills (y up) of amplitude about `hills`."""
    rng = random.Random(seed)
    k1, k2 = rng.choice([2, 3]), rng.choice([4, 5])
    e1, e2 = rng.uniform(0.06, 0.09), rng.uniform(0.02, 0.03)
    p1, p2 = rng.uniform(0, 6.28), rng.uniform(0, 6.28)
    dense = []
    for i in range(4000):
        t = 2 * math.pi * i / 4000
        r = 1 + e1 * math.cos(k1 * t + p1) + e2 * math.cos(k2 * t + p2)
        dense.append((r * math.sin(t), r * math.cos(t)))
    cum = [0.0]
    for i in range(4000):
        (ax, az), (bx, bz) = dense[i], dense[(i + 1) % 4000]
        cum.append(cum[-1] + math.hypot(bx - ax, bz - az))
    total, scale = cum[-1], n * 100 / cum[-1]
    m1, m2, q1, q2 = rng.choice([2, 3]), rng.choice([5, 6]), rng.uniform(0, 6.28), rng.uniform(0, 6.28)
    pts, j = [], 0
    for i in range(n):
        s = total * i / n
        while cum[j + 1] < s:
            j += 1
        f = (s - cum[j]) / (cum[j + 1] - cum[j])
        (ax, az), (bx, bz) = dense[j], dense[(j + 1) % 4000]
        a = 2 * math.pi * i / n
        y = hills * math.sin(m1 * a + q1) + hills * 0.35 * math.sin(m2 * a + q2)
        pts.append((round((ax + f * (bx - ax)) * scale), round(y), round((az + f * (bz - az)) * scale)))
    return pts


def tracks():
    data = bytearray(L_SIZE)
    for level, (ptr, n) in enumerate(zip(SEG_PTR, POINTS)):
        pts = make_track(n, 1000 + level, 8 if level in (6, 7, 8) else 14 if level == 0 else 20)
        block = struct.pack('>hh', 3 * n + 1, 0) + b''.join(struct.pack('>hhh', *p) for p in pts)
        assert ptr + len(block) <= (SEG_PTR + [L_SIZE])[level + 1]
        data[ptr:ptr + len(block)] = block
    return resource(bytes(data))


def sine_table():
    """File `m`: sin(d) * 32768 for d = 0..89, two bytes each, high byte first."""
    return resource(b''.join(struct.pack('>H', round(math.sin(math.radians(d)) * 32768)) for d in range(90)))

# ---------------------------------------------------------------------------------------------
# Levels: objects.dat and enemies.dat

DIVISOR = 8                                  # slots per track segment: a slot is 512 track units
SLOT = 4096 // DIVISOR
SECTION = 8192                               # the levels 1..9 are built of sections of 2 segments


class Level:
    def __init__(self, width):
        self.width, self.objects, self.holes, self.enemies = width, [], [], []

    def obj(self, y, col, kind, h=0):
        assert y % SLOT == 0 and 0 <= col < self.width
        self.objects.append((y, -h, col, kind))

    def hole(self, y, col, cols, slots):
        assert y % SLOT == 0 and col + cols <= self.width and (1024 + (slots - 1) * 4096) // DIVISOR < 1200
        self.holes.append((y, col, cols, slots))

    def enemy(self, y, col, col2, y2, flags, speed):
        """flags: bit 0 chases the player inside its box, bit 1 walks along the track."""
        assert y & 4095 <= 255 and y2 & 4095 <= 255 and 0 <= col <= col2 <= self.width
        self.enemies.append((y, col, col2, y2, flags, speed))

    def fruit_line(self, y, col, kinds):
        for i, kind in enumerate(kinds):
            self.obj(y + i * SLOT, col, kind)

    def objects_entries(self):
        objs = sorted(self.objects)            # by track position; a stack's upper crate first
        head = struct.pack('>4H', len(objs), len(self.holes), DIVISOR, self.width)
        body = b''.join(struct.pack('>5B', kind, col, -h, y >> 12, (y & 4095) // SLOT)
                        for y, h, col, kind in objs)
        holes = b''.join(struct.pack('>6B', 0, col, cols, slots, y >> 12, (y & 4095) // SLOT)
                         for y, col, cols, slots in sorted(self.holes))
        return [head, body, holes]

    def enemies_entry(self):
        out = bytearray([len(self.enemies)])
        for y, col, col2, y2, flags, speed in sorted(self.enemies):
            out += bytes([0, col, y >> 12, y & 4095, col2, y2 >> 12, y2 & 4095, flags, 1, speed])
        return bytes(out)


def tutorial():
    """Level 1: the objects each hint of GameScreen.hintPositions talks about, just after it."""
    lv = Level(9)
    lv.obj(4608, 4, 13)                                  # 50 jump: one crate in the middle
    for c in (3, 4, 5):                                  # 6000 steer: iron crates in the middle
        lv.obj(9728, c, 6)
    for c, k in ((2, 0), (4, 0), (6, 0)):                # 11000 crates: crates with fruit, a stack
        lv.obj(14848, c, k)
    lv.obj(17920, 4, 1, 1)
    lv.obj(17920, 4, 11)
    lv.fruit_line(24576, 4, [22, 22, 23, 24, 25])        # 21000 fruit
    lv.obj(27648, 4, 29)
    lv.obj(34816, 4, 2)                                  # 31000 masks: a mask crate, a mask
    lv.obj(37376, 2, 20)
    lv.enemy(45056, 1, 8, 49152, 0, 32)                  # 40000 enemies: one walks across,
    lv.enemy(53248, 2, 2, 57344, 2, 25)                  # one along the track
    lv.hole(60928, 0, 9, 2)                              # 57000 holes: a hole, fruit above it
    lv.obj(61440, 4, 22, 2)
    for c, k in ((2, 0), (4, 3), (6, 0)):                # 65000 TNT
        lv.obj(68608, c, k)
    lv.obj(79872, 4, 7)                                  # 76000 checkpoint
    for c, k in ((2, 0), (3, 13), (4, 1), (5, 13), (6, 0)):   # 94500 spin: a row of crates,
        lv.obj(98304, c, k)
    lv.enemy(102400, 0, 9, 106496, 1, 30)                # an enemy that chases
    lv.obj(111616, 3, 5)                                 # 108000 bounce and iron crates
    lv.obj(111616, 5, 6)
    lv.obj(114688, 4, 30)
    lv.fruit_line(120832, 2, [22, 22, 23])
    lv.hole(126976, 0, 5, 3)                             # half the road: jump or steer right
    lv.obj(132096, 6, 8)                                 # life crate
    lv.obj(142848, 0, 4)                                 # 139000 nitro, then the detonator
    lv.obj(142848, 1, 4)
    lv.obj(142848, 6, 22)
    lv.obj(147456, 7, 28)
    lv.enemy(151552, 5, 9, 155648, 3, 25)                # chases, walking along
    lv.hole(157696, 0, 9, 2)
    lv.obj(163840, 2, 0, 2)                              # a stack of three
    lv.obj(163840, 2, 1, 1)
    lv.obj(163840, 2, 13)
    lv.obj(168960, 6, 21)
    lv.obj(172032, 4, 7)
    lv.obj(180224, 4, 27)                                # 176500 clock
    lv.obj(192512, 4, 26)                                # 188000 goal
    return lv


# Levels 2..10 (index 1..9), one letter per section of 8192 track units from 8192 on:
#  C clock  K checkpoint  G goal  - nothing   c crates  s stack  f fruit  m mask  l life  b bounce
#  i iron  t TNT  n nitro + detonator  h hole  p half hole  e enemy across  a along  x chases  y both
PLANS = {1: 'Cfceshfa-Kcmtfxhbcslf-G',
         2: 'Cfccefsacf-Kcfxcsbfmlcfc-G',
         3: 'Cfcehsfapc-Kmtfxhbclfnsf-G',
         4: 'Cfcexhsfibaf-Kcmtfphlcnys-G',
         5: 'Cfccefsacfa-Kcfxcsbfmlcfc-G',
         6: 'Cfcehfsaic-Kmtfxhbclfpnsf-G',
         7: 'Cfceshfaptc-Kmcfxhbslfnyf-G',
         8: 'Cfccefsacfb-Kcfxcsbfmlcyf-G',
         9: 'Cfcehsfaipc-Kmtfxhbslfncyhfe-G'}
WIDTHS = [9, 9, 9, 9, 9, 9, 7, 7, 7, 9]


def planned_level(level):
    w = WIDTHS[level]
    lv, mid = Level(w), w // 2
    for k, letter in enumerate(PLANS[level]):
        y = SECTION * (k + 1)
        rng = random.Random(level * 100 + k)
        side = rng.choice([0, 1])                    # 0: left side, 1: right side
        near_side = [0, 1] if side == 0 else [w - 2, w - 1]
        far_col = w - 2 if side == 0 else 1
        if letter == 'C':
            lv.obj(y + 1024, mid, 27)
        elif letter == 'K':
            lv.obj(y + 1024, mid, 7)
        elif letter == 'G':
            lv.obj(y + 2048, mid, 26)
        elif letter == 'c':                              # 2 or 3 side by side, at a side or the middle
            n = rng.choice([2, 3])
            first = rng.choice([0, (w - n) // 2, w - n])
            for c in range(first, first + n):
                lv.obj(y + 1024, c, rng.choice([0, 0, 1, 10, 11, 12, 13]))
        elif letter == 's':
            c = rng.randrange(1, w - 1)
            lv.obj(y + 1024, c, rng.choice([0, 1]), 1)
            lv.obj(y + 1024, c, 13)
            lv.obj(y + 1024, c + 1, 11)
        elif letter == 'f':
            lv.fruit_line(y, rng.randrange(w), rng.choice([[22, 22, 23, 22, 24], [22, 23, 24, 25, 29]]))
        elif letter == 'm':
            lv.obj(y + 1024, rng.randrange(w), 2)
            lv.obj(y + 3072, rng.randrange(w), 20)
        elif letter == 'l':
            lv.obj(y + 1024, rng.randrange(w), rng.choice([8, 21]))
        elif letter == 'b':
            lv.obj(y + 1024, mid, rng.choice([5, 30, 32]))
            lv.obj(y + 1024, mid + 1, 6)
        elif letter == 'i':
            for c in (mid - 1, mid, mid + 1):
                lv.obj(y + 1024, c, 6)
        elif letter == 't':
            lv.obj(y + 1024, mid, 3)
            lv.obj(y + 1024, near_side[0], 0)
        elif letter == 'n':
            for c in near_side:
                lv.obj(y + 1024, c, 4)
            lv.obj(y + 1024 + 8 * SLOT, far_col, 28)     # 8 slots on: within explodeNear's 15
        elif letter == 'h':
            lv.hole(y + 1024, 0, w, 2)
            lv.obj(y + 1024 + SLOT, mid, 22, 2)          # fruit above the hole, taken in the jump
        elif letter == 'p':
            lv.hole(y + 1024, 0 if side == 0 else w - (w + 1) // 2, (w + 1) // 2, 3)
        elif letter in 'eaxy':
            flags = {'e': 0, 'a': 2, 'x': 1, 'y': 3}[letter]
            speed = rng.randrange(24, 40) if flags & 2 == 0 else rng.randrange(20, 30)
            if flags & 2:
                c = rng.randrange(1, w)
                lv.enemy(y, c, w if flags & 1 else c, y + 4096, flags, speed)
            else:
                lv.enemy(y, 0 if flags & 1 else 1, w if flags & 1 else w - 1, y + 4096, flags, speed)
    return lv


def levels():
    lvs = [tutorial()] + [planned_level(i) for i in range(1, 10)]
    for i, lv in enumerate(lvs):
        loop = POINTS[i] * 4096
        goal = [o[0] for o in lv.objects if o[3] == 26]
        assert len(goal) == 1 and 150000 <= goal[0] <= loop - 20000, (i, goal, loop)
        assert all(o[0] < loop for o in lv.objects) and len(lv.enemies) >= 2
    return lvs

# ---------------------------------------------------------------------------------------------
# The rest of the files


def gradient(near, far):
    """100 RGB triples from near to far, every other band of 4 a little darker (shows motion)."""
    out = bytearray()
    for i in range(100):
        c = [round(a + (b - a) * i / 99) for a, b in zip(near, far)]
        out += bytes(shade(c, 1) if i // 4 % 2 else c)
    return bytes(out)


def sounds():
    """sg.dat: 16 pairs of (MIME 0 wav, loop count, channel, preload 0) and a silent WAV.
    14 menu music is endless background music (channel 0, played under "Music"); the rest, the
    title tune 11 among them (played when "Sound" is switched on), are sounds played once (channel 1)."""
    entries = []
    for i in range(16):
        music = i == 14
        entries += [struct.pack('>4b', 0, -1 if music else 1, 0 if music else 1, 0), silent_wav()]
    return archive(entries)


def bubble(w=60, h=12):
    """dialog_images.dat entry 13: the text bubble's tail, 1 bit per pixel, each row on new bytes."""
    out = bytearray([w, h])
    for r in range(h):
        bits = [1 if c >= r * 5 else 0 for c in range(w)] + [0] * (-w % 8)
        out += bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    return bytes(out)


def scenery(images):
    return frame_sets([(i, variants(*img)) for i, img in enumerate(images)])


def loc_file(path):
    with open(path, encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines and lines[-1] == '':
        lines.pop()
    if len(lines) != 106:
        raise SystemExit('%s: %d lines, expected 106' % (path, len(lines)))
    strings = [line.rstrip('\r').replace('\\n', '\n') for line in lines]
    return archive([struct.pack('>h', len(strings)) + b''.join(java_utf(s) for s in strings)])


def all_files(text_dir):
    files = {}
    files['splash_res.dat'] = archive([png(160, 64, (0x80, 0x80, 0x80)),       # track
                                       png(10, 10, (0xE0, 0x20, 0x20)),         # marker
                                       png(176, 120, (0x1E, 0x3C, 0x78)),       # header
                                       png(120, 60, (0x30, 0x50, 0xA0)),        # logo 1
                                       png(120, 60, (0xA0, 0x30, 0x50)),        # logo 2
                                       png(176, 88, (0x2A, 0x52, 0x98))])       # footer
    files['menu_res.dat'] = archive(
        [png(176, 35, shade(MENU, -i)) for i in range(6)]                      # background strips
        + [png(12, 7, ARROW), png(12, 7, ARROW), png(7, 12, ARROW), png(7, 12, ARROW),
           png(12, 7, (0x90, 0x90, 0x90))]                                     # more, up, left, right, more off
        + [png(36, 12, c) for c in ((0xA0, 0xA0, 0xA0), (0xCD, 0x7F, 0x32), (0xC0, 0xC0, 0xC0),
                                    (0xFF, 0xD7, 0x00))])                      # ratings: none, 1..3 stars
    files['sg.dat'] = sounds()
    files['l'] = tracks()
    files['m'] = sine_table()
    files['backdrops.dat'] = archive([png(64, 32, (0x2F, 0x5E, 0x4E)),          # jungle hills tile
                                      png(176, 6, (0x3B, 0x6B, 0x2A)),          # jungle horizon edge
                                      png(64, 40, (0xB8, 0xD8, 0xEE))])         # ice mountains tile
    files['gradients.dat'] = archive([gradient((0xD8, 0xB0, 0x78), (0x90, 0x68, 0x40)),   # jungle dirt
                                      gradient((0x98, 0xC0, 0xE0), (0x68, 0x90, 0xB8)),   # ice
                                      gradient((0x50, 0x68, 0x90), (0x18, 0x20, 0x38))])  # tunnel
    lvs = levels()
    files['objects.dat'] = archive([e for lv in lvs for e in lv.objects_entries()])
    files['enemies.dat'] = archive([lv.enemies_entry() for lv in lvs])
    glob = global_images()
    files.update(sprite_image_files(glob))
    files['sprites.dat'] = sprites_dat()
    files['scenery_images.dat'] = archive([bytes([0]), bytes([4, 3, 2]), bytes([24, 24, 16]),
                                           bytes([3, 3, 1])])
    files['scenery_jungle.dat'] = scenery([(40, 64, (0x1E, 0x6B, 0x1E)), (32, 24, (0x3A, 0x8A, 0x2A)),
                                           (28, 20, (0x7A, 0x7A, 0x6A)), (56, 80, (0x14, 0x50, 0x14))])
    files['scenery_ice.dat'] = scenery([(36, 56, (0x2F, 0x6F, 0x5F)), (16, 40, (0x8B, 0x5A, 0x2B)),
                                        (32, 24, (0xC8, 0xE8, 0xF8))])
    # tunnel: 0 wall beside the road; 1 roof, drawn from 173 below the road: only its top is painted
    files['scenery_tunnel.dat'] = scenery([(40, 140, (0x50, 0x5A, 0x6E)),
                                           (240, 313, (0x3C, 0x44, 0x58), 255, 20)])
    mesh, nxt = crate_tables()
    files['crate_textures.dat'] = archive([png(32, 32, c) for c in CRATE_COLOURS] + [mesh, nxt])
    widths = [10, 6, 9, 10, 10, 12, 9, 9, 10, 9, 6]                   # GameScreen.digitWidths
    files['hud_images.dat'] = archive([png(12, 12, FRUIT), png(12, 14, MASK), png(11, 12, PLAYER),
                                       png(15, 14, CLOCK)] + [png(w, 14, HUD_GLYPH) for w in widths])
    files['dialog_images.dat'] = archive([png(12, 7, (0x7C, 0x33, 0x07)), png(12, 7, (0x7C, 0x33, 0x07))]
                                         + [png(56, 39, shade(DIALOG, i % 3 - 1)) for i in range(2, 13)]
                                         + [bubble()])
    particles = [(6, 6, (0xA0, 0x60, 0x2A))] * 5 + [(10, 10, (0xE0, 0xE0, 0xE0))] * 3 \
        + [(6, 6, (0xFF, 0xFF, 0x80))] * 3 + [(6, 6, (0x40, 0xFF, 0x40))] * 5
    files['particle_images.dat'] = scenery(particles)
    files['particle_gfx.dat'] = archive([b''] * 16 + [png(12 + 4 * i, 12 + 4 * i, (0xFF, 0x60, 0x20))
                                                      for i in range(6)])
    for name in sorted(os.listdir(text_dir)) if os.path.isdir(text_dir) else []:
        if name.endswith('.txt'):
            files[name[:-4] + '.loc'] = loc_file(os.path.join(text_dir, name))
    return files


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--text', default=os.path.join(ROOT, 'tools', 'text'), help='folder of <lang>.txt')
    ap.add_argument('--out', default=os.path.join(ROOT, 'src', 'main', 'resources', 'res'))
    args = ap.parse_args()
    files = all_files(args.text)
    os.makedirs(args.out, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(args.out, name), 'wb') as f:
            f.write(data)
        print('%7d  %s' % (len(data), name))


if __name__ == '__main__':
    main()
