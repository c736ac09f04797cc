#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1), as ../shared/BUILD-NOTES.md describes.

usage: link.py <repo root> <android-libs target> <app target>
- copies each unpacked AAR's res/ (android-libs/target/aars/*/res) into <app target>/lib-res/,
  rewritten for aapt v1 (written for aapt2);
- runs aapt package: R.java for com.dalvodex.kimchi and every library package with resources
  (<app target>/generated-sources/r), and the resource apk Robolectric reads (<app target>/kimchi.ap_);
- writes com/android/tools/test_config.properties for Robolectric into <app target>/test-classes."""
import os, re, shutil, subprocess, sys

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.dalvodex.kimchi'
APPLICATION_ID = 'com.dalvodex.kimchi.one'

def high_api(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return m and int(m.group(1)) >= 30

def read_macros(res):
    macros = {}
    for folder in os.listdir(res):
        if not folder.startswith('values'):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            text = open(os.path.join(res, folder, f), encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                macros[name] = value.strip()
    return macros

def dedupe_styleables(text):
    def one(m):
        seen, out = set(), []
        for line in re.split(r'(?<=>)', m.group(2)):
            a = re.search(r'<attr name="([^"]+)"', line)
            if a and a.group(1) in seen and '/>' in line:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return m.group(1) + ''.join(out) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', one, text, flags=re.S)

def rewrite_values(text, macros):
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<item name="android:lStar">.*?</item>', '', text, flags=re.S)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = dedupe_styleables(text)
    return text

def rewrite_xml(text):
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return text.replace('"@id/', '"@+id/')

def copy_res(src, dest):
    macros = read_macros(src)
    for folder in sorted(os.listdir(src)):
        if high_api(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            text = rewrite_values(text, macros) if folder.startswith('values') else rewrite_xml(text)
            for name, value in macros.items():
                text = text.replace('@macro/' + name, value)
            open(d, 'w', encoding='utf-8').write(text)

def main(root, libs_target, app_target):
    aars = os.path.join(libs_target, 'aars')
    lib_res_root = os.path.join(app_target, 'lib-res')
    shutil.rmtree(lib_res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aars)):
        res = os.path.join(aars, name, 'res')
        manifest = os.path.join(aars, name, 'AndroidManifest.xml')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        dest = os.path.join(lib_res_root, name)
        copy_res(res, dest)
        res_dirs.append(dest)
        if pkg not in packages:
            packages.append(pkg)
    gen = os.path.join(app_target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(app_target, 'kimchi.ap_')
    source = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    # The framework here is API 29: service types it does not know are left out of the copy aapt links.
    manifest = os.path.join(app_target, 'AndroidManifest.xml')
    text = open(source, encoding='utf-8').read()
    text = re.sub(r'\s+android:foregroundServiceType="(microphone|shortService|specialUse)"', '', text)
    open(manifest, 'w', encoding='utf-8').write(text)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', os.path.join(root, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(root, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', apk, '--rename-manifest-package', APPLICATION_ID,
            '--extra-packages', ':'.join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    # android:lStar (API 31) is not in the framework aapt links against, so it was left out of the
    # libraries' resources; androidx.core still reads R.styleable.ColorStateListItem_android_lStar.
    # It is given the index of the library's own lStar attribute, which the same code reads next.
    for folder, _, names in os.walk(gen):
        if 'R.java' not in names:
            continue
        path = os.path.join(folder, 'R.java')
        r_java = open(path, encoding='utf-8').read()
        m = re.search(r'public static final int ColorStateListItem_lStar = (\d+);', r_java)
        if m and 'ColorStateListItem_android_lStar' not in r_java:
            r_java = r_java.replace(m.group(0), m.group(0) +
                '\n        public static final int ColorStateListItem_android_lStar = %s;' % m.group(1))
            open(path, 'w', encoding='utf-8').write(r_java)
    # The manifest Robolectric reads: the linked one, its package renamed to the application id.
    merged = os.path.join(app_target, 'merged', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    open(merged, 'w', encoding='utf-8').write(text.replace(
        'package="%s"' % APP_PACKAGE, 'package="%s"' % APPLICATION_ID))
    conf = os.path.join(app_target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_merged_manifest=%s\n' % os.path.abspath(merged))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)

if __name__ == '__main__':
    main(*sys.argv[1:4])
