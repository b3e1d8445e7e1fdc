#!/usr/bin/env python3
"""Writes the POP3 demo's data files under src/main/resources/POP3, in the byte formats that
POP3/GameCanvas.java, SpriteSheet and Animation read. Art is flat placeholder shapes; the font
glyphs come from the X11 misc-fixed bitmap fonts (6x10 and 5x7, ISO 8859-1).
Run from 001_Asphalt2: python3 tools/pop3data.py"""
import gzip, lzma, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'POP3')
MISC = '/usr/share/fonts/X11/misc/'
GLYPHS = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-"
          "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa"
          "\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$")


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def container(entries):
    """s16 count, count s32 end offsets (from the payload start), then the entries."""
    out, end = be('h', len(entries)), 0
    for e in entries:
        end += len(e)
        out += be('i', end)
    return out + b''.join(entries)


def packed(pixels, palettes, bd, alpha=True):
    """The packed palette image: header word, palette, filtered rows, Adler-32, IDAT CRC, 8 spare
    bytes, then the alternate palettes."""
    h, w = len(pixels), len(pixels[0])
    rows = b''
    for row in pixels:
        bits = ''.join(format(p, '0%db' % bd) for p in row)
        bits += '0' * (-len(bits) % 8)
        rows += b'\0' + bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
    n = len(palettes[0])
    head = (alpha << 30) | (bd << 26) | (w << 17) | (h << 8) | (n - 1)
    pal = [b''.join(bytes(c) for c in p) for p in palettes]
    adler = be('I', zlib.adler32(rows))
    crc = zlib.crc32(b'IDAT\x78\x9c\x01' + struct.pack('<HH', len(rows), len(rows) ^ 0xffff) + rows + adler)
    return be('I', head) + pal[0] + rows + adler + be('I', crc) + bytes(8) + b''.join(pal[1:])


def lz(data):
    """LZMA-alone with the true size in the header's size field."""
    c = lzma.compress(data, format=lzma.FORMAT_ALONE)
    return c[:5] + struct.pack('<Q', len(data)) + c[13:]


def canvas(w, h, c=0):
    return [[c] * w for _ in range(h)]


def rect(img, x, y, w, h, c):
    for j in range(y, y + h):
        for i in range(x, x + w):
            img[j][i] = c


def pcf(name):
    """Glyph bitmaps (lists of 0/1 rows, cell sized) of a PCF bitmap font, by Latin-1 code."""
    d = gzip.open(MISC + name).read()
    tables = {}
    for i in range(struct.unpack('<i', d[4:8])[0]):
        t, f, s, o = struct.unpack('<iiii', d[8 + 16 * i:24 + 16 * i])
        tables[t] = o

    def rd(o, fmt):
        f = struct.unpack('<i', d[o:o + 4])[0]
        return f, ('>' if f & 4 else '<')

    f, e = rd(tables[4], '')
    o = tables[4] + 4
    metrics = []
    if f & 0x100:
        for i in range(struct.unpack(e + 'h', d[o:o + 2])[0]):
            metrics.append([b - 0x80 for b in d[o + 2 + 5 * i:o + 7 + 5 * i]])
    else:
        for i in range(struct.unpack(e + 'i', d[o:o + 4])[0]):
            metrics.append(list(struct.unpack(e + 'hhhhh', d[o + 4 + 12 * i:o + 14 + 12 * i])))
    f, e = rd(tables[8], '')
    o = tables[8] + 4
    count = struct.unpack(e + 'i', d[o:o + 4])[0]
    offsets = struct.unpack(e + '%di' % count, d[o + 4:o + 4 + 4 * count])
    bits = o + 4 + 4 * count + 16
    pad = 1 << (f & 3)
    f2, e2 = rd(tables[32], '')
    o2 = tables[32] + 4
    lo, hi, b1lo, b1hi, dflt = struct.unpack(e2 + 'hhhhh', d[o2:o2 + 10])
    asc = max(m[3] for m in metrics)
    desc = max(m[4] for m in metrics)
    width = max(m[2] for m in metrics)
    glyphs = {}
    for code in range(lo, hi + 1):
        gi = struct.unpack(e2 + 'H', d[o2 + 10 + 2 * (code - lo):o2 + 12 + 2 * (code - lo)])[0]
        if gi == 0xffff:
            continue
        lsb, rsb, adv, a, ds = metrics[gi]
        gw = rsb - lsb
        stride = (gw + 7) // 8
        stride = (stride + pad - 1) // pad * pad
        cell = [[0] * width for _ in range(asc + desc)]
        for r in range(a + ds):
            row = d[bits + offsets[gi] + r * stride:bits + offsets[gi] + (r + 1) * stride]
            for x in range(gw):
                byte = row[x // 8]
                bit = (byte >> (7 - x % 8)) & 1 if f & 8 else (byte >> (x % 8)) & 1
                if bit and 0 <= lsb + x < width:
                    cell[asc - a + r][lsb + x] = 1
        glyphs[code] = cell
    return glyphs, width, asc + desc


def arrow(w, h, left):
    """The menu arrows the code writes as '~' (pointing right) and '$' (pointing left)."""
    cell = [[0] * w for _ in range(h)]
    mid = h // 2
    for k in range(mid - 1):
        for j in range(mid - 1 - k, mid + k):
            x = k + 1
            cell[j][x if left else w - 1 - x] = 1
    return cell


def pause_icon(w, h):
    """The '#' glyph: the pause mark drawn at the bottom left during play."""
    cell = [[0] * w for _ in range(h)]
    for j in range(2, h - 1):
        cell[j][1] = cell[j][3] = 1
    return cell


def font_sheet():
    """Font 0 (6x10, menus) then font 1 (5x7, text); each glyph's frame is its ink width, plus
    one blank column in font 0 (drawTextLine adds that column itself for font 1)."""
    fonts = [pcf('6x10-ISO8859-1.pcf.gz'), pcf('5x7-ISO8859-1.pcf.gz')]
    sheet_w, sheet_h = 20 * 7, 6 * 10 + 6 * 7
    img = canvas(sheet_w, sheet_h)
    frames, top = [], 0
    for f, (glyphs, cw, ch) in enumerate(fonts):
        for i, c in enumerate(GLYPHS):
            if c == '~' or c == '$':
                cell = arrow(cw, ch, c == '$')
            elif c == '#':
                cell = pause_icon(cw, ch)
            else:
                cell = glyphs.get(ord(c), glyphs[ord('?')])
            cx, cy = (i % 20) * 7, top + (i // 20) * ch
            cols = [x for x in range(cw) if any(row[x] for row in cell)]
            if not cols:
                frames.append((cx, cy, 4 - f, ch))
                continue
            for y in range(ch):
                for x in range(cols[0], cols[-1] + 1):
                    img[cy + y][cx + x - cols[0]] = cell[y][x] * (f + 1)
            frames.append((cx, cy, cols[-1] - cols[0] + 2 - f, ch))
        top += 6 * ch
    out = be('h', len(frames))
    for x, y, w, h in frames:
        out += be('hhBB', x, y, w, h)
    image = packed(img, [[(0, 0, 0), (255, 224, 96), (255, 255, 255), (0, 0, 0)]], 2)
    return out + be('b', 1) + be('i', len(image)) + image


def digit(img, x, y, n, c):
    glyphs = pcf('4x6-ISO8859-1.pcf.gz')[0]
    for j, row in enumerate(glyphs[ord(str(n))]):
        for i, v in enumerate(row):
            if v:
                img[y + j][x + i] = c


def animation(image, frames, sequences):
    """Our Animation entry: image index; frames {x, y, w, h, ox, oy}; sequences of (frame, ticks)."""
    out = be('bh', image, len(frames))
    for f in frames:
        out += be('hhBBbb', *f)
    out += be('b', len(sequences))
    for s in sequences:
        out += be('b', len(s)) + b''.join(be('BB', *p) for p in s)
    return out


def figure(img, x, body, extra=None):
    """A standing figure 12x22 at column x: head, body, legs; extra draws over it."""
    rect(img, x + 3, 0, 6, 6, 3)
    rect(img, x + 2, 6, 8, 10, body)
    rect(img, x + 2, 16, 3, 6, 1)
    rect(img, x + 7, 16, 3, 6, 1)
    if extra:
        extra(img, x)


def people(body):
    """Hero and enemy sheets: idle, walk a, walk b, jump, attack (blade ahead), hurt, down."""
    img = canvas(12 * 6 + 24, 22)
    figure(img, 0, body)
    figure(img, 12, body, lambda m, x: rect(m, x + 2, 16, 3, 6, 0) or rect(m, x, 17, 3, 5, 1))
    figure(img, 24, body, lambda m, x: rect(m, x + 7, 16, 3, 6, 0) or rect(m, x + 9, 17, 3, 5, 1))
    figure(img, 36, body, lambda m, x: rect(m, x + 2, 16, 8, 4, 1) or rect(m, x, 18, 12, 4, 0))
    figure(img, 48, body, lambda m, x: rect(m, x + 9, 0, 2, 9, 3))
    figure(img, 60, body)
    rect(img, 60, 8, 12, 2, 3)
    figure(img, 72, body, lambda m, x: rect(m, x + 10, 9, 14, 2, 3))
    frames = [(12 * i, 0, 12, 22, -6, -22) for i in range(6)] + [(72, 0, 24, 22, -6, -22), (0, 16, 12, 6, -6, -6)]
    return img, frames


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    texts0 = ["New game", "Level select", "Survival", "Options", "About", "Help", "Exit",
              "Music", "Sound", "Resume", "Main menu", "Restart", "Restart the level?", "Full game",
              "Checkpoint!", "Power up!", "", "Normal", "Hard", "", "", "Select", "", "Back",
              "Yes", "No", "Next", "Change", "Skip",
              "A demo pack|platform demo||Get ready...", "Loading", "",
              "PLATFORM DEMO||A short level|and an arena||VERSION x|||Made for the|demo pack",
              "Loading", "Exit the demo?", "Quit to the menu?", "GAME OVER", "",
              "Play again?", "Continue from the last checkpoint?", "Continues left",
              "Last chance: continue from the start?", "Press any key", "Watch the road ahead",
              "Score", "Level", "", "LEVEL CLEAR", "Continues", "Damage", "Foes", "Orbs",
              "Potions", "Time", "Total", "SURVIVAL", "Foes", "Hits", "Potions", "Time",
              "MOVING||4 and 6: walk|Tap twice: run|2: jump|8: drink a potion",
              "FIGHTING||5: strike|Orbs double your|blows for a while|Foes hit back",
              "", "THE LEVEL||Flags keep your|progress. Reach the|gate within a|minute!"]
    texts1 = ["Halt, traveller! Guards watch the road.",
              "Strike with 5, jump with 2.", "The gate lies to the east."]

    def strings(ss):
        out = be('h', len(ss))
        for s in ss:
            b = s.encode('utf-8')
            out += be('H', len(b)) + b
        return out
    assert len(texts0) == 64
    write('t', container([strings(texts0), strings(texts1)]))
    write('font.gli', font_sheet())

    splash = canvas(128, 160, 1)
    rect(splash, 14, 30, 100, 40, 2)
    rect(splash, 24, 80, 80, 6, 3)
    image = packed(splash, [[(0, 0, 0), (24, 40, 96), (200, 120, 40), (240, 200, 90)],
                            [(0, 0, 0), (40, 24, 64), (70, 50, 110), (40, 24, 64)]], 2, False)
    write('splash.gli', be('ii', 1, len(image)) + image)
    # the splash's two logos, each drawn centred on the screen
    for name, edge in ('logo.png', (255, 255, 255)), ('ubi.png', (90, 90, 90)):
        logo = canvas(64, 32, 1)
        rect(logo, 4, 4, 56, 24, 2)
        png = packed(logo, [[(0, 0, 0), edge, (200, 120, 40)]], 2, False)
        write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', 64, 32, 2, 3, 0, 0, 0))
              + chunk(b'PLTE', png[4:13]) + chunk(b'IDAT', zlib.compress(png[13:13 + 17 * 32]))
              + chunk(b'IEND', b''))

    # c: counts, level maps, level animation masks, types, then the trig tables.
    import math
    anim = [-1] * 38
    params = [0] * 38
    flags = [0] * 38
    for t, a, p, f in [(0, 0, 0, 0x10), (1, 2, 0, 0x10), (2, 3, 0, 0), (3, 3, 1, 0), (4, 3, 3, 0),
                       (5, 3, 4, 0), (6, 3, 5, 0), (10, 1, 0, 0), (37, 1, 0, 0)]:
        anim[t], params[t], flags[t] = a, p, f
    c = be('bbb', 4, 4, 2) + be('bb', 0, 1) + be('ii', 0, 0) + be('b', 38)
    c += be('38b', *anim) + be('38b', *params) + be('38b', *flags)
    c += be('33h', *[round(4096 * math.tan(i * math.pi / 128)) for i in range(33)])
    c += be('65h', *[round(4096 * math.cos(i * math.pi / 128)) for i in range(65)])
    c += be('65h', *[round(4096 * math.sin(i * math.pi / 128)) for i in range(65)])
    write('c', c)

    # ia/aa: 0 hero (2 palettes: normal, hurt flash), 1 HUD, 2 enemy, 3 objects.
    hero, hero_frames = people(2)
    enemy, enemy_frames = people(2)
    people_seq = [[(0, 0)], [(1, 3), (0, 3), (2, 3), (0, 3)], [(3, 0)], [(4, 2), (6, 0)], [(5, 0)], [(7, 0)],
                  [(4, 0)], [(6, 0)]]
    hud = canvas(112, 20)
    rect(hud, 0, 0, 16, 16, 1)                                  # 0: cinematic bars icon
    rect(hud, 4, 4, 8, 8, 3)
    rect(hud, 16, 0, 13, 13, 2)                                 # 10: portrait, 1 and 2 blink
    rect(hud, 19, 4, 2, 2, 1)
    rect(hud, 24, 4, 2, 2, 1)
    rect(hud, 29, 0, 13, 13, 2)
    rect(hud, 32, 5, 7, 1, 1)
    rect(hud, 42, 0, 8, 9, 3)                                   # 9: potion
    rect(hud, 44, 0, 4, 2, 1)
    for i in range(4):                                          # 3..6: loading spinner
        rect(hud, 50 + 12 * i, 0, 12, 12, 1)
        rect(hud, 50 + 12 * i + (0, 6, 6, 0)[i], (0, 0, 6, 6)[i], 6, 6, 3)
    for n in range(10):                                         # 11..20: digits
        digit(hud, 4 * n, 13, n, 2)
    rect(hud, 98, 0, 8, 13, 3)                                  # 21: survival mark
    hud_frames = [(0, 0, 16, 16, -8, -8), (29, 0, 13, 13, 48, 0), (16, 0, 13, 13, 48, 0)]
    hud_frames += [(50 + 12 * i, 0, 12, 12, -6, -18) for i in range(4)] + [(0, 0, 1, 1, 0, 0)] * 2
    hud_frames += [(42, 0, 8, 9, -40, 3), (16, 0, 13, 13, 48, 0)]
    hud_frames += [(4 * n, 13, 4, 6, -32, 5) for n in range(10)] + [(98, 0, 8, 13, 64, 0)]
    objects = canvas(64, 24)
    rect(objects, 0, 16, 6, 8, 2)                               # potion
    rect(objects, 1, 13, 4, 3, 1)
    rect(objects, 8, 0, 2, 24, 1)                               # flag pole, flag down / up
    rect(objects, 10, 16, 6, 4, 1)
    rect(objects, 16, 0, 2, 24, 1)
    rect(objects, 18, 0, 6, 4, 2)
    rect(objects, 24, 0, 16, 24, 3)                             # gate
    rect(objects, 28, 4, 8, 20, 0)
    figure(objects, 40, 3)                                      # old man
    rect(objects, 52, 16, 8, 8, 3)                              # orb
    obj_frames = [(0, 13, 6, 11, -3, -11), (8, 0, 8, 24, -1, -24), (16, 0, 8, 24, -1, -24),
                  (24, 0, 16, 24, -8, -24), (40, 0, 12, 22, -6, -22), (52, 16, 8, 8, -4, -12)]
    obj_seq = [[(i, 0)] for i in range(6)]
    body = [(0, 0, 0), (40, 30, 20), (60, 90, 220), (230, 200, 160)]
    images = [packed(hero, [body, [(0, 0, 0)] + [(255, 255, 255)] * 3], 2),
              packed(hud, [[(0, 0, 0), (20, 20, 20), (230, 180, 120), (230, 40, 40)]], 2),
              packed(enemy, [[(0, 0, 0), (40, 30, 20), (170, 40, 40), (230, 200, 160)]], 2),
              packed(objects, [[(0, 0, 0), (120, 110, 100), (200, 30, 30), (240, 200, 60)]], 2)]
    write('ia.lz', lz(container([b'\1' + bytes(8) + i for i in images])))
    write('aa.lz', lz(container([animation(0, hero_frames, people_seq),
                                  animation(1, hud_frames, [[(0, 0)]]),
                                  animation(2, enemy_frames, people_seq),
                                  animation(3, obj_frames, obj_seq)])))
    write('ib.lz', lz(container([b''])))
    write('ab.lz', lz(container([b''])))

    # l: tileset 0 (backdrop: sky, wall, window) and 1 (ground top, earth, block, plank); the
    # second palette is the slow-motion one.
    def tiles(colours):
        img = canvas(8 * len(colours), 8)
        for i, (fill, edge) in enumerate(colours):
            rect(img, 8 * i, 0, 8, 8, edge)
            rect(img, 8 * i + 1, 1, 6, 6, fill)
        return img
    grey = [[(0, 0, 0)] + [(v, v, v) for v in (60, 100, 140, 180, 200, 220, 240)]]
    back = packed(tiles([(1, 1), (2, 3), (4, 2)]), [[(0, 0, 0), (40, 60, 120), (60, 50, 70), (70, 60, 80),
                                                     (200, 180, 90), (0, 0, 0), (0, 0, 0), (0, 0, 0)]] + grey, 4, False)
    front = packed(tiles([(2, 1), (3, 4), (5, 6), (7, 4)]), [[(0, 0, 0), (40, 120, 40), (70, 170, 60), (110, 80, 50),
                                                              (80, 55, 35), (150, 150, 160), (100, 100, 110),
                                                              (170, 120, 60)]] + grey, 4, False)
    write('l.lz', lz(container([bytes(8) + back, bytes(8) + front])))

    # m: level 0 (56 x 19 tiles) and the survival arena (20 x 19); layers backdrop, front, collision.
    def level(w, h, solids):
        fg = [[127] * w for _ in range(h)]
        col = [[0] * w for _ in range(h)]
        for x, y, sw, sh, tile in solids:
            for j in range(y, y + sh):
                for i in range(x, x + sw):
                    fg[j][i] = tile if j == y or tile != 0 else 1
                    col[j][i] = 3
        bg = [[2 if (i % 8 == 3 and 4 <= j <= 6) else (1 if j > 10 else 0) for i in range(w)] for j in range(h)]
        out = be('bb', 0, 3)
        for tileset, rows in ((0, bg), (1, fg), (0, col)):
            out += be('bhhBB', tileset, w, h, 0, 0) + bytes(10) + bytes(v & 0xff for r in rows for v in r)
        return out
    ground = [(0, 16, 56, 3, 0)]
    write('m.lz', lz(container([level(56, 19, ground + [(12, 12, 4, 1, 3), (20, 14, 2, 2, 2), (34, 14, 2, 2, 2),
                                                        (40, 12, 5, 1, 3)]),
                                level(20, 19, [(0, 16, 20, 3, 0), (7, 12, 6, 1, 3)])])))

    # s: per level the time limits, the triggers {type, flags, x, y, health, 0, rect, extra...},
    # the player trigger, the scripts, the text section and the track.
    def trig(kind, flags, x, y, health=0, extra=(), reach=40):
        return be('b', len(extra)) + be('%dh' % (10 + len(extra)), kind, flags, x, y, health, 0,
                                         x - reach, y - 48, x + reach, y + 8, *extra)

    def cmd(frame, op, a=0, b=0):
        return be('hbbb', frame, op, a, b) + bytes(3)

    def stage(triggers, player, scripts, section):
        data = b''.join(triggers)
        out = be('ihhhh', 0, 30, 50, len(triggers), len(data) - len(triggers)) + data + be('hb', player, len(scripts))
        for length, actors in scripts:
            out += be('hb', length, len(actors))
            for t, cmds in actors:
                out += be('hb', t, len(cmds)) + b''.join(cmds)
        return out + be('bb', section, 0)
    level0 = [trig(0, 4, 24, 128), trig(5, 0, 80, 128, extra=(0,)), trig(2, 0, 108, 96),
              trig(1, 0, 200, 128, 20), trig(3, 0, 248, 128), trig(6, 0, 340, 96), trig(1, 0, 300, 128, 30),
              trig(1, 0, 380, 128, 30), trig(4, 0, 430, 128)]
    script = (80, [(1, [cmd(0, 4, 1), cmd(0, 1, 0, 1), cmd(28, 2), cmd(30, 1, 1, 1), cmd(58, 2), cmd(60, 1, 2, 1)]),
                   (0, [cmd(0, 3, 0)])])
    arena = [trig(0, 4, 80, 128), trig(1, 4, 20, 128, 20), trig(1, 4, 140, 128, 20), trig(2, 0, 80, 96)]
    write('s', container([stage(level0, 0, [script], 1), stage(arena, 0, [], -1)]))

    # sou: MIDI entries; 3 level start, 4 hit, 5 pickup, 6 menu click, 7 title tune.
    def midi(notes, ticks=96):
        ev = b'\0\xc0\x00'
        for n in notes:
            ev += b'\0\x90' + bytes([n, 100]) + bytes([ticks]) + b'\x80' + bytes([n, 0])
        ev += b'\0\xff\x2f\0'
        return b'MThd' + be('ihhh', 6, 0, 1, 96) + b'MTrk' + be('i', len(ev)) + ev
    sounds = [b''] * 12
    sounds[3], sounds[4], sounds[5], sounds[6] = midi([60, 64, 67, 72]), midi([40], 24), midi([76, 79], 24), midi([84], 12)
    sounds[7] = midi([60, 62, 64, 65, 67, 65, 64, 62] * 2)
    write('sou', container(sounds))


def chunk(kind, data):
    return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data))


if __name__ == '__main__':
    main()
