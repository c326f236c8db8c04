#!/usr/bin/env python3
"""Stand-in for the physical button, a device that sends one UDP datagram "DANA123===N" per press,
N counting up. This sends one datagram to the app's UDP port (UDP_Server.PORT) on this machine:
python3 stubs/button.py N (sends DANA123===N), or python3 stubs/button.py TEXT (sends TEXT as it is)."""
import socket
import sys

PORT = 8888
arg = sys.argv[1]
text = "DANA123===" + arg if arg.isdigit() else arg
with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as sock:
    sock.sendto(text.encode("utf-8"), ("127.0.0.1", PORT))
