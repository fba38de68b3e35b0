#!/usr/bin/env python3
"""Writes the game's binary resources to src/main/resources/res/ (run from the project root).

The art and sound are blank placeholders: flat coloured images of the sizes the drawing code
cuts from them, silent sounds, and a MIDI file with one rest. The data files hold what the code
reads: the sine tables, the font map and the five campaign missions.
"""
import math
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources', 'res')


def png(width, height, rgba):
    """A PNG of one colour; rgba is (r, g, b, a)."""
    row = b'\0' + bytes(rgba) * width
    raw = row * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


BLUE, RED = (40, 90, 220, 255), (210, 50, 40, 255)
# id: (width, height, colour). Sprites hold their frames side by side.
IMAGES = {
    0: (176, 80, (30, 60, 30, 255)), 1: (176, 80, (30, 60, 30, 255)), 2: (176, 32, (0, 160, 0, 255)),
    3: (176, 20, (20, 40, 20, 255)), 4: (176, 20, (20, 40, 20, 255)), 5: (200, 120, (90, 140, 90, 255)),
    6: (36, 60, (60, 90, 60, 255)), 7: (36, 60, (60, 90, 60, 255)), 9: (176, 78, (40, 40, 40, 255)),
    10: (128, 16, (60, 100, 60, 255)), 12: (32, 32, (10, 30, 10, 255)), 13: (16, 204, (20, 50, 20, 255)),
    14: (8, 8, (200, 200, 0, 255)), 15: (224, 32, (110, 90, 60, 255)), 21: (10, 5, (255, 255, 0, 255)),
    22: (252, 42, (150, 150, 150, 255)), 23: (72, 16, (0, 200, 0, 255)), 25: (16, 16, (255, 255, 255, 255)),
    26: (16, 16, (255, 255, 255, 255)), 27: (320, 40, (255, 140, 0, 255)),
    28: (48, 24, BLUE), 29: (64, 32, BLUE), 30: (80, 40, BLUE), 31: (72, 48, BLUE), 32: (80, 64, BLUE),
    33: (64, 64, BLUE), 34: (64, 32, BLUE), 35: (32, 32, BLUE),
    36: (48, 24, RED), 37: (64, 32, RED), 38: (80, 40, RED), 39: (72, 48, RED), 40: (80, 64, RED),
    41: (64, 64, RED), 42: (64, 32, RED), 43: (32, 32, RED),
    45: (176, 40, (40, 40, 70, 255)), 46: (176, 40, (60, 60, 90, 255)), 47: (48, 48, (200, 200, 255, 255)),
    48: (128, 32, (150, 200, 255, 255)), 49: (16, 16, (0, 200, 0, 255)), 50: (16, 16, (0, 120, 255, 255)),
    51: (16, 16, (200, 200, 200, 255)), 52: (16, 16, (200, 0, 0, 255)),
}
# The packs, in the order of GameCanvas's id tables.
PACKS = {
    'common.dat': [5, 10, 12, 14],
    'menu.dat': [0, 1, 2, 3, 4, 6, 7, 13, 49, 50, 51, 52],
    'intro_game.dat': [15, 27] + list(range(28, 44)),
    'game.dat': [9, 21, 23, 25, 26],
    'intro.dat': [22, 45, 46, 47, 48],
}


def record(data):
    """A record of the game's packs: two-byte little-endian length, then the bytes."""
    return struct.pack('<H', len(data)) + data


def wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(samples)) + samples)


def midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def mission(size, objects, patches, tags):
    """One campaign record in the layout AppCanvas.readCampaign reads."""
    cells = [[1] * size for _ in range(size)]
    for row, col, height, width, amount in patches:
        for r in range(row, row + height):
            for c in range(col, col + width):
                cells[r][c] = 2 if amount < 65 else 3
    packed = bytearray(size * size // 4)
    for i in range(size):
        for j in range(size):
            k = i * size + j
            packed[k >> 2] |= cells[i][j] << ((k % 4) * 2)
    out = b'YERSMAP1' + bytes([size]) + bytes(packed)
    out += bytes([len(objects)]) + b''.join(bytes([col, row, kind << 1 | side]) for col, row, kind, side in objects)
    out += bytes([len(patches)])
    for row, col, height, width, amount in patches:
        out += bytes([col, row, width, height])
    for row, col, height, width, amount in patches:
        out += bytes([amount]) * (width * height)
    return out + b''.join(tags)


def script(repeatable, conditions, actions):
    """Tag 33 (repeatable) or 34; conditions are byte rows, actions int rows, each led by its opcode."""
    out = bytes([33 if repeatable else 34])
    for c in conditions:
        out += bytes([35]) + bytes(x & 255 for x in c)
    for a in actions:
        out += bytes([36, a[0]]) + b''.join(struct.pack('>i', x) for x in a[1:])
    return out


def tag_text(kind, text):
    return bytes([kind]) + utf(text)


LESS, EQUAL, GREATER, AT_MOST, AT_LEAST = 1, 0, -1, 2, 3
WIN, LOSE = [106], [107]
HQ, LAB, FACTORY, TURRET, POWER = 3, 4, 5, 6, 7
# Region id (tag 7: id, row, column, width, height) where mission 4's reinforcements arrive.
REINFORCEMENTS = 1


def missions():
    ore = [(8, 12, 3, 3, 60), (20, 6, 3, 3, 90), (24, 24, 3, 3, 60), (4, 26, 3, 3, 90)]
    common = [bytes([2]) + struct.pack('>i', 3000), tag_text(1, 'Mission')]
    m1 = mission(32, [(4, 4, HQ, 0), (6, 5, 0, 0), (7, 5, 0, 0), (5, 7, 1, 0), (28, 28, HQ, 1), (27, 27, 0, 1)], ore, common + [
        tag_text(5, 'Rebuild the base'), tag_text(4, 'm1'), tag_text(8, 'Build the base.'), bytes([9, 5, 5]),
        script(False, [[68, 0, HQ, AT_LEAST, 1], [68, 0, POWER, AT_LEAST, 3], [68, 0, LAB, AT_LEAST, 1], [68, 0, FACTORY, AT_LEAST, 2]], [WIN])])
    m2 = mission(40, [(4, 4, HQ, 0), (6, 5, 0, 0), (6, 7, 1, 0), (7, 7, 1, 0), (34, 34, HQ, 1), (30, 34, POWER, 1), (34, 30, POWER, 1),
                      (32, 36, 1, 1)], ore, common + [
        tag_text(5, 'Find and destroy the enemy base'), tag_text(4, 'm2'), tag_text(8, 'Destroy the enemy base.'), bytes([9, 5, 5]),
        script(False, [[70, 0, POWER, AT_LEAST, 2], [69, 1, HQ, AT_MOST, 0, -1]], [WIN])])
    m3 = mission(32, [(4, 4, HQ, 0), (6, 5, 0, 0), (5, 6, 1, 0), (6, 6, 2, 0), (26, 26, HQ, 1), (10, 8, 1, 1), (11, 9, 1, 1),
                      (27, 24, FACTORY, 1)], ore, common + [
        tag_text(5, 'Defend the base'), tag_text(4, 'm3'), tag_text(8, 'The enemy attacks!'), bytes([9, 5, 5]),
        script(False, [], [[97, 0]]),
        script(False, [[69, 1, HQ, AT_MOST, 0, -1]], [WIN])])
    m4 = mission(32, [(4, 4, HQ, 0), (6, 6, 1, 0), (7, 6, 1, 0), (6, 7, 2, 0), (24, 24, HQ, 1), (20, 20, FACTORY, 1),
                      (18, 18, 1, 1), (19, 18, 2, 1)], ore, common + [
        tag_text(5, 'Hold out five minutes'), tag_text(4, 'm4'), tag_text(8, 'Reinforcements come in five minutes.'), bytes([9, 5, 5]),
        bytes([7, REINFORCEMENTS, 9, 3, 3, 3]),
        script(False, [], [[103, 30], [97, 0]]),
        script(False, [[72, 0]], [[98, 0, 1, 4, REINFORCEMENTS]]),
        script(False, [[72, 0]], [WIN])])
    m5 = mission(40, [(4, 4, HQ, 0), (6, 5, 0, 0), (5, 7, 1, 0), (6, 7, 2, 0), (7, 7, 2, 0), (34, 34, HQ, 1), (33, 30, TURRET, 1),
                      (30, 33, FACTORY, 1), (31, 31, 2, 1)], ore, common + [
        tag_text(5, 'Counterattack'), tag_text(4, 'm5'), tag_text(8, 'Destroy the last enemy base.'), bytes([9, 5, 5]),
        script(False, [[69, 1, HQ, AT_MOST, 0, -1]], [WIN])])
    return [m1, m2, m3, m4, m5]


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    for name, ids in PACKS.items():
        write(name, b''.join(record(png(*IMAGES[i])) for i in ids))
    write('logo1.png', png(120, 60, (0, 90, 0, 255)))
    write('logo2.png', png(120, 60, (0, 0, 90, 255)))
    write('logo.png', png(120, 60, (90, 0, 0, 255)))
    write('img054.png', png(120, 60, (60, 60, 60, 255)))
    write('s.dat', b''.join(record(wav()) for _ in range(6)))
    write('09.mid', midi())
    half = bytes(int(round(127 * math.sin(i * math.pi / 128))) for i in range(128))
    quarter = bytes(int(round(127 * math.sin(i * math.pi / 64))) for i in range(32))
    write('mat.bin', half + quarter)
    # One glyph index per character of GameCanvas.CHARSET_FULL.
    write('f.dat', bytes(range(len('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/'))))
    write('c.dat', b''.join(record(m) for m in missions()))


if __name__ == '__main__':
    main()
