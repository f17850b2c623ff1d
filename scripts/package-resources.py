#!/usr/bin/env python3
"""Builds the app's resource table with aapt: copies src/main/res to target/res with a
values/public.xml that pins each defined resource to its id in R.java (R.java stays the one source
of the ids), then packages it with the manifest and target/assets into target/bellaria.ap_.
Usage: package-resources.py FRAMEWORK_RES_APK"""
import os, re, shutil, subprocess, sys
from xml.sax.saxutils import quoteattr

r_java = open("src/main/java/com/bellaria/app/R.java").read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{(.*?)private \1\(\)", r_java, re.S):
    for name, value in re.findall(r"(\w+) = (\d+)", body):
        ids[(cls, name)] = int(value)

shutil.rmtree("target/res", ignore_errors=True)
shutil.copytree("src/main/res", "target/res")
defined = set()
for folder in os.listdir("target/res"):
    kind = folder.split("-")[0]
    for file in os.listdir(os.path.join("target/res", folder)):
        if kind != "values":
            defined.add((kind, file.split(".")[0]))
            continue
        text = open(os.path.join("target/res", folder, file)).read()
        for tag, attrs in re.findall(r"<(string|color|dimen|style|item)\b([^>]*)>", text):
            name = re.search(r'name="([^"]+)"', attrs).group(1)
            kind_attr = re.search(r'type="(\w+)"', attrs)
            if tag != "item" or kind_attr:
                defined.add((kind_attr.group(1) if kind_attr else tag, name))

lines = []
for (kind, name), value in sorted(ids.items(), key=lambda entry: entry[1]):
    if kind == "id":
        lines.append('<item type="id" name="%s"/>' % name)
    resource = next((n for k, n in defined if k == kind and n.replace(".", "_") == name), None)
    if kind == "id" or resource:
        lines.append('<public type="%s" name=%s id="0x%08x"/>' % (kind, quoteattr(resource or name), value))
with open("target/res/values/public.xml", "w") as out:
    out.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))

os.makedirs("target/assets", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "target/res",
                "-A", "target/assets", "-I", sys.argv[1], "-F", "target/bellaria.ap_"], check=True)
