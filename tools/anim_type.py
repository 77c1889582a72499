#!/usr/bin/env python3
"""Gives the anim resources type id 1 in a resource package that aapt made.

The code names its four splash animations by the ids 0x7f01xxxx, type id 1, which aapt (v1) keeps
for attr. res/values/public.xml gives anim the type id ANIM instead, and this swaps the two ids
back in resources.arsc: the type spec and type chunks, and the type names (both four letters).

Usage: anim_type.py RESOURCE_APK
"""
import struct, sys, zipfile

ANIM = 0x14


def patch(arsc):
    data = bytearray(arsc)
    header_size, = struct.unpack_from('<H', data, 2)
    pos = header_size
    while pos < len(data):
        chunk_type, chunk_header, chunk_size = struct.unpack_from('<HHI', data, pos)
        if chunk_type == 0x0200:  # package
            type_strings, = struct.unpack_from('<I', data, pos + 8 + 4 + 256)
            pool = pos + type_strings
            pool_header, = struct.unpack_from('<H', data, pool + 2)
            first = pool + pool_header
            last = first + 4 * (ANIM - 1)
            data[first:first + 4], data[last:last + 4] = data[last:last + 4], data[first:first + 4]
            inner = pos + chunk_header
            while inner < pos + chunk_size:
                inner_type, _, inner_size = struct.unpack_from('<HHI', data, inner)
                if inner_type in (0x0201, 0x0202):
                    type_id = data[inner + 8]
                    data[inner + 8] = {1: ANIM, ANIM: 1}.get(type_id, type_id)
                inner += inner_size
        pos += chunk_size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(path, 'w') as target:
        for info, content in entries:
            if info.filename == 'resources.arsc':
                content = patch(content)
            target.writestr(info, content)


if __name__ == '__main__':
    main(sys.argv[1])
