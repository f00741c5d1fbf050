#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/ from the plain sources in gen/.

Run from anywhere:  python3 gen/generate.py
Standard library only. Every output is a jar-root resource (Storage.loadFromPath tries "/name").
Formats follow the loaders: StringTable (.loc), ChoiceList (tw.mnu), ImageFrame (PNG, palette
patched into PLTE), AnimationData (.pck), SpriteSheet (.spr), ImageFrame.extractPalette (pal.bin).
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
    The PNG's PLTE is as long as the palette the code patches in (font 52, hud_font 54,
    menu_font 51)."""
    fonts, cur = [], None
    for l in lines('glyphs.txt'):
        f = l.split(' ')
        if f[0] == 'font':
            cur = (f[1], int(f[2]), int(f[3]), [])
            fonts.append(cur)
        else:
            cur[3].append([r for r in f[1].split('/')])
    patched = {'font': 52, 'hud_font': 54, 'menu_font': 51}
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
        plen = len(pals[patched[name]])
        write(name + '.png', png(W, H, [b'\0\0\0', rgb('ffffff'), rgb('202020')], bytes(pix),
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
        parts = [p.split() for p in l.split('|')]
        h = parts[0]
        name, image, fw, fh, cols, rows, colour = h[0], h[1], int(h[2]), int(h[3]), int(h[4]), int(h[5]), h[6]
        anchor = [int(h[7]), int(h[8])] if len(h) > 8 else None
        seqs = [(p[0], int(p[1]), [int(x) for x in p[2].split(',')]) for p in parts[1:]]
        write(name, spr(image, fw, fh, cols, rows, seqs, anchor))
        if colour != '-':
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


def main():
    os.makedirs(OUT, exist_ok=True)
    n = make_loc()
    g = make_menu()
    pals = make_palettes()
    make_fonts(pals)
    make_images_and_sprites(pals)
    print('en.loc: %d strings, tw.mnu: %d groups, pal.bin: %d palettes' % (n, g, len(pals)))


if __name__ == '__main__':
    main()
