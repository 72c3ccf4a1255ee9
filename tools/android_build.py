#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin in generate-sources.

Arguments: project dir, target dir, framework-res.apk, excluded source files (comma separated).
1. Copies src/main/java (less the excluded files) and stubs/java into target/build-src.
2. Unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs into
   target/test-classes), so that kotlinc, javac and surefire see them.
3. Rewrites each AAR's res/ for Debian's aapt2, compiles it and the app's res/, links them
   against framework-res.apk into target/resources.ap_ and writes the app's R and one R per
   library package (ids from the app's table) into target/build-src.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE, TARGET, FRAMEWORK = sys.argv[1:4]
AAPT2 = shutil.which("aapt2") or "/usr/lib/android-sdk/build-tools/debian/aapt2"
BUILD_SRC = os.path.join(TARGET, "build-src")
OWN_R = {"androidx.cardview", "androidx.recyclerview"}  # their R.java ships in src/main/java


def run(*cmd):
    proc = subprocess.run(cmd, capture_output=True, text=True)
    if proc.returncode:
        sys.exit("%s failed:\n%s%s" % (" ".join(cmd[:2]), proc.stdout, proc.stderr))
    return proc.stdout


def copy_sources():
    shutil.rmtree(BUILD_SRC, ignore_errors=True)
    for root in (os.path.join(BASE, "src/main/java"), os.path.join(BASE, "stubs/java")):
        for path in glob.glob(os.path.join(root, "**/*.*"), recursive=True):
            rel = os.path.relpath(path, root)
            os.makedirs(os.path.dirname(os.path.join(BUILD_SRC, rel)), exist_ok=True)
            shutil.copy2(path, os.path.join(BUILD_SRC, rel))


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.endswith("module-info.class"):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def framework_attrs():
    out = run(AAPT2, "dump", "resources", FRAMEWORK)
    return set(re.findall(r"resource 0x01\w+ attr/(\w+)", out))


def rewrite_values(text, macros, fw_attrs):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = a.group(1)
            if name in seen:
                return ""
            seen.add(name)
            if name.startswith("android:"):
                if name[8:] in fw_attrs:
                    return '<attr name="%s"/>' % name
                local = a.group(0).replace(name, "android_" + name[8:])
                if "format=" not in local:
                    local = local.replace("<attr ", '<attr format="reference|string|color|dimension|float|integer|boolean" ', 1)
                return local
            return a.group(0)

        return re.sub(r"<attr name=\"([^\"]+)\"[^>]*?(?:/>|>.*?</attr>)", attr, m.group(0), flags=re.S)

    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    # style items for attributes that API 29 lacks
    return re.sub(r"\s*<item name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                  lambda m: m.group(0) if m.group(1) in fw_attrs else "", text)


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def extract_aar(aar, classes_dir, res_root, fw_attrs):
    """Returns (package, R.txt text, compiled res zip or None)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unzip_jar(z.read(entry), classes_dir)
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        res = [e for e in names if e.startswith("res/") and not e.endswith("/")]
        if res_root is None or not res:
            return package, rtxt, None
        macros = {}
        for e in res:
            if e.endswith(".xml") and "/values" in e:
                for k, v in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", z.read(e).decode()):
                    macros[k] = v
        for _ in range(5):
            macros = {k: re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], v) for k, v in macros.items()}
        out_res = os.path.join(res_root, name, "res")
        shutil.rmtree(out_res, ignore_errors=True)
        for e in res:
            folder = e.split("/")[1]
            if too_new(folder):
                continue
            data = z.read(e)
            if e.endswith(".xml"):
                text = data.decode()
                if folder.startswith("values"):
                    text = rewrite_values(text, macros, fw_attrs)
                else:
                    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                data = text.encode()
            out = os.path.join(out_res, *e.split("/")[1:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
    compiled = os.path.join(res_root, name + ".zip")
    run(AAPT2, "compile", "--dir", out_res, "-o", compiled)
    return package, rtxt, compiled


def parse_symbols(text):
    table = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, rtxt, app_symbols):
    classes = {}
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 4 or (parts[1], parts[2]) not in app_symbols:
            continue
        kind, value = app_symbols[(parts[1], parts[2])]
        if kind == "int[]":
            decl = "public static final int[] %s = %s;" % (parts[2], value)
        else:
            decl = "public static final int %s = %s;" % (parts[2], value)
        classes.setdefault(parts[1], []).append(decl)
    body = "".join("  public static final class %s {\n%s  }\n" % (
        t, "".join("    %s\n" % d for d in decls)) for t, decls in sorted(classes.items()))
    path = os.path.join(BUILD_SRC, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    copy_sources()
    fw_attrs = framework_attrs()
    res_root = os.path.join(TARGET, "aar-res")
    os.makedirs(res_root, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars/test/*.aar"))):
        if os.path.basename(aar) not in main_names:
            extract_aar(aar, os.path.join(TARGET, "test-classes"), None, fw_attrs)
    libraries = [extract_aar(aar, os.path.join(TARGET, "classes"), res_root, fw_attrs) for aar in main_aars]

    app_res = os.path.join(BASE, "src/main/res")
    link = [AAPT2, "link", "-I", FRAMEWORK, "--manifest", os.path.join(BASE, "src/main/AndroidManifest.xml"),
            "--auto-add-overlay", "--java", BUILD_SRC, "--output-text-symbols", os.path.join(TARGET, "R.txt"),
            "--stable-ids", os.path.join(BASE, "tools/stable-ids.txt"), "-o", os.path.join(TARGET, "resources.ap_")]
    for _, _, compiled in libraries:
        if compiled:
            link += ["-R", compiled]
    if os.path.isdir(app_res):
        app_zip = os.path.join(TARGET, "app-res.zip")
        run(AAPT2, "compile", "--dir", app_res, "-o", app_zip)
        link += ["-R", app_zip]
    run(*link)

    with open(os.path.join(TARGET, "R.txt")) as f:
        app_symbols = parse_symbols(f.read())
    done = set(OWN_R)
    for package, rtxt, _ in libraries:
        if package not in done and rtxt:
            done.add(package)
            write_r(package, rtxt, app_symbols)


if __name__ == "__main__":
    main()
