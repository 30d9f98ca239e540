#!/usr/bin/env python3
"""Stand-in for an air-quality sensor on a USB serial port (a device, not rebuilt).

It opens a pseudo-terminal, links it as /dev/<port> (for example /dev/cu.usbserial-1) and prints,
once a second, the lines a sensor sends: its version, MAC and hardware now and then, and timed
"DATA A" / "DATA B" lines with changing values. Bytes written to the port (a firmware image from
upload.py) make it restart and report --new-version.

    sensor.py [--port cu.usbserial-1] [--mac aa:bb:cc:dd:ee:01] [--version 6.01] [--new-version 6.01]
"""
import argparse
import fcntl
import math
import os
import select
import signal
import sys
import termios
import time
import tty

parser = argparse.ArgumentParser()
parser.add_argument("--port", default="cu.usbserial-1")
parser.add_argument("--mac", default="aa:bb:cc:dd:ee:01")
parser.add_argument("--version", default="6.01")
parser.add_argument("--new-version", default="6.01")
args = parser.parse_args()

master, slave = os.openpty()
tty.setraw(slave)
link = "/dev/" + args.port
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))


def pending(fd):
    return int.from_bytes(fcntl.ioctl(fd, termios.FIONREAD, b"\0\0\0\0"), "little")


def send(line):
    # Nobody may be reading the port: old lines are dropped rather than piled up for the next reader.
    if pending(slave) > 1024:
        termios.tcflush(slave, termios.TCIFLUSH)
    os.write(master, (line + "\r\n").encode())


def values(t, channel):
    pm = 8 + 6 * math.sin(t / 20.0) + (0.7 if channel == "B" else 0) + (t % 3) * 0.3
    pm1, pm10 = pm * 0.7, pm * 1.2
    aqi = round(pm * 50 / 12)
    counts = [round(pm * 200), round(pm * 60), round(pm * 10), round(pm), round(pm / 5), round(pm / 20)]
    row = [72.5 + math.sin(t / 60.0), 41 + (t % 5), 47.1, 1012.4, 0.03, 21000, -60 - (t % 4), t,
           pm1, pm, pm10, pm1, pm, pm10, aqi, aqi] + counts
    return ",".join(("%.2f" % v).rstrip("0").rstrip(".") if isinstance(v, float) else str(v) for v in row)


try:
    version, uptime, received, last = args.version, 0, 0, 0.0
    while True:
        if received and time.time() - last > 1:
            # An image came in: the sensor restarts on the new firmware.
            received, version, uptime = 0, args.new_version, 0
        if uptime % 10 == 0:
            send("%d Ver: %s" % (uptime, version))
            send("%d MAC: %s" % (uptime, args.mac))
            send("%d Hardware: PMSX003-A+PMSX003-B+BME280" % uptime)
            send("%d Checking update.dravelia.example" % uptime)
        stamp = time.strftime("%Y/%m/%dT%H:%M:%Sz", time.gmtime())
        for channel in "AB":
            send("%d %s: DATA %s,%s" % (uptime, stamp, channel, values(uptime, channel)))
        second = time.time() + 1
        while select.select([master], [], [], max(0, second - time.time()))[0]:
            received += len(os.read(master, 65536))
            last = time.time()
        uptime += 1
finally:
    if os.path.islink(link):
        os.remove(link)
