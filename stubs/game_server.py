#!/usr/bin/env python3
"""Stand-in for the game's online servers (the .example hosts in the code), for play and tests here.

One plain HTTP server for all of them: the game reaches it as its HTTP proxy
(-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so the URLs in the code stay as written. It answers
the requests the game makes, from the data it holds: registered nicks, a list of campaigns (their records
are the game's own missions from src/main/resources/res/c.dat), their download counts and highscores.

    python3 stubs/game_server.py [PORT]      (default 8765)
"""
import os
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def missions():
    """The campaign records of c.dat: two-byte little-endian length, then the record."""
    data = open(os.path.join(ROOT, 'src', 'main', 'resources', 'res', 'c.dat'), 'rb').read()
    records, pos = [], 0
    while pos < len(data):
        length = struct.unpack('<H', data[pos:pos + 2])[0]
        records.append(data[pos + 2:pos + 2 + length])
        pos += 2 + length
    return records


RECORDS = missions()
# id: [flag, name, record, type, map size, instructions, recorder, author]. 'A' campaigns are for registered
# nicks only; 'W' ones the game itself refuses.
CAMPAIGNS = {
    101: ['F', 'Outpost', RECORDS[0], 'Build', '32', 'Rebuild the base', 'nobody', 'Stub'],
    102: ['A', 'Raid', RECORDS[1], 'Destroy', '40', 'Destroy the base', 'nobody', 'Stub'],
    103: ['N', 'Siege', RECORDS[2], 'Defend', '32', 'Hold the base', 'nobody', 'Stub'],
    104: ['W', 'Members only', RECORDS[4], 'Destroy', '40', 'Not for you', 'nobody', 'Stub'],
}
lock = threading.Lock()
nicks = set()
highscores = {}
downloads = {}


def answer(query):
    cmd = query.get('cmd', [''])[0]
    nick = query.get('nick', [''])[0]
    with lock:
        if cmd == 'reg':
            if not nick:
                return b'0\n'
            nicks.add(nick)
            return b'1\n'
        if cmd == 'list':
            return ''.join('%s|%d|%s|' % (c[0], i, c[1]) for i, c in sorted(CAMPAIGNS.items())).encode() + b'\n'
        campaign = CAMPAIGNS.get(int(query.get('map', ['0'])[0] or 0))
        if campaign is None:
            return b'0\n'
        map_id = int(query['map'][0])
        if cmd == 'inf':
            best = highscores.get(map_id, (0, campaign[6]))
            return ('%s|%s|%s|%d|%s|%s|%d|\n' % (campaign[3], campaign[4], campaign[5], best[0], best[1], campaign[7],
                                                 downloads.get(map_id, 0))).encode()
        if cmd == 'down':
            if campaign[0] == 'W' or campaign[0] == 'A' and nick not in nicks:
                return b'2\n'
            downloads[map_id] = downloads.get(map_id, 0) + 1
            return b'1\n' + campaign[2]
        if cmd == 'fini':
            score = int(query.get('score', ['0'])[0])
            if score > highscores.get(map_id, (0, ''))[0]:
                highscores[map_id] = (score, nick)
                return b'1\n'
            return b'0\n'
    return b'0\n'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = answer(parse_qs(urlsplit(self.path).query))
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('game server stand-in on port %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
