#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/ from the plain sources in gen/.

Run from anywhere:  python3 gen/generate.py
Standard library only. Every output is a jar-root resource (Storage.loadFromPath tries "/name").
Formats follow the loaders: StringTable (.loc), ChoiceList (tw.mnu), ImageFrame (PNG, palette
patched into PLTE), AnimationData (.pck), SpriteSheet (.spr), ImageFrame.extractPalette (pal.bin),
Renderer (default.pal, .raw textures), HoleView (.hgo), ShotController.loadCourse (.crs),
GreenView (green.grn), SoundPlayer (.wav/.mid).
Sources: en.txt, menus.txt, palettes.txt, glyphs.txt, images.txt, sprites.txt, packs.txt,
textures.txt, courses.txt, sounds.txt, downloads.txt (each file's header says what a line holds).
downloads.txt's packs go to stubs/packs/, where the stand-in server builds its packs from.
"""
import os, struct, zlib

GEN = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(GEN, '..', 'src', 'main', 'resources')


def lines(name):
    """Non-blank, non-comment lines of a plain source."""
    with open(os.path.join(GEN, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def rgb(s):
    return bytes.fromhex(s)


# ---------------------------------------------------------------- PNG (always 8-bit indexed)
def png(w, h, pal, pix=None, trns=None, plte_len=None):
    """pal: list of 3-byte colours; pix: bytes w*h of indices (None = all 0);
    trns: alpha bytes for the first entries; plte_len pads PLTE so a palette can be patched in."""
    pal = list(pal) + [b'\0\0\0'] * max(0, (plte_len or 0) - len(pal))
    pix = pix or bytes(w * h)
    raw = b''.join(b'\0' + pix[y * w:(y + 1) * w] for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(pal))
    if trns:
        out += chunk(b'tRNS', bytes(trns))
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def solid(w, h, colour):
    if colour == 'clear':
        return png(w, h, [b'\0\0\0'], trns=[0])
    return png(w, h, [rgb(colour)])


# ---------------------------------------------------------------- en.loc (StringTable)
def make_loc():
    texts = {}
    for l in lines('en.txt'):
        i, _, t = l.partition(' ')
        texts[int(i)] = t
    n = max(texts) + 1
    body = b''
    for i in range(n):
        t = texts.get(i, '')
        body += struct.pack('>H', len(t)) + t.encode('utf-16-le')
    write('en.loc', b'IGL\x03\x01' + struct.pack('>HI', n, 11) + body)
    return n


# ---------------------------------------------------------------- tw.mnu (ChoiceList)
def make_menu():
    """menus.txt: 'group N' starts group N; item lines 'text action target [key]'.
    ChoiceList reads each item as shorts (first, second, third, key) and builds
    Item(first, third, second), so the file holds text, target, action, key."""
    groups = {}
    cur = None
    for l in lines('menus.txt'):
        f = l.split('#')[0].split()
        if not f:
            continue
        if f[0] == 'group':
            cur = groups.setdefault(int(f[1]), [])
            continue
        text, action, target = int(f[0]), int(f[1]), int(f[2])
        key = int(f[3]) if len(f) > 3 else 0
        cur.append((text, target, action, key))
    n = max(groups) + 1
    data = b'IGL\x04\x01' + struct.pack('>h', n)
    for g in range(n):
        items = groups.get(g, [])
        data += struct.pack('>hhh', 0, 0, len(items))
        for it in items:
            data += struct.pack('>hhhh', *it)
    write('tw.mnu', data)
    return n


# ---------------------------------------------------------------- pal.bin
def make_palettes():
    """palettes.txt: one palette per line, 'INDEX colour colour ...' (hex RRGGBB), an entry
    'xN' repeats the previous colour N more times. Missing indices get one black entry."""
    pals = {}
    for l in lines('palettes.txt'):
        f = l.split('#')[0].split()
        cols = []
        for c in f[1:]:
            if c.startswith('x'):
                cols += [cols[-1]] * int(c[1:])
            else:
                cols.append(rgb(c))
        pals[int(f[0])] = cols
    data = b''
    for i in range(max(pals) + 1):
        cols = pals.get(i, [b'\0\0\0'])
        data += bytes([len(cols) & 0xff]) + b''.join(cols)
    write('pal.bin', data)
    return pals


# ---------------------------------------------------------------- fonts (.png + .pck)
def make_fonts(pals):
    """glyphs.txt holds each font's cells. Each glyph is cut to its ink columns and gets a
    one-pixel shadow (right and below), so index 1 = ink, 2 = shadow, 0 = transparent.
    The PLTE is as long as the longest palette the code patches in (font: 52 in Mobile and 53 in
    ScorecardPanel, hud_font 54, menu_font 51). Its own colours: font dark on light (dialogs and
    panels are light grey), menu_font and hud_font light on dark (menu rows, 3-D view)."""
    inks = {'font': ('102040', 'c8d0d8'), 'menu_font': ('ffffff', '202020'), 'hud_font': ('ffffff', '202020')}
    fonts, cur = [], None
    for l in lines('glyphs.txt'):
        f = l.split(' ')
        if f[0] == 'font':
            cur = (f[1], int(f[2]), int(f[3]), [])
            fonts.append(cur)
        else:
            cur[3].append([r for r in f[1].split('/')])
    patched = {'font': (52, 53), 'hud_font': (54,), 'menu_font': (51,)}
    for name, cw, ch, cells in fonts:
        glyphs = []
        for rows in cells:
            cols = [x for x in range(cw) if any(r[x] == '#' for r in rows)]
            x0, x1 = (cols[0], cols[-1]) if cols else (0, 1)
            glyphs.append([r[x0:x1 + 1] for r in rows])
        W = sum(len(g[0]) + 1 for g in glyphs)
        H = ch + 1
        pix = bytearray(W * H)
        pck = bytes([cw, ch, len(glyphs), 1])
        x = 0
        for g in glyphs:
            gw = len(g[0])
            for y, r in enumerate(g):
                for i, c in enumerate(r):
                    if c == '#':
                        pix[(y + 1) * W + x + i + 1] = pix[(y + 1) * W + x + i + 1] or 2
                        pix[y * W + x + i] = 1
            pck += struct.pack('>HHBBBB', x, 0, gw + 1, H, 0, 0)
            x += gw + 1
        plen = max(len(pals[i]) for i in patched[name])
        write(name + '.png', png(W, H, [b'\0\0\0', rgb(inks[name][0]), rgb(inks[name][1])], bytes(pix),
                                 trns=[0], plte_len=plen))
        write(name + '.pck', pck)


# ---------------------------------------------------------------- .spr (SpriteSheet)
def spr(image, fw, fh, cols, rows, seqs, anchor=None):
    """seqs: list of (name, msPerFrame, [frame indices]). Version 2 adds the anchor (% of frame)."""
    ver = 2 if anchor else 1
    d = b'IGL\x09' + bytes([ver, len(image)]) + image.encode()
    d += struct.pack('>hhhhhh', fw, fh, 0, 0, fw * cols, fh * rows)
    d += bytes([len(seqs)])
    for name, ms, frames in seqs:
        d += bytes([len(name)]) + name.encode() + struct.pack('>h', ms) + bytes([len(frames)] + frames)
    if anchor:
        d += bytes(anchor)
    return d


def make_images_and_sprites(pals):
    """images.txt: 'name.png W H colour' (colour hex or 'clear').
    sprites.txt: 'name.spr image.png frameW frameH cols rows colour [ax ay] | seq ms f,f,f | ...'"""
    for l in lines('images.txt'):
        f = l.split()
        write(f[0], solid(int(f[1]), int(f[2]), f[3]))
    for l in lines('sprites.txt'):
        sprite(l)


def sprite(l):
    """One sprites.txt line: the .spr, and its image (+ .pck for a golfer)."""
    parts = [p.split() for p in l.split('|')]
    h = parts[0]
    name, image, fw, fh, cols, rows, colour = h[0], h[1], int(h[2]), int(h[3]), int(h[4]), int(h[5]), h[6]
    anchor = [int(h[7]), int(h[8])] if len(h) > 8 else None
    seqs = [(p[0], int(p[1]), [int(x) for x in p[2].split(',')]) for p in parts[1:]]
    write(name, spr(image, fw, fh, cols, rows, seqs, anchor))
    if colour == 'golfer':
        # SpriteHolder(name, palette) also reads NAME.pck for the frame rectangles.
        write(name[:-4] + '.pck', strip_pck(fw, fh, cols * rows))
        write(image, golfer_png(fw, fh, cols, rows))
    elif colour != '-':
        write(image, frames_png(fw, fh, cols, rows, colour))


def frames_png(fw, fh, cols, rows, colour):
    """A sprite strip: each frame a filled disc-ish blob in the colour, so frames show."""
    W, H = fw * cols, fh * rows
    pix = bytearray(W * H)
    for r in range(rows):
        for c in range(cols):
            cx, cy = c * fw + fw / 2, r * fh + fh / 2
            rad = min(fw, fh) / 2 - 0.5
            for y in range(r * fh, (r + 1) * fh):
                for x in range(c * fw, (c + 1) * fw):
                    if (x + .5 - cx) ** 2 + (y + .5 - cy) ** 2 <= rad * rad:
                        pix[y * W + x] = 1
    return png(W, H, [b'\0\0\0', rgb(colour)], bytes(pix), trns=[0])


def golfer_png(fw, fh, cols, rows):
    """A stick golfer per frame in the palette slots buildPalette fills: skin 1, hair 33, shoes 65,
    club 97, cap 129, trousers 145, shirt 161; index 0 transparent. The club turns with the frame.
    The PLTE has 256 entries so a 768-byte palette can be patched in; its own colours are the
    default golfer's."""
    import math
    W, H = fw * cols, fh * rows
    pix = bytearray(W * H)

    def put(x, y, c):
        if 0 <= x < W and 0 <= y < H:
            pix[y * W + x] = c

    def rect(x0, y0, w, h, c):
        for y in range(y0, y0 + h):
            for x in range(x0, x0 + w):
                put(x, y, c)
    n = cols * rows
    for i in range(n):
        ox, oy = (i % cols) * fw, (i // cols) * fh
        cx = ox + fw // 2
        rect(cx - 3, oy + 4, 6, 2, 129)            # cap
        rect(cx - 2, oy + 6, 4, 5, 1)              # face
        rect(cx - 3, oy + 6, 1, 3, 33)             # hair under the cap
        rect(cx + 2, oy + 6, 1, 3, 33)
        rect(cx - 4, oy + 11, 8, 13, 161)          # shirt
        rect(cx - 4, oy + 24, 3, 14, 145)          # legs
        rect(cx + 1, oy + 24, 3, 14, 145)
        rect(cx - 5, oy + 38, 5, 2, 65)            # shoes
        rect(cx + 1, oy + 38, 5, 2, 65)
        a = math.pi * (0.9 - 1.8 * i / max(1, n - 1))
        for t in range(16):                        # club from the hands
            put(int(cx + math.sin(a) * t), int(oy + 20 + math.cos(a) * t), 97)
        rect(cx - 1, oy + 18, 3, 3, 1)             # hands
    pal = [b'\0\0\0'] * 256
    for base, col in ((1, 'e0ac69'), (33, '5a3825'), (65, '202020'), (97, 'c0c0c0'),
                      (129, 'f0f0f0'), (145, '303030'), (161, '2050c0')):
        for k in range(16):
            pal[base + k] = rgb(col)
    return png(W, H, pal, bytes(pix), trns=[0])


def strip_pck(fw, fh, n, xstep=0, ystep=0):
    """A .pck whose frame i is cell i of a one-row strip, drawn xstep*i / ystep*i further on."""
    d = bytes([fw, fh, n, 1])
    for i in range(n):
        d += struct.pack('>HHBBBB', i * fw, 0, fw, fh, (i * ystep) & 0xff, (i * xstep) & 0xff)
    return d


def make_packs():
    """packs.txt: 'NAME W H N COLOUR XSTEP' = NAME.png (a strip of N frames) + NAME.pck."""
    for l in lines('packs.txt'):
        f = l.split('#')[0].split()
        name, w, h, n, col, xs = f[0], int(f[1]), int(f[2]), int(f[3]), f[4], int(f[5])
        write(name + '.png', png(w * n, h, [rgb(col)]))
        write(name + '.pck', strip_pck(w, h, n, xs))


# ---------------------------------------------------------------- the round (3-D hole data)
def make_textures():
    pal = [b'\xff\x00\xff'] + [b'\0\0\0'] * 255
    for l in lines('textures.txt'):
        f = l.split('#')[0].split()
        if f[0] == 'ramp':
            base, c = int(f[1]), rgb(f[2])
            for r in range(16):
                k = 1.25 - 0.8 * r / 15
                pal[base + r] = bytes(min(255, int(v * k)) for v in c)
        else:
            name, w, h, ramp = f[1], int(f[2]), int(f[3]), int(f[4])
            shape = f[5] if len(f) > 5 else None
            px = bytearray()
            for y in range(h):
                for x in range(w):
                    v = ramp + y * 16 // h
                    if shape == 'disc' and (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 > (w / 2) ** 2:
                        v = 0
                    elif shape == 'tree' and not (y < h * 3 // 4 and abs(x - w / 2 + .5) < (y + 2) * w / (1.5 * h)
                                                  or y >= h * 3 // 4 and abs(x - w / 2 + .5) < 2):
                        v = 0
                    elif shape == 'tree' and y >= h * 3 // 4:
                        v = 161 + 4
                    elif shape == 'flag' and x > 0 and not (y < h // 2 and x >= 1):
                        v = 0
                    elif shape == 'flag' and x == 0:
                        v = 129
                    px.append(v)
            write(name, b'IGL\0\1' + struct.pack('>HH', w, h) + bytes(px))
    # default.pal: bytes 0-4 unread, byte 5 must be 0, byte 6 unread, then 256 RGB
    write('default.pal', b'IGL\0\1\0\1' + b''.join(pal))


PIN_X = 8  # the pin sits off the cell diagonal, strictly inside one green triangle
U = 16     # world units per metre (the game's distances: .crs lengths, club ranges, cup radius)


def hole_mesh(par, length, tees):
    """One .hgo hole (little-endian): cells of 20 m, x -60..80 (fairway centre line x = 10),
    z from -20 to past the pin, written turned to run along +x, in world units (U per metre).
    Returns the file bytes and the pin's distance along the hole in metres."""
    C = 20
    hz = 10 + C * round((length - 10) / C)
    xs = [-60 + C * i for i in range(8)]
    zs = [-20 + C * j for j in range((hz + 50 + 20) // C + 1)]
    nx = len(xs)
    verts = []
    for z in zs:
        for x in xs:
            verts.append((x, max(0, (abs(x - 10) - 30) // 15), z))
    mats, parts = [], {}
    pin_row = (hz + 20) // C
    for j in range(len(zs) - 1):
        for i in range(nx - 1):
            cx, cz = xs[i] + C // 2, zs[j] + C // 2
            if (i, j) == (3, 1):
                m = 'tee'
            elif abs(cx - 10) <= C and abs(cz - hz) <= C:
                m = 'green'
            elif (i, j) == (5, pin_row):
                m = 'sandtrap'
            elif i <= 1 and par > 3 and abs(cz - hz // 2) <= C:
                m = 'water'
            elif i in (0, nx - 2) and j % 4 == 3:
                m = 'trees'                    # HoleView stands a tree on each such triangle
            elif abs(cx - 10) <= C and 1 < j < pin_row:
                m = 'fairway_a'
            else:
                m = 'rough'
            a, b, c, d = j * nx + i, j * nx + i + 1, (j + 1) * nx + i + 1, (j + 1) * nx + i
            for t in ((a, d, b), (b, d, c)):
                A, B, Cc = (verts[k] for k in t)
                # HoleView finds the pin by a point-in-triangle test that needs every edge's
                # (B-A)x(P-A) <= 0 in (x, z): keep that winding.
                cross = (B[0] - A[0]) * (Cc[2] - A[2]) - (B[2] - A[2]) * (Cc[0] - A[0])
                assert cross < 0
                parts.setdefault(m, []).append(t)
    assert len(verts) <= 256          # one byte per vertex index
    data = b'HGO' + struct.pack('<H', len(verts))
    # laid out along z above, written turned a quarter to run along +x (x, z) -> (z, -x): the
    # overview looks down with x up the screen; a turn keeps the triangles' winding
    data += b''.join(struct.pack('<hhh', U * v[2], U * v[1], -U * v[0]) for v in verts)
    mats = list(parts)
    data += struct.pack('<H', len(mats)) + b''.join(bytes([len(m)]) + m.encode() for m in mats)
    data += struct.pack('<H', len(mats))
    for k, m in enumerate(mats):
        data += struct.pack('<bH', k, len(parts[m])) + b''.join(bytes(t) for t in parts[m])
    data += b''.join(struct.pack('<hh', U * tz, -U * 10) for tz in tees)
    data += struct.pack('<hh', U * (hz - 2), -U * PIN_X) * 3
    # loose trees; HoleView hangs them on the part under them, which holds at most 2
    trees = [(-50, 30), (70, 30)]
    data += bytes([len(trees)]) + b''.join(struct.pack('<hh', U * t[1], -U * t[0]) for t in trees)
    return data, hz


def chd(events):
    # <prefix>.chd (ChdTrack, shorts little-endian): the course's "event" lines from courses.txt.
    # Type 4 (tour challenge, phase 5): stroke limit, title text, default goal text (-1), then
    # its rounds ("/" between them), each a hole and its attempts: drop x/z (metres; 0 0 = the
    # tee), goal (-16 the ball on the green, 0 holed) and goal text. Type 0 (target challenge,
    # phase 1) the same without the default goal text, with one round. Types 1/2
    # (rival match, front/back nine): the rival's seat; type 3 (tournament): nothing.
    # Each ends with the six bound shorts (preset aim angle/distance per difficulty), -1: none.
    data = b'CHD' + bytes([len(events)])
    for f in events:
        t = f[0]
        data += bytes([0, t]) + struct.pack('<hh', *(f[1:3] if t in (0, 4) else (0, 0)))
        if t in (0, 4):
            rounds = ' '.join(map(str, f[4 - (t == 0):])).split('/')
            data += (struct.pack('<h', f[3]) if t == 4 else b'') + bytes([0, len(rounds)])
            for r in rounds:
                r = [int(v) for v in r.split()]
                att = [r[k:k + 4] for k in range(1, len(r), 4)]
                data += bytes([r[0], len(att)])
                data += b''.join(struct.pack('<4h', U * a[0], U * a[1], a[2], a[3]) for a in att)
        elif t in (1, 2):
            data += bytes([f[1]])
        data += struct.pack('<6h', -1, -1, -1, -1, -1, -1)
    return data


def make_courses():
    course = None
    for l in lines('courses.txt') + ['end']:
        f = l.split('#')[0].split()
        if f[0] in ('course', 'end'):
            if course:
                write_course(*course)
            if f[0] == 'course':
                course = (f[1], f[2], [], [])
        elif f[0] == 'event':
            course[3].append([v if v == '/' else int(v) for v in f[1:]])
        else:
            course[2].append((int(f[0]), int(f[1]), int(f[2])))


def write_course(pfx, sky, holes, events):
    """<pfx>NN.hgo per hole, <pfx>.crs, the <pfx>.png backdrop and <pfx>.chd."""
    pars = bytes(h[1] for h in holes)
    lens = [[], [], []]
    for n, par, length in holes:
        tees = (10, 10 + length // 20, 10 + length // 10)  # back, middle, front
        data, hz = hole_mesh(par, length, tees)
        write('%s%02d.hgo' % (pfx, n), data)
        for k in range(3):
            lens[k].append(int(16 * ((hz - 2 - tees[k]) ** 2 + (PIN_X - 10) ** 2) ** .5))
    write(pfx + '.crs', b'CRS' + pars + b''.join(struct.pack('<18H', *l) for l in lens))
    write(pfx + '.png', png(240, 120, [rgb(sky)]))
    write(pfx + '.chd', chd(events))


def make_downloads():
    """downloads.txt: the member files of the packs the stand-in server sends, into stubs/packs/
    (not the jar: a course whose <prefix>.crs is in the jar counts as built in)."""
    global OUT
    jar, OUT = OUT, os.path.join(GEN, '..', 'stubs', 'packs')
    os.makedirs(OUT, exist_ok=True)
    holes, course = {}, None
    for l in lines('courses.txt'):
        f = l.split('#')[0].split()
        if f[0] == 'course':
            course = holes.setdefault(f[1], ([], []))
        elif f[0] == 'event':
            course[1].append([v if v == '/' else int(v) for v in f[1:]])
        else:
            course[0].append((int(f[0]), int(f[1]), int(f[2])))
    packs = []
    for l in lines('downloads.txt'):
        f = l.split('#')[0].split()
        if f[0] == 'golfer':
            for s in lines('sprites.txt'):
                if s.startswith(f[2] + '_'):
                    sprite(s.replace(f[2] + '_', f[1] + '_'))
        elif f[0] == 'event':
            packs[-1][3].append([v if v == '/' else int(v) for v in f[1:]])
        else:
            packs.append([f[1], f[2], holes[f[3]], []])
    for pfx, sky, copy, events in packs:
        write_course(pfx, sky, copy[0], events or copy[1])
    OUT = jar


def make_round():
    make_textures()
    make_courses()
    # the fallback backdrop HoleView loads when <prefix>.png is missing
    write('bay.png', png(240, 120, [rgb('87b8e8')]))
    # green.grn: 24 x 24 signed heights (GreenView), a gentle tilt towards the front left
    write('green.grn', bytes(((x - 12) // 4 + (z - 12) // 6) & 0xff for z in range(24) for x in range(24)))
    for name in lines('sounds.txt'):
        name = name.strip()
        if name.endswith('.wav'):
            pcm = b'\x80' * 800
            write(name, b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' +
                  struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' +
                  struct.pack('<I', len(pcm)) + pcm)
        else:
            track = b'\x00\xff\x51\x03\x07\xa1\x20\x60\xff\x2f\x00'
            write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' +
                  struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    n = make_loc()
    g = make_menu()
    pals = make_palettes()
    make_fonts(pals)
    make_images_and_sprites(pals)
    make_packs()
    make_round()
    make_downloads()
    print('en.loc: %d strings, tw.mnu: %d groups, pal.bin: %d palettes' % (n, g, len(pals)))


if __name__ == '__main__':
    main()
