#!/usr/bin/env python3
"""Stand-in for the outside flasher program that FlashTools runs as `python <working dir>/upload.py`.

    upload.py --baud B --port /dev/X erase_flash --end
    upload.py --baud B --port /dev/X write_flash -fm dio 0x00000 FILE --end

write_flash sends the image over the port in blocks and prints "Writing at 0x%08x... (N %)" for each;
erase_flash prints its progress. Both end with "Hard resetting via RTS pin...". A port that can't be
opened is reported on stderr with a non-zero exit.
"""
import argparse
import os
import sys
import time

parser = argparse.ArgumentParser()
parser.add_argument("--baud", type=int, required=True)
parser.add_argument("--port", required=True)
commands = parser.add_subparsers(dest="command", required=True)
commands.add_parser("erase_flash")
write = commands.add_parser("write_flash")
write.add_argument("-fm", default="dio")
write.add_argument("address")
write.add_argument("file")
# "--end" closes the command line; it carries nothing.
args = parser.parse_args([a for a in sys.argv[1:] if a != "--end"])

try:
    port = os.open(args.port, os.O_RDWR | os.O_NOCTTY)
except OSError as e:
    print("A fatal error occurred: Could not open port %s: %s" % (args.port, e.strerror), file=sys.stderr)
    sys.exit(2)

print("Connecting to %s at %d baud..." % (args.port, args.baud), flush=True)
if args.command == "erase_flash":
    print("Erasing flash (this may take a while)...", flush=True)
    time.sleep(1)
    print("Chip erase completed successfully.", flush=True)
else:
    with open(args.file, "rb") as f:
        image = f.read()
    address, block = int(args.address, 16), 1024
    for offset in range(0, len(image), block):
        os.write(port, image[offset:offset + block])
        done = min(offset + block, len(image)) * 100 // len(image)
        print("Writing at 0x%08x... (%d %%)" % (address + offset, done), flush=True)
        time.sleep(block * 10.0 / args.baud)
    print("Wrote %d bytes at 0x%08x." % (len(image), address), flush=True)
print("Hard resetting via RTS pin...", flush=True)
os.close(port)
