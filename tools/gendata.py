#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the cosine table, the texts, the frame
tables and cube runs, the placeholder images and the thirteen levels. Run from the project root:
python3 tools/gendata.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, pixel):
    """pixel(x, y) -> (r, g, b, a)"""
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def plain(name, width, height, colour):
    png(name, width, height, lambda x, y: colour + (255,))


def short(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def byte(*values):
    return b''.join(struct.pack('>b', v) for v in values)


# --- cosine table and texts -------------------------------------------------------------------
write('cos.bin', short(*[round(256 * math.cos(math.radians(d))) for d in range(181)]))

TEXTS = ['back', 'level select', 'continue', 'play', 'exit', 'help', 'new game', 'sound', 'on', 'off',
         'level ', 'clear', 'bonus', 'time', 'rank', 'level', 'next', 'retry', 'resume', 'exit', 'main menu',
         'Roll the cube to the exit of each level. Keys 1, 3, 7 and 9 or the arrows roll it one tile; '
         'it climbs a step of one tile and falls off edges. Press the way you climb again for a time '
         'bonus. Coins raise your rank. A light mark on the floor shrinks the cube to a third, a dark '
         'one grows it back. Crumbling tiles fall soon after you touch them. Slots move platforms. '
         'A ghost cube shows the way where you stop on a marked spot. A soft key pauses the game.',
         'Well done!\nYou have rolled through every level.\nThank you for playing.']
write('text.bin', short(len(TEXTS)) + b''.join(short(len(t)) + t.encode('ascii') for t in TEXTS))

# --- placeholder pictures -----------------------------------------------------------------------
plain('m.png', 96, 40, (70, 110, 160))
plain('logo_AMA.png', 64, 64, (150, 150, 150))
plain('edge_ex.png', 16, 16, (90, 90, 90))

# --- frame tables: per bank (images as (w, h), animations as lists of (image, delay, dx, dy)) ---
BANKS = [None] * 24
ROLL = {1: (13, -8), 2: (-13, 8), 3: (-13, -8), 4: (13, 8)}
cube = [[(0, 0, 0, 0)] * 2]
for anim in range(1, 9):
    dx, dy, n = ROLL[anim] + (8,) if anim <= 4 else (0, -16, 6)
    cube.append([(0, 0, dx * f // n, dy * f // n) for f in range(n)])
BANKS[0] = ([(26, 32)], cube)
BANKS[7] = ([(10, 10)], [[(0, 60, 23, 16), (0, 60, 23, 15), (0, 60, 23, 14), (0, 60, 23, 15)]])
BANKS[8] = ([(26, 16)], [[(0, 0, 0, 0)]])
BANKS[10] = ([(26, 24), (26, 24)], [[(0, 120, 0, 0), (1, 120, 0, 0)]])
BANKS[11] = ([(26, 32), (26, 32)], [[(0, 120, 0, 0), (1, 120, 0, 0)]])
BANKS[12] = ([(14, 8)] * 4, [[(k, 120, 6, 4) for k in range(4)]])
BANKS[14] = ([(26, 32)], [[(0, 0, 0, 0)]])
BANKS[15] = ([(14, 8)], [[(0, 0, 0, 0)]])
BANKS[16] = ([(14, 8)], [[(0, 0, 0, 0)]])
BANKS[22] = ([(10, 6)] * 3, [[(k, 0, 0, 0) for k in range(3)]])
BANKS[23] = ([(91, 24)], [[(0, 0, 0, 0)]])
frames = b''
for bank in BANKS:
    images, anims = bank or ([], [])
    frames += short(len(images)) + b''.join(short(w, h) for w, h in images) + short(len(anims))
    for anim in anims:
        frames += short(len(anim)) + b''.join(short(*f) for f in anim)
write('frames.bin', frames)


def top(x, y):
    return abs(x - 12.5) / 13 + abs(y - 7.5) / 8 <= 1


def face(x, y):
    """the cube drawn as runs: 1 top, 2 left, 3 right, 0 outside"""
    if top(x, y):
        return 1
    if x < 13 and 8 + 8 * x / 13 <= y < 24 + 8 * x / 13:
        return 2
    if x >= 13 and 16 - 8 * (x - 13) / 13 <= y < 32 - 8 * (x - 13) / 13:
        return 3
    return 0


runs = {1: [], 2: [], 3: []}
for y in range(32):
    x = 0
    while x < 26:
        f = face(x, y)
        end = x
        while end + 1 < 26 and face(end + 1, y) == f:
            end += 1
        if f:
            runs[f].append((x, y, end))
        x = end + 1
colours = {1: 2, 2: 8, 3: 13}
write('data0.bin', short(1) + byte(3) + b''.join(
    byte(colours[f]) + short(len(runs[f])) + b''.join(byte(*r) for r in runs[f]) for f in (1, 2, 3)))


def strip(bank, pixel, packs=1):
    images = BANKS[bank][0]
    width, height = sum(w for w, h in images), max(h for w, h in images)

    def at(x, y):
        for k, (w, h) in enumerate(images):
            if x < w:
                return pixel(k, x, y % h, y // h)
            x -= w
    png('bank%d.png' % bank, width, height * packs, at)


CLEAR = (0, 0, 0, 0)
strip(7, lambda k, x, y, p: (240, 200, 40, 255) if (x - 4.5) ** 2 + (y - 4.5) ** 2 <= 20 else CLEAR)
strip(8, lambda k, x, y, p: (255, 255, 255, 255) if abs(x - 12.5) / 8 + abs(y - 7.5) / 5 <= 1 else CLEAR)
for bank, colour in ((10, (150, 110, 60)), (11, (120, 80, 40)), (14, (170, 120, 90))):
    height = BANKS[bank][0][0][1]
    strip(bank, lambda k, x, y, p, c=colour, h=height: tuple(v - 30 * k for v in c) + (255,)
          if top(x, y) or (8 + 8 * min(x, 25 - x) / 13 <= y < h - 8 + 8 * min(x, 25 - x) / 13) else CLEAR)
strip(12, lambda k, x, y, p: (200, 60 * k, 200, 255) if abs(x - 6.5) / 7 + abs(y - 3.5) / 4 <= 1 else CLEAR)
strip(15, lambda k, x, y, p: (220, 40, 40, 255) if abs(x - 6.5) / 7 + abs(y - 3.5) / 4 <= 1 else CLEAR)
strip(16, lambda k, x, y, p: (120, 20, 20, 255) if abs(x - 6.5) / 7 + abs(y - 3.5) / 4 <= 1 else CLEAR)
strip(22, lambda k, x, y, p: (80, 200, 255, 255) if abs(x - 4.5) / 5 + abs(y - 2.5) / (1 + k) <= 1 else CLEAR)

# tile sheet: 21 tiles of 13x8, seven to a row, one row of three per theme; T top, L left, R right
THEMES = [((120, 200, 120), (70, 130, 70), (40, 90, 40)), ((220, 200, 140), (170, 140, 90), (120, 100, 60)),
          ((150, 170, 210), (100, 115, 160), (60, 75, 120)), ((200, 150, 210), (140, 100, 160), (90, 60, 110))]
TILES = {1: (1, None, 'L'), 2: (1, None, 'T'), 3: (2, None, 'T'), 4: (2, 'T', None), 5: (2, 'R', None),
         6: (1, 'T', None), 7: (1, 'L', None), 8: (0, 'R', 'R'), 9: (2, None, 'R'), 10: (0, 'L', 'L'),
         12: (1, 'T', 'L'), 13: (1, 'L', 'T'), 14: (2, 'T', 'R'), 15: (2, 'R', 'T'), 16: (0, 'T', 'T')}


def sheet(k, x, y, theme):
    kind, upper, lower = TILES.get(x // 13 + y // 8 * 7, (0, None, None))
    cx, cy = x % 13 + 0.5, y % 8 + 0.5
    half = upper if (kind == 1 and cy < cx * 8 / 13) or (kind == 2 and cy < 8 - cx * 8 / 13) or kind == 0 else lower
    return THEMES[theme]['TLR'.index(half)] + (255,) if half else CLEAR


strip(23, sheet, len(THEMES))


# --- levels -------------------------------------------------------------------------------------
def bits(cells):
    out = b''
    for i in range(0, len(cells), 8):
        part = cells[i:i + 8] + [0] * (8 - len(cells[i:i + 8]))
        out += struct.pack('>B', sum(b << (7 - n) for n, b in enumerate(part)))
    return out


def level(name, ident, title, limits, theme, layers, start, exit, platforms=(), crumbles=(), checkpoints=(),
          coins=(), events=(), slots=(), zones=(), items=()):
    """layers[0] is layer 1, rows of '#' (solid) and '.'; positions are (x, y, layer) in tiles.
    platforms: (active, loop, kind, [(x, y, z, steps, wait)]); crumbles: (x, y, z, delay);
    checkpoints: (x, y, z, spawn z, range x, range y); events: (kind, target, value);
    slots: (shown, cap, mode, leader, order, needed, (x, y, z) or platform index, [events]);
    zones: (x, y, z, link, locked range or None, (start x, y, z), [(tick, key, mode)]);
    items: (x, y, z, grows): a tile 5 that shrinks the cube or a tile 6 that grows it"""
    h, w, count = len(layers[0]), len(layers[0][0]), len(layers)
    base_x, base_y, size = h + 22, 48, 8
    cols, rows = w + base_x + 1, w + h + base_y + 2 * count + 2
    grid_w, grid_h = cols // size + 1, rows // size + 1
    data = struct.pack('>i', ident) + struct.pack('>i', len(title)) + title.encode('ascii')
    data += short(*limits) + short(len(coins)) + byte(count) + short(w, h, cols, rows, grid_w, grid_h)
    data += byte(size) + short(base_x, base_y) + bits([1] * (grid_w * grid_h))
    hidden = {(x, y, z) for x, y, z, d in crumbles}
    for z, layer in enumerate(layers, 1):
        data += bits([int(layer[y][x] == '#' and (x, y, z) not in hidden) for y in range(h) for x in range(w)])
    data += short(*start) + short(0) + short(*exit)
    data += short(len(platforms))
    for active, loop, kind, points in platforms:
        data += byte(active, loop) + short(0) + byte(kind, len(points)) + b''.join(short(*p) for p in points)
    data += short(0) + short(len(crumbles)) + b''.join(short(*c) for c in crumbles)
    data += short(len(checkpoints)) + b''.join(short(*c[:4]) + byte(*c[4:]) for c in checkpoints)
    data += short(0) + short(len(coins)) + b''.join(short(*c) + byte(0) for c in coins) + short(0)
    data += short(len(events)) + b''.join(byte(k) + short(t, v) for k, t, v in events)
    data += short(len(slots))
    for shown, cap, mode, leader, order, needed, at, evs in slots:
        data += byte(shown, cap, mode) + short(leader) + byte(order, needed)
        data += byte(0) + short(*at) if isinstance(at, tuple) else byte(1) + short(at)
        data += short(len(evs), *evs)
    data += short(len(zones))
    for x, y, z, link, locked, begin, keys in zones:
        data += short(x, y, z) + (short(-2) + byte(*locked) + short(link) if locked else short(link))
        data += short(len(keys)) + short(*begin) + b''.join(short(t) + byte(k, m) for t, k, m in keys)
    data += short(len(items)) + b''.join(short(x, y, z) + byte(1, g) for x, y, z, g in items)
    data += short(0) + byte(theme, 0, 0)
    write(name, data)


FLOOR = ['######'] * 4
level('level535.bin', 1, 'first steps', (120, 200, 300, 450, 700), 0, [FLOOR], (0, 0, 1), (5, 3, 1),
      checkpoints=[(3, 1, 1, 1, 0, 0)], coins=[(2, 0, 1), (4, 2, 1)],
      zones=[(1, 0, 1, -1, None, (1, 0, 1), [(5, 1, 0), (14, 1, 1), (40, 0, 0)])])
level('level536.bin', 2, 'steps', (150, 250, 350, 500, 800), 0,
      [['######'] * 3, ['..####'] * 3, ['....##'] * 3, ['....#.', '......', '......']], (0, 1, 1), (5, 1, 3),
      checkpoints=[(3, 0, 2, 2, 0, 1)], coins=[(1, 0, 1), (3, 1, 2), (4, 2, 3)])
level('level537.bin', 3, 'crumbling bridge', (150, 250, 350, 500, 800), 1,
      [['##....##', '########', '##....##']], (0, 1, 1), (7, 1, 1),
      crumbles=[(x, 1, 1, 20) for x in range(2, 6)], checkpoints=[(6, 1, 1, 1, 1, 1)],
      coins=[(3, 1, 1), (5, 1, 1), (7, 0, 1)])
level('level538.bin', 4, 'ferry', (200, 300, 400, 550, 850), 1, [['##..##'] * 2], (0, 0, 1), (5, 1, 1),
      platforms=[(1, 1, 0, [(2, 0, 1, 20, 30), (3, 0, 1, 20, 30)])], coins=[(1, 1, 1), (4, 0, 1)])
level('level541.bin', 5, 'small', (250, 350, 450, 600, 900), 2, [['#######'], ['.......'], ['..###..']],
      (0, 0, 1), (6, 0, 1), coins=[(3, 0, 1)], items=[(1, 0, 1, 0), (5, 0, 1, 1)])
level('level540.bin', 6, 'call the ferry', (250, 350, 450, 600, 900), 2, [['##...##'] * 2], (0, 0, 1), (6, 1, 1),
      platforms=[(0, 0, 0, [(4, 0, 1, 0, 0), (2, 0, 1, 30, 80), (4, 0, 1, 30, 0)])],
      events=[(0, 0, 0)], slots=[(1, 0, 2, -1, 0, 0, (1, 1, 1), [0])], coins=[(0, 1, 1), (5, 0, 1)])
level('level106.bin', 7, 'way down', (200, 300, 400, 550, 850), 3,
      [['....####'] * 3, ['..##....'] * 3, ['##......'] * 3], (0, 1, 3), (7, 1, 1),
      checkpoints=[(2, 1, 2, 2, 0, 1), (5, 1, 1, 1, 0, 1)], coins=[(1, 0, 3), (3, 2, 2), (6, 0, 1)])
level('level526.bin', 8, 'switches', (300, 400, 500, 700, 1000), 3, [['##...##'] * 3], (0, 1, 1), (6, 1, 1),
      platforms=[(0, 0, 0, [(4, 1, 1, 0, 0), (2, 1, 1, 30, 80), (4, 1, 1, 30, 0)])],
      events=[(3, 1, 0), (2, 0, 0), (0, 0, 0)],
      slots=[(1, 0, 2, -1, 0, 0, (0, 2, 1), [0, 1]), (1, 0, 2, -1, 0, 0, (1, 0, 1), [2])],
      coins=[(0, 0, 1), (5, 2, 1)])
level('level108.bin', 9, 'ghost key', (300, 400, 500, 700, 1000), 0,
      [['##...##', '##.#.##', '##.#.##'], ['.......', '...#...', '...#...']], (0, 2, 1), (6, 2, 1),
      platforms=[(0, 0, 0, [(4, 0, 1, 0, 0), (2, 0, 1, 30, 80), (4, 0, 1, 30, 0)])],
      events=[(0, 0, 0)], slots=[(1, 0, 2, -1, 0, 0, (3, 2, 2), [0])],
      zones=[(1, 0, 1, -1, (0, 0), (3, 1, 2), [(5, 3, 0), (10, 3, 1), (40, 0, 0)])], coins=[(1, 2, 1)])
level('level104.bin', 10, 'button ferry', (200, 300, 400, 550, 850), 1, [['##..##'] * 2], (0, 0, 1), (5, 1, 1),
      platforms=[(0, 0, 0, [(2, 0, 1, 0, 0), (3, 0, 1, 30, 0)])],
      events=[(0, 0, 0)], slots=[(1, 0, 0, -1, 0, 0, 0, [0])], coins=[(0, 1, 1), (4, 1, 1)])
level('level109.bin', 11, 'lift', (200, 300, 400, 550, 850), 2, [['##.##'] * 2, ['##...'] * 2, ['##...'] * 2],
      (4, 0, 1), (0, 1, 3), platforms=[(1, 1, 1, [(2, 0, 1, 40, 30), (2, 0, 3, 40, 30)])], coins=[(1, 0, 3)])
level('level113.bin', 12, 'thin ice', (300, 400, 500, 700, 1000), 3,
      [['#########'], ['.........'], ['....###..']], (0, 0, 1), (8, 0, 1),
      crumbles=[(2, 0, 1, 30), (3, 0, 1, 30)], items=[(1, 0, 1, 0), (7, 0, 1, 1)],
      checkpoints=[(4, 0, 1, 1, 0, 0)], coins=[(2, 0, 1), (5, 0, 1), (6, 0, 1)])
level('level546.bin', 13, 'last crossing', (350, 450, 550, 750, 1100), 0,
      [['##...#...', '##...###.', '##.......'], ['.........', '........#', '.........']], (0, 1, 1), (8, 1, 2),
      platforms=[(0, 1, 0, [(4, 0, 1, 30, 0), (2, 0, 1, 30, 80)])],
      crumbles=[(6, 1, 1, 20), (7, 1, 1, 20)], events=[(0, 0, 2)], slots=[(1, 0, 2, -1, 0, 0, (1, 2, 1), [0])],
      checkpoints=[(5, 1, 1, 1, 0, 0)], coins=[(0, 0, 1), (5, 0, 1), (7, 1, 1)],
      zones=[(0, 0, 1, 0, None, (1, 1, 1), [(5, 3, 0), (9, 3, 1), (40, 0, 0)])])
