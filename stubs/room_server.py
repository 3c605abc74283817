"""Stand-in for the karaoke room server, used by the pad app's tests.

It does just enough real work for the app: room login, room-state commands pushed to
socket clients, song selection, picture lists and generated PNGs, and the song database.
Start: python3 stubs/room_server.py   (HTTP on 127.0.0.1:4666, push socket on 127.0.0.1:9000)
Prints "ready" on stdout once both listeners are bound; log lines go to stderr.
"""
import argparse, hashlib, os, shutil, signal, socketserver, sqlite3, struct, sys, tempfile, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit
from xml.sax.saxutils import escape

HOST = '127.0.0.1'
HERE = os.path.dirname(os.path.abspath(__file__))
ROOMS = {0x5A: ['Room A08', True], 0x33: ['Room B12', False], 0x7C: ['Room C03', True]}  # key -> [name, open]
PICTURES = {'ktv_picture': 3, 'fire_picture': 2, 'help_picture': 2}
lock = threading.RLock()
state = dict(micro=50, music=50, tone=0, ismute=False, istrack=False, isplay=True)
selected = []          # (id, name, singer, language) in play order
clients = []           # connected push sockets
current = {'room': 0x5A}  # room closed by checkout; a successful login changes it
DB = None


def log(*args):
    print(*args, file=sys.stderr, flush=True)


def query(sql, *args):
    with sqlite3.connect(DB) as con:
        return con.execute(sql, args).fetchone()


def attr(v):
    return escape(str(v), {'"': '&quot;'})


def button_record():
    b = lambda k: 'true' if state[k] else 'false'
    return ('<data><mark>ButtonStateValue</mark><info><value micro="%d" music="%d" tone="%d"/>'
            '<state ismute="%s" istrack="%s" isplay="%s"/></info></data>'
            % (state['micro'], state['music'], state['tone'], b('ismute'), b('istrack'), b('isplay')))


def songs_record():
    items = ''.join('<song id="%s" name="%s" singer="%s" language="%s"/>' % tuple(map(attr, s)) for s in selected)
    return '<data><mark>NewSelectSong</mark><info>%s</info></data>' % items


CLOSE_RECORD = '<data><mark>RoomState</mark><state>close</state></data>'


def push(line):
    with lock:
        for c in list(clients):
            try:
                c.sendall(line.encode() + b'\n')
            except OSError:
                clients.remove(c)
                c.close()


def login(code):
    try:
        b = bytes.fromhex(code)
    except ValueError:
        return 'ERROR'
    if len(b) != 5 or b[0] not in ROOMS or '.'.join(str(x ^ b[0]) for x in b[1:]) != HOST:
        return 'ERROR'
    with lock:
        if not ROOMS[b[0]][1]:
            return 'CLOSE'
        current['room'] = b[0]
        return ROOMS[b[0]][0]


def clamp(v, lo, hi):
    return max(lo, min(hi, v))


def command(code):
    with lock:
        toggles = {121: 'isplay', 123: 'istrack', 125: 'ismute'}
        steps = {140: ('music', 5), 141: ('music', -5), 142: ('micro', 5), 143: ('micro', -5)}
        if code in toggles:
            state[toggles[code]] = not state[toggles[code]]
        elif code in steps:
            k, d = steps[code]
            state[k] = clamp(state[k] + d, 0, 100)
        elif code in (144, 145, 146):
            state['tone'] = 0 if code == 146 else clamp(state['tone'] + (1 if code == 144 else -1), -5, 5)
        elif code == 120:
            del selected[:1]
            return push(songs_record())
        elif code == 108:
            ROOMS[current['room']][1] = False
            return push(CLOSE_RECORD)
        else:
            return log('CMD %d accepted' % code)
        push(button_record())


def select_song(song_id):
    row = None
    for table in ('song', 'top_song'):
        row = row or query("select song_id, song_name, singer_original_pinyin, coalesce(nullif(language, ''), "
                           "culture_code) from %s where song_id=?" % table, song_id)
    if not row:
        return 'ERROR'
    with lock:
        selected.append(row)
        push(songs_record())
    return 'OK'


def picture_list(kind):
    images = '\n'.join('<image name="/pictures/%s/%d.png"/>' % (kind, n) for n in range(1, PICTURES.get(kind, 0) + 1))
    return '<?xml version="1.0" encoding="UTF-8"?>\n<data><FileName>%s</FileName></data>' % images


def png(name, size=32):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + rgb * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype='text/plain; charset=utf-8', status=200):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        verb, _, value = path[1:].partition('=')
        parts = path.split('/')
        if verb == 'LOGIN':
            self.send(login(value))
        elif verb == 'CMD' and value.lstrip('-').isdigit():
            command(int(value))
            self.send('OK')
        elif verb == 'SELECTSONG':
            self.send(select_song(value))
        elif verb == 'IMAGE':
            self.send(picture_list(value))
        elif verb == 'SINGERIMAGE' and query('select 1 from singer where singer_id=?', value):
            self.send(png('singer/' + value), 'image/png')
        elif (len(parts) == 4 and parts[1] == 'pictures' and parts[3].endswith('.png')
              and parts[3][:-4].isdigit() and 1 <= int(parts[3][:-4]) <= PICTURES.get(parts[2], 0)):
            self.send(png(path), 'image/png')
        elif path == '/torvania.db':
            with open(DB, 'rb') as f:
                self.send(f.read(), 'application/octet-stream')
        else:
            self.send('not found', status=404)


class PushServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


class PushHandler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        with lock:
            try:
                sock.sendall((button_record() + '\n' + songs_record() + '\n').encode())
            except OSError:
                return
            clients.append(sock)
        try:
            while sock.recv(1024):  # stray bytes (link probes) are discarded
                pass
        except OSError:
            pass
        with lock:
            if sock in clients:
                clients.remove(sock)


def main():
    global DB
    ap = argparse.ArgumentParser(description='Room server stand-in for the app tests')
    ap.add_argument('--http-port', type=int, default=4666)
    ap.add_argument('--socket-port', type=int, default=9000)
    args = ap.parse_args()
    tmp = tempfile.mkdtemp(prefix='room_server_')
    DB = os.path.join(tmp, 'songs.db')
    try:
        with open(os.path.join(HERE, 'songs.sql'), encoding='utf-8') as f, sqlite3.connect(DB) as con:
            con.executescript(f.read())
        con.close()
        http = ThreadingHTTPServer((HOST, args.http_port), Handler)
        pusher = PushServer((HOST, args.socket_port), PushHandler)
        threading.Thread(target=pusher.serve_forever, daemon=True).start()
        signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
        print('ready', flush=True)
        http.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(tmp, ignore_errors=True)


if __name__ == '__main__':
    main()
