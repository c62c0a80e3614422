#!/usr/bin/env python3
"""Stand-in for hardware test modules (a device, which is not rebuilt here): plays one or more
modules on this machine's loopback addresses, so that the library's Ethernet and serial jobs run
without hardware. Python 3 standard library only.

    python3 stubs/module_standin.py QTL1999-01-001@127.0.0.2 QTL1999-01-002@127.0.0.3 \
        --serial /dev/ttyUSB9

Each module answers on its own address: TCP on 9760 (two-byte little-endian length, then the
payload), REST on 80 (the command POSTed as the body) and Telnet on 23 (a line a command). The
locate request is answered on 127.0.0.1:30303, once per module, to senders on this machine.
--serial also gives the first module a serial link: a pseudo-terminal whose other end is
symlinked at the path (needs root).

Every link answers *idn?, *serial?, conf:supports?, rec:stream?, and FAIL: to a command it does
not know. Over TCP also: the bootloader command, flash:read? [bytes] (a bulk read, 1300 bytes
unless given) and stream:start [packets] (then that many stream packets, 3 unless given).
SIGTERM or SIGINT closes everything and removes the symlink.
"""

import argparse
import http.server
import ipaddress
import os
import signal
import socket
import socketserver
import struct
import sys
import threading
import tty

LOCATE_ADDRESS = ("127.0.0.1", 30303)
TCP_PORT, REST_PORT, TELNET_PORT = 9760, 80, 23
DISCOVERY = b"Discovery: Who is out there?"
# IFCommsIO.ENTER_BOOTLOAD_COMMAND: 64 bytes, command code 5 at byte 4
BOOTLOAD_COMMAND = bytes([0x02, 0x00, 0x00, 0x01, 0x05]) + bytes(59)
ACKS = (b"\xff\xff", b"\xff\x01")


class Module:
    def __init__(self, spec):
        self.serial, sep, self.address = spec.partition("@")
        if not sep or not ipaddress.ip_address(self.address).is_loopback:
            raise ValueError("a module is SERIAL@ADDRESS on a loopback address: " + spec)
        self.part = "-".join(self.serial.split("-")[:2])
        self.name = "Test Module " + self.part
        self.host = "mod-" + self.serial[-6:]

    def reply(self, command):
        """The text reply to a command, lines joined by CR LF and ended by the '>' prompt."""
        words = command.strip().split()
        verb = words[0].lower() if words else ""
        if verb == "*idn?":
            lines = ["Family: Stand-in Module", "Name: " + self.name, "Serial#: " + self.serial,
                     "Part#: " + self.part, "FW: 1.000", "FPGA 1: 1.0"]
        elif verb == "*serial?":
            lines = [self.serial]
        elif verb == "conf:supports?":
            lines = ["stream: yes", "bulk: yes"]
        elif verb == "rec:stream?":
            lines = ["OK"]
        elif verb in ("flash:read?", "stream:start"):
            lines = ["OK"]
        else:
            lines = ["FAIL: 0x40 -Unknown command: " + command.strip()]
        return "\r\n".join(lines) + "\r\n>"

    def bulk_data(self, count):
        """count bytes of "SERIAL:0000\\n" records, numbered from 0."""
        data, i = b"", 0
        while len(data) < count:
            data += ("%s:%04d\n" % (self.serial, i)).encode()
            i += 1
        return data[:count]

    def locate_packet(self):
        def field(tag, value):
            return bytes([tag]) + value + b"\r\n"
        mac = bytes([0x02, 0x00]) + socket.inet_aton(self.address)
        return (field(0x83, self.serial.encode()) + field(0x89, self.name.encode())
                + field(0x84, str(REST_PORT).encode()) + field(0x85, str(TCP_PORT).encode())
                + field(0x8A, str(TELNET_PORT).encode()) + field(0x04, self.host.encode())
                + field(0x05, socket.inet_aton(self.address)) + field(0x02, mac))


def count_argument(command, default):
    words = command.split()
    return int(words[1]) if len(words) > 1 and words[1].isdigit() else default


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def frame(payload):
    return struct.pack("<H", len(payload)) + payload


def read_exactly(sock, count):
    data = b""
    while len(data) < count:
        chunk = sock.recv(count - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


class TcpHandler(socketserver.BaseRequestHandler):
    def handle(self):
        module, sock = self.server.module, self.request
        try:
            while True:
                payload = read_exactly(sock, struct.unpack("<H", read_exactly(sock, 2))[0])
                if payload in ACKS:
                    continue
                if len(payload) == len(BOOTLOAD_COMMAND) and not payload.endswith(b"\r\n"):
                    # a binary command: byte 2 is 1 when it was the bootloader command
                    answer = bytearray(payload)
                    answer[2] = 1 if payload == BOOTLOAD_COMMAND else 0
                    sock.sendall(frame(bytes(answer)))
                    continue
                command = payload.decode(errors="replace").strip()
                verb = command.split()[0].lower() if command else ""
                if verb == "flash:read?":
                    self.send_bulk(module.bulk_data(count_argument(command, 1300)))
                    continue
                sock.sendall(frame(module.reply(command).encode()))
                if verb == "stream:start":
                    for i in range(count_argument(command, 3)):
                        sock.sendall(frame(("%s stream %d;" % (module.serial, i)).encode() * 4))
        except (ConnectionError, OSError):
            pass

    def send_bulk(self, data):
        # packets of up to 510 bytes, each led by its own length counting those two bytes; a full
        # packet (512) means more follow, so a short one always ends the data, then the prompt
        chunks = [data[i:i + 510] for i in range(0, len(data), 510)]
        if not chunks or len(chunks[-1]) == 510:
            chunks.append(b"")
        for chunk in chunks:
            self.request.sendall(frame(struct.pack("<H", len(chunk) + 2) + chunk))
        self.request.sendall(frame(b">"))


class TelnetHandler(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            self.wfile.write(self.server.module.reply(line.decode(errors="replace")).encode())
            self.wfile.flush()


class RestHandler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        command = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode(errors="replace")
        body = self.server.module.reply(command).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


class RestServer(http.server.ThreadingHTTPServer):
    allow_reuse_address = True


def serve(server_class, address, handler, module, servers):
    server = server_class(address, handler)
    server.module = module
    servers.append(server)
    threading.Thread(target=server.serve_forever, daemon=True).start()


def is_this_machine(address):
    """A loopback address, or one that a socket here can bind to."""
    if ipaddress.ip_address(address).is_loopback:
        return True
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as probe:
        try:
            probe.bind((address, 0))
            return True
        except OSError:
            return False


def serve_locate(sock, modules):
    while True:
        try:
            request, sender = sock.recvfrom(1500)
        except OSError:
            return
        # answer senders on this machine only
        if request.startswith(DISCOVERY) and is_this_machine(sender[0]):
            for module in modules:
                sock.sendto(module.locate_packet(), sender)


def serve_serial(master, module):
    buffered = b""
    while True:
        try:
            data = os.read(master, 1024)
        except OSError:
            return
        buffered += data
        while b"\n" in buffered or b"\r" in buffered:
            cut = min(i for i in (buffered.find(b"\r"), buffered.find(b"\n")) if i >= 0)
            line, buffered = buffered[:cut], buffered[cut + 1:]
            if line.strip():
                os.write(master, module.reply(line.decode(errors="replace")).encode())


def main():
    parser = argparse.ArgumentParser(description="Plays test modules on loopback addresses.")
    parser.add_argument("modules", nargs="+", metavar="SERIAL@ADDRESS")
    parser.add_argument("--serial", metavar="PATH", help="also give the first module a serial link, symlinked here")
    args = parser.parse_args()
    modules = [Module(spec) for spec in args.modules]

    servers = []
    for module in modules:
        serve(Server, (module.address, TCP_PORT), TcpHandler, module, servers)
        serve(RestServer, (module.address, REST_PORT), RestHandler, module, servers)
        serve(Server, (module.address, TELNET_PORT), TelnetHandler, module, servers)

    locate = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    locate.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    locate.bind(LOCATE_ADDRESS)
    threading.Thread(target=serve_locate, args=(locate, modules), daemon=True).start()

    link = None
    if args.serial:
        master, slave = os.openpty()
        tty.setraw(slave)
        if os.path.lexists(args.serial):
            os.unlink(args.serial)
        os.symlink(os.ttyname(slave), args.serial)
        link = args.serial
        threading.Thread(target=serve_serial, args=(master, modules[0]), daemon=True).start()

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *a: stop.set())
    signal.signal(signal.SIGINT, lambda *a: stop.set())
    print("ready: " + " ".join(m.serial + "@" + m.address for m in modules)
          + ((" serial " + link) if link else ""), flush=True)
    # a signal taken by another thread is handled once the main thread runs again
    while not stop.wait(0.5):
        pass

    if link and os.path.islink(link):
        os.unlink(link)
    # the serving threads are daemons: they end with the process, and their connections with them
    for server in servers:
        server.server_close()
    locate.close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
