#!/usr/bin/env python3
"""The Android part of the Maven build (Maven puts no AAR on a class path and has no aapt step).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars and merges its classes.jar
   and libs/*.jar into target/classes, where javac and surefire see them (androidx.test:monitor,
   which Robolectric needs, goes into target/test-classes).
2. Copies each AAR's res with the rewrites that aapt v1 needs, then runs Debian's aapt over
   src/main/AndroidManifest.xml, src/main/res and those copies (and the AARs' assets), linked against the API 34
   resources.arsc of android-all 14. It writes R.java for the app and every AAR package into
   target/generated-sources/r and the resource package target/resources/resources.ap_.
3. Writes com/android/tools/test_config.properties, which points Robolectric at the manifest
   and the resource package.
Usage: android_build.py <project dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

PACKAGE = "io.dallelin.android"
# R classes that the first commit holds with fixed ids: they are built from src/main/java.
KEPT_R = ["androidx/viewpager/R.java", "com/google/android/play/corecommon/R.java"]

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")


def merge_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.endswith("module-info.class") or name == "META-INF/MANIFEST.MF":
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(name))


def unpack_aar(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, "aar", name)
    stamp = os.path.join(out, ".merged")
    if os.path.exists(stamp) and os.path.exists(dest_classes) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return out
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            merge_jar(jar, dest_classes)
    open(stamp, "w").close()
    return out


ID_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ID_PAIR_RE = re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>')
MACRO_RE = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
ANDROID_ATTR_FORMAT_RE = re.compile(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?')
PERCENT_DIMEN_RE = re.compile(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>')


def rewrite_res(src, dest, macros):
    """Copies an AAR's res folder, rewritten to the syntax aapt v1 reads."""
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        folder = rel.split(os.sep)[0]
        for fname in files:
            path = os.path.join(root, fname)
            out = os.path.join(dest, rel, fname)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not fname.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = ID_RE.sub(r'<item type="id" name="\1"/>', text)
                text = ID_PAIR_RE.sub(r'<item type="id" name="\1"/>', text)
                text = MACRO_RE.sub("", text)
                text = ANDROID_ATTR_FORMAT_RE.sub(r"<attr \1", text)
                text = PERCENT_DIMEN_RE.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            for name, value in macros.items():
                text = text.replace("@macro/" + name, value)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def collect_macros(res):
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in MACRO_RE.findall(open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
    return macros


def manifest_package(manifest):
    text = open(manifest, encoding="utf-8").read()
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    return re.search(r'<manifest[^>]*\spackage="([^"]+)"', text, re.S).group(1)


def main():
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    res_dirs, asset_dirs, packages = [], [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = unpack_aar(aar, classes)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(target, "aar-res", os.path.basename(out))
            shutil.rmtree(dest, ignore_errors=True)
            rewrite_res(res, dest, collect_macros(res))
            res_dirs.append(dest)
        if os.path.isdir(os.path.join(out, "assets")):
            asset_dirs.append(os.path.join(out, "assets"))
        rtxt = os.path.join(out, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(manifest_package(os.path.join(out, "AndroidManifest.xml")))
    for aar in glob.glob(os.path.join(target, "aars-test", "*.aar")):
        unpack_aar(aar, test_classes)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    ap = os.path.join(target, "resources", "resources.ap_")
    os.makedirs(os.path.dirname(ap), exist_ok=True)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    android_jar = glob.glob(os.path.join(target, "aapt", "android-all-*.jar"))[0]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--no-crunch",
           "-M", manifest, "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(base, "src", "main", "assets")
    for d in ([assets] if os.path.isdir(assets) else []) + asset_dirs:
        cmd += ["-A", d]
    cmd += ["-I", android_jar, "-J", gen, "-F", ap]
    extra = sorted(set(p for p in packages if p != PACKAGE))
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    for kept in KEPT_R:
        path = os.path.join(gen, kept)
        if os.path.exists(path):
            os.remove(path)
    add_navigation_class(os.path.join(gen, *PACKAGE.split("."), "R.java"))

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, ap, PACKAGE))


def add_navigation_class(r_java):
    """aapt v1 has no res/navigation: the graphs live in res/xml, and R.navigation names the same ids."""
    text = open(r_java, encoding="utf-8").read()
    graphs = []
    for path in sorted(glob.glob(os.path.join(base, "src", "main", "res", "xml", "*.xml"))):
        head = open(path, encoding="utf-8").read(400)
        if re.search(r"<navigation[\s>]", head):
            graphs.append(os.path.basename(path)[:-4])
    if not graphs:
        return
    xml_class = re.search(r"public static final class xml \{(.*?)\n    \}", text, re.S).group(1)
    lines = []
    for graph in graphs:
        value = re.search(r"public static final int %s=(0x[0-9a-f]+);" % re.escape(graph), xml_class).group(1)
        lines.append("        public static final int %s=%s;" % (graph, value))
    nav = "    public static final class navigation {\n%s\n    }\n" % "\n".join(lines)
    text = text[: text.rstrip().rfind("}")] + nav + "}\n"
    with open(r_java, "w", encoding="utf-8") as f:
        f.write(text)


if __name__ == "__main__":
    main()
