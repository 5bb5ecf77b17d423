#!/usr/bin/env python3
"""Prepares the Android side of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unzips each AAR in target/aars (and target/aars-test) and puts its classes on the class path
   (target/classes, or target/test-classes for the test AARs).
2. Rewrites the libraries' res/ folders so that Debian's aapt v1 takes them (fix-aar-res.py).
3. Links src/main/res, src/main/assets and the libraries' resources with aapt against
   framework-res.apk into target/app.ap_, with R.java for the app and every library package.
4. Gathers the compiled sources into target/sources: src/main/java and stubs/, less the parts of a
   split class (X.2.java ...) and the files listed in build/excluded-sources.txt.
"""
import filecmp, glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aar_dir = os.path.join(target, "aar")


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            meta = name.startswith("META-INF/")
            if name.endswith("/") or meta and not (name.startswith("META-INF/services/") or name.endswith(".kotlin_module")):
                continue
            z.extract(name, dest)


def unpack(src, classes):
    changed = False
    for aar in sorted(glob.glob(os.path.join(target, src, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aar_dir, name)
        stamp = os.path.join(out, ".unpacked")
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
            continue
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                unzip_classes(jar, os.path.join(target, classes))
        open(stamp, "w").close()
        changed = True
    return changed


def newest(paths):
    m = 0
    for p in paths:
        for dirpath, _, files in os.walk(p):
            for f in files:
                m = max(m, os.path.getmtime(os.path.join(dirpath, f)))
        if os.path.isfile(p):
            m = max(m, os.path.getmtime(p))
    return m


def link_resources(libs_changed):
    if libs_changed:
        subprocess.check_call([sys.executable, os.path.join(root, "build", "fix-aar-res.py"), aar_dir])
    res_dirs, packages = [], []
    for d in sorted(glob.glob(os.path.join(aar_dir, "*"))):
        manifest = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(manifest):
            continue
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if not os.path.isdir(os.path.join(d, "res")) or not m:
            continue
        if m.group(1).startswith("androidx.test"):
            continue
        res_dirs.append(os.path.join(d, "res"))
        if m.group(1) not in packages:
            packages.append(m.group(1))
    r_dir = os.path.join(target, "generated-sources", "r")
    apk = os.path.join(target, "app.ap_")
    app_res = os.path.join(root, "src", "main", "res")
    assets = os.path.join(root, "src", "main", "assets")
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    inputs = [app_res, assets, manifest, os.path.join(root, "build")]
    if not libs_changed and os.path.exists(apk) and os.path.getmtime(apk) >= newest(inputs):
        return
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", manifest, "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", r_dir, "-F", apk]
    subprocess.check_call(cmd)


def gather_sources():
    excluded = set()
    listing = os.path.join(root, "build", "excluded-sources.txt")
    if os.path.exists(listing) and not os.environ.get("CHECK_ALL"):
        for line in open(listing, encoding="utf-8"):
            line = line.split("#")[0].strip()
            if line:
                excluded.add(line)
    out = os.path.join(target, "sources")
    wanted = {}
    for base in ["src/main/java", "stubs"]:
        top = os.path.join(root, base)
        for dirpath, _, files in os.walk(top):
            for f in files:
                rel = os.path.relpath(os.path.join(dirpath, f), top)
                if not f.endswith((".java", ".kt")) or re.search(r"\.\d+\.java$", f):
                    continue
                if base + "/" + rel in excluded or rel in excluded:
                    continue
                wanted[rel] = os.path.join(dirpath, f)
    for dirpath, _, files in os.walk(out):
        for f in files:
            rel = os.path.relpath(os.path.join(dirpath, f), out)
            if rel not in wanted:
                os.remove(os.path.join(dirpath, f))
    for rel, src in wanted.items():
        dest = os.path.join(out, rel)
        if os.path.exists(dest) and filecmp.cmp(src, dest, shallow=False):
            continue
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copy(src, dest)


changed = unpack("aars", "classes")
unpack("aars-test", "test-classes")
link_resources(changed)
gather_sources()
