#!/usr/bin/env python3
"""Writes the racing demo's packs under src/main/resources/Asphalt2 in the byte formats that
Asphalt2/GameCanvas.java and Sprite read: SPRITE, FONT, TEXT, CAR, TRACK, ROAD, BGM and ANIM (the
sprite definitions, our own format, described in Sprite.java). Art is flat placeholder shapes; the
font glyphs come from the X11 misc-fixed bitmap fonts; texts and tunes are our own.
Run from 001_Asphalt2: python3 tools/asphalt2data.py"""
import os, struct, zlib
from pop3data import pcf, chunk, canvas, rect

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'Asphalt2')


def le(fmt, *v):
    return struct.pack('<' + fmt, *v)


def container(entries):
    """u16 count, u32 start offsets from the end of the header, then the entries."""
    out, pos = le('H', len(entries)), 0
    for e in entries:
        out += le('I', pos)
        pos += len(e)
    return out + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


class Img:
    """An 8-bit paletted picture; index 0 is transparent, palettes are lists of RGB triples."""
    def __init__(self, w, h, *palettes):
        self.w, self.h, self.px, self.pals = w, h, canvas(w, h), [[(0, 0, 0)] + list(p) for p in palettes]

    def rect(self, x, y, w, h, c):
        rect(self.px, x, y, w, h, c)
        return self

    def tri(self, x, y, w, h, c, point):
        """A triangle in the box, pointing 'l', 'r', 'u' or 'd'."""
        for j in range(h):
            for i in range(w):
                if point in 'lr':
                    d = i if point == 'l' else w - 1 - i
                    ok = abs(2 * j - (h - 1)) <= d * h // w
                else:
                    d = j if point == 'u' else h - 1 - j
                    ok = abs(2 * i - (w - 1)) <= d * w // h
                if ok:
                    self.dot(x + i, y + j, c)
        return self

    def dot(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def oval(self, x, y, w, h, c):
        for j in range(h):
            for i in range(w):
                if (2 * i + 1 - w) ** 2 * h * h + (2 * j + 1 - h) ** 2 * w * w <= w * w * h * h:
                    self.dot(x + i, y + j, c)
        return self

    def text(self, x, y, s, c, font, scale=1):
        glyphs = FONTS[font][0]
        for ch in s:
            g = glyphs[ord(ch)]
            for j, row in enumerate(g):
                for i, b in enumerate(row):
                    if b:
                        self.rect(x + i * scale, y + j * scale, scale, scale, c)
            x += (trim(g)[1] + 2) * scale if ch != ' ' else 3 * scale
        return self

    def sprite_entry(self):
        """u16 headLen, u16 tailLen, u16 blockLen, u16 blockCount, PNG head, PNG tail, palette blocks."""
        head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        rows = b''.join(b'\0' + bytes(r) for r in self.px)
        tail = chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
        blocks = [chunk(b'PLTE', bytes(v for c in p for v in c)) + chunk(b'tRNS', b'\0') for p in self.pals]
        return le('HHHH', len(head), len(tail), len(blocks[0]), len(blocks)) + head + tail + b''.join(blocks)


def trim(glyph):
    """First and last used column of a glyph (0, 0 for a blank one)."""
    cols = [i for row in glyph for i, b in enumerate(row) if b]
    return (min(cols), max(cols)) if cols else (0, 0)


class Spr:
    """A sprite definition: modules (image regions), frames (module placements) and animations."""
    def __init__(self):
        self.mods, self.frames, self.anims = [], [], {}

    def mod(self, image, x, y, w, h):
        self.mods.append((image, x, y, w, h))
        return len(self.mods) - 1

    def frame(self, *parts):
        self.frames.append(parts)
        return len(self.frames) - 1

    def pic(self, image, x, y, w, h, dx, dy):
        """A one-module frame."""
        return self.frame((self.mod(image, x, y, w, h), dx, dy))

    def anim(self, index, steps, once=False):
        """steps: frame numbers (held) or (frame, ms) pairs."""
        self.anims[index] = ([s if isinstance(s, tuple) else (s, 0) for s in steps], once)

    def entry(self):
        out = bytes([len(self.mods)]) + b''.join(bytes(m) for m in self.mods) + bytes([len(self.frames)])
        for f in self.frames:
            out += bytes([len(f)]) + b''.join(le('Bbb', *p) for p in f)
        count = max(self.anims) + 1 if self.anims else 0
        out += bytes([count])
        for a in range(count):
            steps, once = self.anims.get(a, ([], False))
            out += bytes([len(steps) | (0x80 if once else 0)]) + b''.join(bytes([f, ms // 10]) for f, ms in steps)
        return out


FONTS = [pcf('5x7-ISO8859-1.pcf.gz'), pcf('5x7-ISO8859-1.pcf.gz'), pcf('6x10-ISO8859-1.pcf.gz')]
CODES = range(33, 127)
IMAGES, SPRITES = {}, {}

# colours
SKY, NIGHT, GRASS, SAND = (70, 130, 210), (20, 24, 60), (60, 140, 60), (200, 170, 100)
BLACK, WHITE, GREY, DARK = (16, 16, 16), (240, 240, 240), (128, 128, 128), (60, 60, 60)
RED, BLUE, YELLOW, GREEN, CYAN, ORANGE = (210, 30, 30), (40, 80, 210), (240, 210, 40), (40, 170, 70), (60, 210, 230), (250, 140, 20)
PAINTS = [RED, BLUE, YELLOW, GREEN]


def shade(c, f=0.6):
    return tuple(int(v * f) for v in c)


def car_palettes(paints):
    """1 body, 2 body shade, 3 window, 4 tyre, 5 head light, 6 tail light, 7 trim."""
    return [[p, shade(p), (40, 50, 90), BLACK, (250, 240, 200), (255, 60, 40), GREY] for p in paints]


def car_view(img, x, w, h, look=0, low=False, front=False):
    """A car in a w x h box at column x, seen from behind (or the front); look 1 turning right,
    2 wrecked."""
    top, tw, th = h // 4 if low else h // 6, max(3, w // 6), max(3, h // 4)
    body = top + h // 4
    shift = w // 12 if look == 1 else 0
    img.rect(x + 1, h - th, tw, th, 4).rect(x + w - 1 - tw, h - th, tw, th, 4)
    img.rect(x, body, w, h - body - th // 2, 1)
    img.rect(x + w // 5 + shift, top, w - 2 * (w // 5), body - top + 1, 2)
    img.rect(x + w // 5 + shift + 1, top + 1, w - 2 * (w // 5) - 2, body - top - 1, 4 if look == 2 else 3)
    img.rect(x + 1, body + 2, w // 6, 2, 5 if front else 6).rect(x + w - 1 - w // 6, body + 2, w // 6, 2, 5 if front else 6)
    img.rect(x + w // 2 - w // 8, h - th - 1, w // 4, 2, 7)
    if look == 2:
        img.rect(x + w // 3, body + 1, w // 3, 3, 4).rect(x, body, 2, 3, 2).rect(x + w - 3, h - th - 3, 3, 3, 2)


def car_sprite(image, w, h):
    """Views straight, turning right and wrecked side by side, anchored at the bottom centre:
    anim 7 turning right (mirrored for left), 30 wrecked, every other index < 32 straight."""
    s = Spr()
    views = [s.pic(image, i * w, 0, w, h, -w // 2, -h) for i in range(3)]
    for a in range(32):
        s.anim(a, [views[{7: 1, 30: 2}.get(a, 0)]])
    return s


def cars():
    # Race images 90/91 (cars 0 and 1), kits 16/17 in the car palette, vinyl layers 18/19.
    for image, low in ((90, False), (91, True)):
        img = Img(90, 18, *car_palettes(PAINTS))
        for look in range(3):
            car_view(img, 30 * look, 30, 18, look, low)
        IMAGES[image] = img
        SPRITES[image - 83] = car_sprite(image, 30, 18)
    for image, h in ((16, 2), (17, 4)):
        kit = Img(90, 18, *car_palettes(PAINTS))
        for i in range(3):
            kit.rect(30 * i + 3, 0, 24, h, 2).rect(30 * i, 13, 30, 1, 7)
        IMAGES[image] = kit
    for image, x in ((18, 13), (19, 6)):
        IMAGES[image] = Img(90, 18, [WHITE], [BLACK], [YELLOW])
        for i in range(3):
            IMAGES[image].rect(30 * i + x, 3, 4, 10, 1)
    # Police car 98 (sprite 27, light bar), pursuer helicopter 99 (28), traffic 100 (29).
    img = Img(90, 18, car_palettes([WHITE])[0] + [RED, BLUE], car_palettes([WHITE])[0] + [RED, BLUE])
    for look in range(3):
        car_view(img, 30 * look, 30, 18, look)
        img.rect(30 * look + 9, 1, 6, 2, 8).rect(30 * look + 15, 1, 6, 2, 9).rect(30 * look, 9, 30, 2, 4)
    IMAGES[98], SPRITES[27] = img, car_sprite(98, 30, 18)
    img = Img(80, 18, [(30, 40, 90), (20, 20, 30), (150, 200, 240), GREY])
    for i, r in enumerate((36, 16)):
        img.oval(40 * i + 8, 5, 22, 12, 1).rect(40 * i + 28, 8, 12, 3, 1).rect(40 * i + 14, 7, 8, 5, 3)
        img.rect(40 * i + 20 - r // 2, 1, r, 2, 2).rect(40 * i + 18, 2, 3, 3, 2).rect(40 * i + 10, 16, 16, 1, 4)
    IMAGES[99] = img
    s = Spr()
    s.anim(0, [(s.pic(99, 0, 0, 40, 18, -20, -9), 80), (s.pic(99, 40, 0, 40, 18, -20, -9), 80)])
    SPRITES[28] = s
    img = Img(44, 15, car_palettes([(150, 110, 60)])[0])
    car_view(img, 0, 22, 15)
    car_view(img, 22, 22, 15, front=True)
    IMAGES[100] = img
    s = Spr()
    s.anim(0, [s.pic(100, 0, 0, 22, 15, -11, -15)])
    s.anim(1, [s.pic(100, 22, 0, 22, 15, -11, -15)])
    SPRITES[29] = s
    # Menu previews: per car body 55/59 (paints + locked grey), kits 56/60, vinyls 57/61 and 58/62.
    for car, base, low in ((0, 55, False), (1, 59, True)):
        body = Img(64, 32, *car_palettes(PAINTS + [(110, 110, 110)]))
        car_view(body, 0, 64, 32, 0, low)
        kits = Img(64, 24, [DARK, GREY])
        kits.rect(6, 5, 52, 3, 2).rect(4, 8, 56, 5, 1).rect(2, 16, 60, 7, 1).rect(6, 13, 52, 2, 2)
        layers = [Img(64, 32, [WHITE], [BLACK], [YELLOW]) for _ in range(2)]
        layers[0].rect(27, 6, 4, 22, 1).rect(33, 6, 4, 22, 1)
        layers[1].rect(2, 16, 60, 3, 1)
        IMAGES[base], IMAGES[base + 1], IMAGES[base + 2], IMAGES[base + 3] = body, kits, layers[0], layers[1]
        s = Spr()
        s.anim(0, [s.pic(base, 0, 0, 64, 32, -32, -16)])
        s.anim(1, [s.frame()])
        for k in range(3):
            s.anim(2 + k, [s.pic(base + 1, 0, 8 * k, 64, 8, -32, 8)])
        s.anim(5, [s.pic(base + 3, 0, 0, 64, 32, -32, -16)])
        s.anim(6, [s.pic(base + 2, 0, 0, 64, 32, -32, -16)])
        SPRITES[5 + car] = s
    icon = Img(128, 35, car_palettes([RED])[0] + [(20, 24, 60)])
    icon.rect(0, 0, 128, 35, 8)
    car_view(icon, 40, 48, 20)
    icon.px = canvas(128, 15) + [r for r in icon.px[:20]]
    IMAGES[4] = icon
    s = Spr()
    for c in range(8):
        s.anim(c, [s.pic(4 + c, 0, 0, 128, 20, 0, 0)])
    SPRITES[4] = s


def effects():
    """Sprite 15 (image 86): 0 dust, 1 smoke, 2 shadow, 19 dust puff (also over wrecks).
    Sprite 16 (87): 0 nitro flame (hangs below the exhaust point), 1 sparks. 17 (88) and 30
    (101): a flag. 32 (103): turn arrows 0 left and 1 right, blinking; 2 sparks. 41 (112): road
    block."""
    img = Img(40, 24, [(30, 30, 30), SAND, (200, 200, 200), (150, 150, 150)])
    img.oval(0, 0, 32, 5, 1).oval(0, 6, 8, 6, 2).oval(8, 6, 6, 5, 2).oval(14, 6, 12, 10, 3).oval(26, 7, 10, 8, 3)
    img.oval(0, 12, 16, 12, 4).oval(16, 14, 14, 10, 3)
    IMAGES[86] = img
    s = Spr()
    s.anim(0, [(s.pic(86, 0, 6, 8, 6, -4, -6), 120), (s.pic(86, 8, 6, 6, 5, -3, -5), 120)])
    s.anim(1, [(s.pic(86, 14, 6, 12, 10, -6, -10), 150), (s.pic(86, 26, 7, 10, 8, -5, -8), 150)])
    s.anim(2, [s.pic(86, 0, 0, 32, 5, -16, -3)])
    s.anim(19, [(s.pic(86, 0, 12, 16, 12, -8, -12), 150), (s.pic(86, 16, 14, 14, 10, -7, -10), 150)])
    SPRITES[15] = s
    img = Img(22, 8, [YELLOW, ORANGE, WHITE])
    img.tri(0, 0, 5, 8, 2, 'd').tri(1, 0, 3, 5, 1, 'd').tri(5, 0, 5, 6, 2, 'd').tri(6, 0, 3, 4, 1, 'd')
    img.tri(10, 0, 6, 6, 1, 'u').tri(16, 0, 6, 6, 3, 'd')
    IMAGES[87] = img
    s = Spr()
    s.anim(0, [(s.pic(87, 0, 0, 5, 8, -2, 0), 60), (s.pic(87, 5, 0, 5, 6, -2, 0), 60)])
    s.anim(1, [(s.pic(87, 10, 0, 6, 6, -3, -6), 60), (s.pic(87, 16, 0, 6, 6, -3, -6), 60)])
    SPRITES[16] = s
    for image, sprite, c in ((88, 17, GREEN), (101, 30, RED)):
        IMAGES[image] = Img(8, 10, [c, WHITE]).rect(0, 0, 1, 10, 2).rect(1, 0, 7, 5, 1)
        s = Spr()
        s.anim(0, [s.pic(image, 0, 0, 8, 10, -4, -10)])
        SPRITES[sprite] = s
    img = Img(60, 16, [YELLOW, BLACK])
    img.tri(0, 0, 24, 16, 2, 'l').tri(2, 3, 18, 10, 1, 'l').tri(24, 0, 24, 16, 2, 'r').tri(28, 3, 18, 10, 1, 'r')
    img.tri(48, 0, 6, 6, 1, 'u').tri(54, 0, 6, 6, 1, 'd')
    IMAGES[103] = img
    s = Spr()
    off = s.frame()
    s.anim(0, [(s.pic(103, 0, 0, 24, 16, -12, -8), 300), (off, 200)])
    s.anim(1, [(s.pic(103, 24, 0, 24, 16, -12, -8), 300), (off, 200)])
    s.anim(2, [(s.pic(103, 48, 0, 6, 6, -3, -6), 60), (s.pic(103, 54, 0, 6, 6, -3, -6), 60)])
    SPRITES[32] = s
    img = Img(44, 12, [RED, WHITE, DARK])
    for i in range(4):
        img.rect(11 * i, 0, 6, 8, 1).rect(11 * i + 6, 0, 5, 8, 2)
    img.rect(3, 8, 3, 4, 3).rect(38, 8, 3, 4, 3)
    img.px[0][0] = 0  # prerenderFrames keys a pre-rendered frame on its top-left pixel
    IMAGES[112] = img
    s = Spr()
    s.anim(0, [s.pic(112, 0, 0, 44, 12, -22, -12)])
    SPRITES[41] = s


def scenery():
    """Backgrounds 128x100 drawn from the top of the playfield: sky and skyline, then the ground
    from row 42 (the horizon at 84): 104 hills (day), 108 city (night), 111 dunes. Track objects,
    anchored at the bottom centre: tree 33 (image 105), sign 34 (106), car driving our way 35
    (107), cones 36 (109), oncoming car 37 (110)."""
    for image, sky, far, near, ground, lit in ((104, SKY, (90, 150, 90), (60, 110, 70), GRASS, WHITE),
                                               (108, NIGHT, (40, 40, 70), (60, 60, 100), (30, 40, 30), YELLOW),
                                               (111, (150, 190, 230), (210, 180, 120), (190, 150, 90), SAND, WHITE)):
        img = Img(128, 100, [sky, far, near, lit, ground])
        img.rect(0, 0, 128, 42, 1).rect(0, 42, 128, 58, 5)
        if image == 108:
            x = 0
            for i, (w, h) in enumerate(((14, 20), (10, 30), (18, 16), (12, 26), (16, 34), (10, 18), (20, 24), (14, 30), (14, 14))):
                img.rect(x, 42 - h, w, h, 2 + i % 2)
                for wy in range(45 - h, 40, 5):
                    img.rect(x + 3, wy, 2, 2, 4)
                x += w
        else:
            img.oval(6, 4, 22, 6, 4).oval(70, 8, 30, 7, 4)
            for x, w, h in ((-20, 70, 22), (30, 80, 16), (90, 70, 24)):
                img.oval(x, 42 - h, w, 2 * h, 2)
            img.rect(0, 36, 128, 6, 3)
        IMAGES[image] = img
    IMAGES[105] = Img(24, 48, [GREEN, (90, 60, 30)]).tri(0, 0, 24, 38, 1, 'u').rect(9, 36, 6, 12, 2)
    IMAGES[106] = Img(32, 24, [BLUE, WHITE, GREY]).rect(1, 0, 30, 14, 1).rect(3, 3, 26, 2, 2).rect(3, 8, 18, 2, 2).rect(4, 14, 3, 10, 3).rect(25, 14, 3, 10, 3)
    for image, front, paint in ((107, False, (90, 160, 200)), (110, True, (200, 200, 90))):
        IMAGES[image] = Img(22, 14, car_palettes([paint])[0])
        car_view(IMAGES[image], 0, 22, 14, front=front)
    IMAGES[109] = Img(16, 8, [ORANGE, WHITE]).tri(0, 0, 5, 8, 1, 'u').tri(11, 0, 5, 8, 1, 'u').rect(1, 4, 3, 1, 2).rect(12, 4, 3, 1, 2)
    for sprite, image in ((33, 105), (34, 106), (35, 107), (36, 109), (37, 110)):
        w, h = IMAGES[image].w, IMAGES[image].h
        s = Spr()
        s.anim(0, [s.pic(image, 0, 0, w, h, -w // 2, -h)])
        SPRITES[sprite] = s


def menus():
    """Background 1 (two palettes), separator 2, cursor line 3, widgets 42 (sprite 3: 1 cursor,
    2 left and 3 right soft-key plate), icons 52-54, fonts 40/41 (5x7) and 51 (6x10)."""
    img = Img(128, 160, [NIGHT, (30, 40, 90), DARK, WHITE, (80, 80, 80)], [SKY, (110, 160, 220), DARK, WHITE, GRASS])
    img.rect(0, 0, 128, 160, 1).rect(0, 60, 128, 20, 2).rect(0, 80, 128, 80, 5).tri(14, 80, 100, 80, 3, 'u')
    for y in range(84, 160, 16):
        img.rect(62, y, 4, 8, 4)
    IMAGES[1] = img
    IMAGES[2] = Img(128, 1, [(80, 140, 230)]).rect(0, 0, 128, 1, 1)
    IMAGES[3] = Img(128, 1, [YELLOW]).rect(0, 0, 128, 1, 1)
    img = Img(93, 14, [YELLOW, (50, 60, 110), (150, 170, 230)])
    img.tri(0, 0, 5, 7, 1, 'r').rect(5, 0, 44, 14, 3).rect(6, 1, 42, 13, 2).rect(49, 0, 44, 14, 3).rect(50, 1, 42, 13, 2)
    IMAGES[42] = img
    s = Spr()
    s.anim(0, [s.frame()])
    s.anim(1, [s.pic(42, 0, 0, 5, 7, 2, -3)])
    s.anim(2, [s.pic(42, 5, 0, 44, 14, 0, -14)])
    s.anim(3, [s.pic(42, 49, 0, 44, 14, -44, -14)])
    SPRITES[3] = s
    for image, c in ((52, GREEN), (53, ORANGE), (54, CYAN)):
        IMAGES[image] = Img(24, 16, [c, WHITE]).rect(0, 0, 24, 16, 1).rect(4, 6, 16, 4, 2)
    for font, (image, paints) in enumerate(((40, [WHITE, YELLOW, GREY, WHITE]), (41, [WHITE, YELLOW, CYAN, WHITE]), (51, [WHITE, YELLOW, ORANGE, WHITE]))):
        glyphs, cw, ch = FONTS[font]
        img = Img(16 * cw, 6 * ch, *[[p] for p in paints])
        s = Spr()
        for j, code in enumerate(CODES):
            x, y = j % 16 * cw, j // 16 * ch
            for r, row in enumerate(glyphs[code]):
                for i, b in enumerate(row):
                    if b:
                        img.px[y + r][x + i] = 1
            a, b = trim(glyphs[code])
            s.mod(image, x + a, y, b - a + 1, ch)
        IMAGES[image], SPRITES[font] = img, s


def hud():
    """Sprite 31 on image 102, placed for the anchors GameCanvas draws it at (drawHud,
    drawHudPanel): 0 MPH, 1 KM/H, 2 empty nitro gauge, 3 a ring flashing round the nitro count
    (once; its last step stays on screen, so it is a dark ring), 4 full gauge,
    5..13 nitro count 0..8, 15 heat bar, 16 heat bar full, 17 heat bar alarm, 18..25 count
    0..7, 26 RUN, 27 LAP, 28 a bar under the big digit, 29..37 position/lap 1..9, 38 NITRO."""
    img = Img(128, 108, [WHITE, (30, 30, 50), CYAN, YELLOW, RED, GREY, (90, 90, 110)])
    s = Spr()
    img.text(0, 0, 'MPH', 1, 0).text(20, 0, 'KM/H', 1, 0)
    s.anim(0, [s.pic(102, 0, 0, 20, 7, 45, 82)])
    s.anim(1, [s.pic(102, 20, 0, 20, 7, 45, 82)])
    img.rect(0, 8, 88, 12, 7).rect(1, 9, 86, 10, 2).rect(0, 20, 88, 12, 7).rect(1, 21, 86, 10, 3)
    ring = []
    for i, c in enumerate((4, 1, 2)):
        img.rect(14 * i, 94, 12, 14, c).rect(14 * i + 1, 95, 10, 12, 0)
        ring.append(s.pic(102, 14 * i, 94, 12, 14, -66, 68))
    s.anim(2, [s.pic(102, 0, 8, 88, 12, -53, 67)])
    s.anim(3, [(ring[0], 100), (ring[1], 100), (ring[0], 100), (ring[2], 100)], True)
    s.anim(4, [s.pic(102, 0, 20, 88, 12, -50, 67)])
    for n in range(9):
        x, y = 88 + 10 * (n % 4), 8 + 12 * (n // 4)
        img.rect(x, y, 10, 12, 2).text(x + 3, y + 2, str(n), 3, 0)
        s.anim(5 + n, [s.pic(102, x, y, 10, 12, -62, 67)])
    for a, icon, bar in ((15, 6, 2), (16, 5, 5), (17, 4, 4)):
        y = 44 + 11 * (a - 15)
        img.rect(0, y, 15, 11, icon).rect(15, y + 2, 53, 9, bar)
        s.anim(a, [s.pic(102, 0, y, 68, 11, 14, -69)])
    for n in range(8):
        img.text(68 + 6 * n, 44, str(n), 1, 0)
        s.anim(18 + n, [s.pic(102, 68 + 6 * n, 44, 6, 8, -31, -74)])
    img.text(68, 54, 'RUN', 1, 0).text(88, 54, 'LAP', 1, 0).rect(108, 54, 14, 2, 4)
    s.anim(26, [s.pic(102, 68, 54, 16, 7, -64, -85)])
    s.anim(27, [s.pic(102, 88, 54, 16, 7, -64, -85)])
    s.anim(28, [s.pic(102, 108, 54, 14, 2, -57, -59)])
    for n in range(1, 10):
        img.text(10 * (n - 1), 78, str(n), 4, 0, 2)
        s.anim(28 + n, [s.pic(102, 10 * (n - 1), 78, 10, 14, -55, -74)])
    img.text(94, 78, 'NITRO', 1, 0)
    s.anim(38, [s.pic(102, 94, 78, 24, 7, -48, 54)])
    IMAGES[102], SPRITES[31] = img, s


def texts():
    """TEXT.pak: s16 count, then per string s16 length and the bytes. Entry 0 menus, 1 unused,
    2 race (19..45 the captions of events 1..27, 50 the mode-1 bonus label)."""
    menu = ['RACE', 'OPTIONS', 'EXIT', 'SELECT', 'BACK', 'SOUND', 'VIBRATION', 'UNITS', 'ON', 'OFF',
            'KM/H', 'MPH', 'STREET RACE', 'GETAWAY', 'POINTS HUNT', 'PATROL', 'TRACK', 'CAR', 'COLOUR',
            'BODY KIT', 'VINYL', 'DECALS', 'GRIP', 'ENGINE', 'WEIGHT', 'BRAKES', 'LOCKED', 'UPGRADES',
            'SCORE', 'LOADING', 'HARBOUR LOOP', 'NIGHT CITY', 'DUNE ROAD', 'RIDGE WAY'] + [''] * 59 + ['PRICE']
    race = ['PAUSED', 'CONTINUE', 'QUIT RACE', 'RACE OVER', 'BUSTED', 'POSITION', 'CASH', 'SCORE',
            'NEW CAR', 'NEW PARTS', 'PRESS FIRE'] + [''] * 8 + [
            'ONCOMING LANE', 'ONCOMING 200+', 'NEAR MISS', 'OFF ROAD', 'SLIPSTREAM', 'CLOSE SHAVE', 'RAMP AHEAD',
            'BIG JUMP', 'SCRAPE', 'TRAFFIC HIT', 'RIVAL RAMMED', 'SQUEEZED OUT', 'NUDGE', 'RIVAL HIT',
            'COP BUMPED', 'COP RAMMED', 'POINTS', 'RIVAL WRECKED', 'TAKEDOWN', 'COP WRECKED', 'COP LOST',
            'SUSPECT HIT', 'SUSPECT STOPPED', 'WRONG CAR', 'CIVILIAN HIT', 'ESCAPE IN', 'PARTNER HIT'] + [''] * 4 + ['BONUS']

    def entry(strings):
        return le('h', len(strings)) + b''.join(le('h', len(s)) + s.encode('ascii') for s in strings)
    return container([entry(menu), entry([]), entry(race)])


def car(image, sprite, top, hp, weight, accel, paints, handling=(24, 30, 40, 20, 20)):
    """CAR.pak entry: ids; handling: steering, acceleration, braking, off-road drag, grip; speeds
    in km/h: start band 60, top, top with nitro, top off road, 60; stats: 30, 20, 10, 10, weight,
    half width 250, half length 400 (world units / 10), 5, 5, 5; menu figures; 32 unlock rows
    (price, unlock score / 1000 or 0xFFFF, kind << 13 | percent); paint colours."""
    rows = [(0, 0, 0)] * 4
    rows += [(0, 0, 0), (5000, 0, 1 << 13 | 3), (9000, 20, 0 << 13 | 5), (0, 0xFFFF, 0)]
    rows += [(0, 0, 0), (1000, 0, 0), (1500, 15, 0), (2000, 30, 0)] * 2
    for kind in (0, 1, 3, 4):
        rows += [(0, 0, 0), (2000, 0, kind << 13 | 5), (4000, 10, kind << 13 | 10), (8000, 30, kind << 13 | 15)]
    return (bytes([image, sprite]) + bytes(handling) + bytes([30]) + le('H', top)
            + bytes([(top + 80) // 2, 45, 30]) + bytes([30, 20, 10, 10, weight // 10, 25, 40, 5, 5, 5])
            + le('HHBH', top, 8 << 12 | 0 << 10 | hp, accel, weight)
            + b''.join(le('HHH', *r) for r in rows) + bytes([len(paints)]) + b''.join(bytes(p) for p in paints))


def road(kerb, asphalt, line, dashed):
    """An 8-bit colour-mapped TGA (top-down), two equal rows of the road's left half: kerb, edge
    line at the 16 % margin, lane divider of three lanes at column 23."""
    row = [2, 2] + [0] * 3 + [1] + [0] * 17 + [1 if dashed else 0] + [0] * 8
    pal = [asphalt, line, kerb]
    return (bytes([0, 1, 1]) + le('HHB', 0, len(pal), 24) + le('HHHH', 0, 0, 32, 2) + bytes([8, 0x20])
            + b''.join(bytes(c[::-1]) for c in pal) + bytes(row) * 2)


def track(bg, sky, grass, haze, bottom, roads, lanes, plan, opponents, night=False):
    """TRACK.pak entry in loadTrack's order. plan: (segments, curve, slope, kind, code) runs."""
    rgb = lambda c: bytes(c)
    segs = [(c, s, k, code) for n, c, s, k, code in plan for _ in range(n)]
    out = bytes([bg]) + rgb(sky) + rgb(shade(grass, 0.8)) + rgb(grass) + rgb(haze) + le('H', 12000)
    out += bytes(roads) + le('HHH', 64, 0, 1000) + rgb(WHITE) + rgb(WHITE) + rgb(RED)
    out += le('HHH', 1100, 0, 0) + rgb(WHITE) + rgb(BLACK) + bytes([3, lanes]) + rgb(bottom)
    out += le('H', len(segs)) + b''.join(bytes([c & 0xFF, s & 0xFF, k]) for c, s, k, _ in segs)
    out += rgb(DARK) + rgb((40, 40, 40)) + rgb((80, 80, 80)) + rgb((50, 50, 50)) + rgb(RED if night else BLUE)
    # frame height, two unread words; wall offset beyond the verge Car allows (400), face, side and highlight shades
    out += le('HHH', 1500, 200, 50) + le('HHHH', 500, 180, 120, 60)
    out += le('H', 1) + rgb((150, 150, 160)) + le('hh', 80, 250)
    # objects (sprite, image, anim, extra triple with its kind, height, scale %, half width, flags,
    # speed km/h / 2): 0 tree, 1 sign, 2 car driving our way (kind 1), 3 cones (kind 0), 4 oncoming car (kind 4)
    objects = ((33, 105, 255, 250, 150, 0), (34, 106, 255, 250, 200, 0), (35, 107, 1, 344, 180, 40),
               (36, 109, 0, 344, 150, 0), (37, 110, 4, 344, 180, 45))
    out += le('H', len(objects))
    for sprite, image, kind, scale, half, speed in objects:
        out += bytes([sprite, image, 0, 255, 255, kind]) + le('HHH', 0, scale, half) + bytes([0, speed])
    # shapes: 0 tunnel lamp (drawn on odd tunnel and gate segments), 1 a building
    out += le('h', 2)
    out += bytes([2]) + le('H', 0) + bytes([0, 250, 230, 120, 1]) + le('hhhh', -150, 1300, 300, 60)
    out += bytes([2]) + le('H', 0) + bytes([0, 90, 90, 120, 1]) + le('hhhh', 1600, 0, 900, 1600)
    # triggers (object, x): 0/1 tree left/right, 2/3 sign left/right, 4 car in the right lane, 5 cones
    # in the left lane, 6 oncoming car in the left lane, 7 car in the middle lane
    triggers = ((0, -1700), (0, 1700), (1, -1450), (1, 1450), (2, 616), (3, -616), (4, -616), (2, 0))
    out += le('H', len(triggers)) + b''.join(bytes([o]) + le('h', x) for o, x in triggers)
    out += b''.join(le('H', code) for *_, code in segs)
    # opponents: speed % of their car's top, 0, head start in segments, health, cruise km/h
    out += bytes([len(opponents)]) + b''.join(le('BHBBH', a, 0, start, health, cruise) for a, start, health, cruise in opponents)
    return out


def tracks():
    """Four short tracks (laps of 60-70 segments, so three laps fit the 60-second play limit). Segment codes: 0x3000 |
    trigger scenery (0x800 mirrors), 0x5000 | shape, 0x2000 | wall, 0x6000 | trigger actor,
    0x7000 ramp, 4096 gate, 4097 tunnel. Kind bits 0-1: turn arrow 1 left, 2 right."""
    T, S, R, A = 0x3000, 0x5000, 0x7000, 0x6000
    scenery = lambda n, first: [(1, 0, 0, 0, T | ((first + i) % 4)) for i in range(n)]
    left = lambda n, c=6: [(n, c, 0, 1, 0)]
    right = lambda n, c=6: [(n, -c, 0, 2, 0)]
    hill = [(2, 0, 2, 0, 0), (2, 0, 4, 0, 0), (2, 0, 2, 0, 0), (2, 0, -2, 0, 0), (2, 0, -4, 0, 0), (2, 0, -2, 0, 0)]
    loop = ([(3, 0, 0, 0, 0)] + scenery(5, 0) + left(10, 7) + scenery(3, 2) + hill + [(1, 0, 0, 0, A | 4)]
            + right(10) + scenery(3, 1) + [(1, 0, 0, 0, A | 5)] + scenery(2, 1) + [(1, 0, 0, 0, R), (2, 0, 0, 0, 0), (1, 0, 0, 0, A | 7)]
            + left(4, 4) + right(4, 4) + scenery(4, 3))
    city = ([(3, 0, 0, 0, 0)] + [(1, 0, 0, 0, S | 1), (1, 0, 0, 0, S | 0x801)] * 3 + [(6, 0, 0, 0, 4097)]
            + right(8, 7) + [(1, 0, 0, 0, 4096)] + [(5, 0, 0, 0, 0x2000)] + [(1, 0, 0, 0, A | 4), (2, 0, 0, 0, 0), (1, 0, 0, 0, A | 6), (1, 0, 0, 0, 0)]
            + left(8, 7) + [(1, 0, 0, 0, S | 1), (1, 0, 0, 0, S | 0x801)] * 2 + [(1, 0, 0, 0, R), (3, 0, 0, 0, 0)]
            + right(6, 5) + scenery(5, 2))
    dunes = [(3, 0, 0, 0, 0)] + hill + right(10, 5) + [(1, 0, 0, 0, A | 4)] + scenery(6, 0) + left(12, 6) + hill + [(1, 0, 0, 0, R)] + scenery(8, 1)
    ridge = ([(3, 0, 0, 0, 0)] + left(6, 8) + right(6, 8) + hill + scenery(4, 3) + left(10, 7) + [(5, 0, 0, 0, 0x2000)]
             + [(1, 0, 0, 0, A | 7)] + right(8, 6) + scenery(8, 0))
    # traffic on every second plain segment: triggers 4, 6 and 7 by turns (the first lane is oncoming)
    busy = lambda plan: [(1, c, s, k, A | (4, 6, 7)[i // 2 % 3] if code == 0 and i % 2 else code)
                         for i, (c, s, k, code) in enumerate(r[1:] for r in plan for _ in range(r[0]))]
    day, dusk = (110, 170, 230), (200, 140, 110)
    return container([
        track(104, SKY, GRASS, day, (20, 40, 80), (0, 1), 0x17, busy(loop), [(95, 3, 100, 180), (91, 8, 90, 170)]),
        track(108, NIGHT, (40, 50, 40), (30, 30, 60), (10, 10, 30), (2, 3), 0x17, busy(city), [(96, 2, 110, 190), (92, 7, 90, 170)], True),
        track(111, SKY, SAND, dusk, (60, 40, 20), (0, 1), 0x17, busy(dunes), [(94, 4, 100, 175), (90, 9, 80, 160)]),
        track(104, SKY, GRASS, day, (10, 10, 30), (0, 1), 0x17, busy(ridge), [(97, 2, 120, 190), (93, 6, 100, 180)])])


def midi(tracks, tempo=500000):
    """A type-1 Standard MIDI File, 96 ticks a beat; tracks: (channel, program, [(note, ticks)]), note 0 rests."""
    chunks = b''
    for channel, program, notes in tracks:
        ev, wait = bytes([0, 0xFF, 0x51, 3, tempo >> 16, tempo >> 8 & 0xFF, tempo & 0xFF]), 0
        ev += bytes([0, 0xC0 | channel, program])
        for note, ticks in notes:
            if note:
                ev += vlq(wait) + bytes([0x90 | channel, note, 100]) + vlq(ticks) + bytes([0x80 | channel, note, 0])
                wait = 0
            else:
                wait += ticks
        ev += vlq(wait) + b'\xff\x2f\x00'
        chunks += b'MTrk' + struct.pack('>I', len(ev)) + ev
    return b'MThd' + struct.pack('>IHHH', 6, 1, len(tracks), 96) + chunks


def vlq(n):
    out = bytes([n & 0x7F])
    while n > 0x7F:
        n >>= 7
        out = bytes([0x80 | n & 0x7F]) + out
    return out


def music():
    """BGM.pak: clips 0-18 as the code's clipFlags sort them (0-2 menu tunes, 3 menu click, 4 start
    beeps, 5 busted, 6 race tune (priority 0, so effects cut in), 7 crash, 8-10 hits, 11 nitro,
    12-13 sirens, 14 reward, 15 lap, 16 pickup, 17 jump, 18 finish), then an empty entry, since
    the last entry reads as size 0."""
    q, e, s = 96, 48, 24
    theme = [(60, e), (64, e), (67, e), (72, q), (67, e), (64, e), (65, e), (69, e), (72, e), (77, q), (72, e), (69, e),
             (67, e), (71, e), (74, e), (79, q), (74, e), (71, e), (72, q * 2)]
    bass = [(36, q * 2), (41, q * 2), (43, q * 2), (36, q * 2)]
    drive = [(45, e), (45, e), (57, e), (45, e), (48, e), (48, e), (60, e), (48, e)] * 2
    lead = [(69, q), (72, e), (74, e), (76, q), (74, e), (72, e), (69, q * 2), (0, q * 2)]
    hits = lambda *n: [(9, 0, [(k, s) for k in n])]
    clips = [
        midi([(0, 81, theme), (1, 33, bass)]),
        midi([(0, 81, [(72, e), (76, e), (79, q)])]),
        midi([(0, 4, [(64, e), (67, e), (71, e), (76, q), (71, e), (67, e), (64, q * 2)])]),
        midi([(0, 115, [(84, 12)])]),
        midi([(0, 80, [(72, e), (0, e), (72, e), (0, e), (84, q)])]),
        midi([(0, 81, [(67, e), (63, e), (60, q), (55, q * 2)])]),
        midi([(0, 30, drive), (1, 81, lead)], 400000),
        midi(hits(49, 36, 38)),
        midi(hits(38)), midi(hits(40)), midi(hits(36)),
        midi([(0, 81, [(n, 8) for n in range(60, 84, 2)])]),
        midi([(0, 80, [(76, e), (71, e)] * 2)]), midi([(0, 80, [(79, e), (74, e)] * 2)]),
        midi([(0, 11, [(84, e), (88, q)])]),
        midi([(0, 56, [(67, e), (72, e), (76, q)])]),
        midi([(0, 11, [(88, s)])]),
        midi([(0, 81, [(n, 6) for n in range(48, 80, 3)])]),
        midi([(0, 56, [(72, e), (72, e), (72, e), (77, q), (81, q * 2)]), (1, 33, [(41, q * 2), (45, q * 2)])]),
        b'']
    return container(clips)


def main():
    cars()
    effects()
    scenery()
    menus()
    hud()
    write('SPRITE.pak', container([IMAGES[i].sprite_entry() if i in IMAGES else b'' for i in range(113)]))
    write('ANIM.pak', container([SPRITES[i].entry() if i in SPRITES else b'' for i in range(42)]))
    fonts = b''
    for glyphs, cw, ch in FONTS:
        fonts += le('HHhhh', len(CODES), max(CODES), 1, ch + 1, 3 if cw < 6 else 4) + b''.join(le('H', c) for c in CODES)
    write('FONT.pak', container([fonts]))
    write('TEXT.pak', texts())
    paints = [car_palettes(PAINTS)[i][0] for i in range(4)]
    models = [car(90, 7, 210, 300, 1350, 55, paints), car(91, 8, 225, 340, 1280, 50, paints, (5, 7, 3, 2, 4))]
    models += [car(90 + i % 2, 7 + i % 2, 200 + 10 * i, 280 + 20 * i, 1300, 60 - i, paints) for i in range(2, 10)]
    models.append(car(98, 27, 230, 360, 1500, 52, [WHITE, (20, 20, 20)]))
    write('CAR.pak', container(models))
    write('TRACK.pak', tracks())
    write('ROAD.pak', container([road(RED, (100, 100, 105), WHITE, True), road(WHITE, (92, 92, 97), WHITE, False),
                                 road(RED, (60, 60, 70), (220, 220, 160), True), road(WHITE, (54, 54, 64), (220, 220, 160), False)]))
    write('BGM.pak', music())


if __name__ == '__main__':
    main()
