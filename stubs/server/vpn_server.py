#!/usr/bin/env python3
"""Stand-in for the provider's VPN server, for the tests and the start on this machine.

It speaks a small line protocol over UDP (one datagram a line) and TCP:
  AUTH <user> <password>  ->  OK <client address> <netmask> <dns server>  |  AUTH_FAILED
  PING <n>                ->  PONG <n>       (keepalive; the daemon stand-in counts the bytes)
Users come from a file of "user:password" lines. Each user gets its own client address.
It serves the addresses of --bind and the dedicated IPs of the accounts (--dedicated, lines of
"user address tunnel-types").
"""
import argparse
import socket
import socketserver
import threading

parser = argparse.ArgumentParser()
parser.add_argument("--users", required=True)
parser.add_argument("--bind", action="append", default=[])
parser.add_argument("--dedicated")
parser.add_argument("--udp-port", type=int, action="append", default=[])
parser.add_argument("--tcp-port", type=int, action="append", default=[])
args = parser.parse_args()

users = {}
with open(args.users) as f:
    for line in f:
        line = line.strip()
        if line and not line.startswith("#"):
            name, _, password = line.partition(":")
            users[name] = password
if args.dedicated:
    with open(args.dedicated) as f:
        args.bind += [line.split()[1] for line in f if line.strip() and not line.startswith("#")]
addresses = {name: "10.8.0.%d" % (6 + 4 * i) for i, name in enumerate(sorted(users))}


def answer(line):
    words = line.strip().split(" ")
    if words[0] == "AUTH" and len(words) == 3:
        if users.get(words[1]) == words[2]:
            return "OK %s 255.255.255.0 10.8.0.1" % addresses[words[1]]
        return "AUTH_FAILED"
    if words[0] == "PING" and len(words) == 2:
        return "PONG " + words[1]
    return "ERROR unknown request"


class Udp(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        sock.sendto((answer(data.decode("utf-8", "replace")) + "\n").encode(), self.client_address)


class Tcp(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            self.wfile.write((answer(line.decode("utf-8", "replace")) + "\n").encode())
            self.wfile.flush()


class UdpServer(socketserver.ThreadingMixIn, socketserver.UDPServer):
    allow_reuse_address = True


class TcpServer(socketserver.ThreadingMixIn, socketserver.TCPServer):
    allow_reuse_address = True
    daemon_threads = True


servers = []
# the ports of the bundled configuration's ciphers unless others are named
for host in args.bind or ["127.0.0.1"]:
    for port in args.udp_port or [1194, 1195]:
        servers.append(UdpServer((host, port), Udp))
    for port in args.tcp_port or [4433, 4443]:
        servers.append(TcpServer((host, port), Tcp))
for server in servers:
    threading.Thread(target=server.serve_forever, daemon=True).start()
print("ready", flush=True)
threading.Event().wait()
