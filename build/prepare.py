#!/usr/bin/env python3
"""Prepares a build (run by Maven at generate-sources; args: build dir, AAR paths joined by the path separator).

1. Links the source files that build/sources/*.txt list (or only the lists named by -Dlists=a,b) under <build>/src,
   and their tests (src/test/java/<the same path>, or a src/test path named in a list) under <build>/test-src.
   A line names a file or folder relative to the project root; '-path' leaves it out again; '#' starts a comment.
2. Unpacks each AAR's classes.jar and libs/*.jar into <build>/classes (once), its res/ for aapt.
3. Runs Debian's aapt over the app's manifest and res and the AARs' res: R classes of the app's packages that
   have none in the sources, of every library package, and the resource table that Robolectric loads.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
build = os.path.abspath(sys.argv[1])
aars = [p for p in (sys.argv[2] if len(sys.argv) > 2 else '').split(os.pathsep) if p.endswith('.aar')]
wanted = [x for x in os.environ.get('LISTS', '').split(',') if x and not x.startswith('$')]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'cn.valrorio.valrorio'


def sources():
    """Files the lists name; a folder or file under src/main/java brings its twin under src/test/java along."""
    files = []
    for lst in sorted(glob.glob(os.path.join(root, 'build', 'sources', '*.txt'))):
        name = os.path.basename(lst)[:-4]
        if wanted and name not in wanted:
            continue
        if not wanted and open(lst, encoding='utf-8').readline().startswith('# not in the build yet'):
            continue
        for line in open(lst, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            drop = line.startswith('-')
            rel = line.lstrip('-').strip()
            found = []
            for path in [os.path.join(root, rel)] + ([os.path.join(root, 'src/test/java', rel[len('src/main/java/'):])]
                                                     if rel.startswith('src/main/java/') else []):
                found += [path] if os.path.isfile(path) else [
                    os.path.join(dp, f) for dp, _, fs in os.walk(path) for f in fs if f.endswith(('.kt', '.java'))]
            if not found:
                sys.exit(f'{lst}: nothing at {line}')
            files = [f for f in files if f not in found] if drop else files + [f for f in found if f not in files]
    return files


def link_sources():
    main, test = os.path.join(build, 'src'), os.path.join(build, 'test-src')
    shutil.rmtree(main, ignore_errors=True)
    shutil.rmtree(test, ignore_errors=True)
    for f in sources():
        rel = os.path.relpath(f, root)
        dest = os.path.join(test if rel.startswith('src/test/') else main, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        os.symlink(f, dest)


def fix_res(folder):
    """Old aapt and its API 29 table: no -v30+ folders, <id name=x/> as <item type="id">, android:lStar local."""
    for d in glob.glob(os.path.join(folder, '*')):
        m = re.search(r'-v(\d+)', os.path.basename(d))
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    for f in glob.glob(os.path.join(folder, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def unpack_aars():
    classes = os.path.join(build, 'classes')
    res_root = os.path.join(build, 'aar')
    stamp = os.path.join(res_root, '.stamp')
    key = '\n'.join(sorted(aars))
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(aars):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(res_root, name)
        os.makedirs(dest)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    jar = os.path.join(dest, os.path.basename(entry))
                    with open(jar, 'wb') as o:
                        o.write(z.read(entry))
                    with zipfile.ZipFile(jar) as j:
                        for e in j.namelist():
                            if not e.endswith('/') and not e.startswith('META-INF/versions/'):
                                j.extract(e, classes)
                    os.remove(jar)
                elif entry.startswith('res/') or entry == 'AndroidManifest.xml':
                    z.extract(entry, dest)
        if os.path.isdir(os.path.join(dest, 'res')):
            fix_res(os.path.join(dest, 'res'))
    open(stamp, 'w').write(key)


def aapt():
    res_root = os.path.join(build, 'aar')
    gen = os.path.join(build, 'gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages, res_dirs = [], []
    for d in sorted(glob.glob(os.path.join(res_root, '*'))):
        man = os.path.join(d, 'AndroidManifest.xml')
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
        if os.path.isdir(os.path.join(d, 'res')):
            res_dirs.append(os.path.join(d, 'res'))
    # the app's own packages whose R class is not among the sources (shop, user, payment, msg ...)
    for pkg in ('core', 'common', 'book', 'shop', 'discover', 'finance', 'payment', 'user', 'msg'):
        packages.append('cn.valrorio.' + pkg)
    # the app's manifest, with the activity that Compose's test rule starts (aapt wants the name AndroidManifest.xml)
    manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    test_manifest = os.path.join(build, 'manifest', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    text = open(manifest, encoding='utf-8').read()
    text = text.replace('</application>', '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>')
    open(test_manifest, 'w', encoding='utf-8').write(text)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', test_manifest, '-S', os.path.join(root, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(packages), '-F', os.path.join(build, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    # an R class that the sources hold already stays theirs
    for dp, _, fs in os.walk(gen):
        for f in fs:
            rel = os.path.relpath(os.path.join(dp, f), gen)
            if os.path.exists(os.path.join(root, 'src', 'main', 'java', rel)):
                os.remove(os.path.join(dp, f))
    props = os.path.join(build, 'test-config', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as o:
        o.write(f'android_resource_apk={os.path.join(build, "resources.ap_")}\n')
        o.write(f'android_merged_manifest={test_manifest}\n')
        o.write(f'android_custom_package={APP_PACKAGE}\n')


link_sources()
unpack_aars()
if os.path.exists(os.path.join(root, 'src', 'main', 'AndroidManifest.xml')):
    aapt()
else:
    print('prepare: no src/main/AndroidManifest.xml yet, no R classes or resource table made')
