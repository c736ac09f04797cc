#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied (android-libs/target/aar-files) into
android-libs/target/aars/<artifact>/ and merges their classes.jar and libs/*.jar into the
module's class output, so that one plain jar carries every AAR's classes (and the
.kotlin_module files through which Kotlin finds their top-level functions)."""
import os, sys, zipfile, io

def main(target):
    src = os.path.join(target, 'aar-files')
    out = os.path.join(target, 'aars')
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(src)):
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(out, name[:-4])
        stamp = os.path.join(dest, '.done')
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(dest)
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for member in jar.namelist():
                            if member.endswith('/') or (member.startswith('META-INF/') and not member.endswith('.kotlin_module')):
                                continue
                            path = os.path.join(classes, member)
                            if not os.path.exists(path):
                                jar.extract(member, classes)
        open(stamp, 'w').close()

if __name__ == '__main__':
    main(sys.argv[1])
