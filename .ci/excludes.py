#!/usr/bin/env python3
"""Recomputes the exclude list of pom.xml: the files of src/main/java and stubs/
that don't compile yet. Run from the project's root after a change that
brings files into reach: python3 .ci/excludes.py

It compiles every file with javac, leaves out the files that have errors, and
repeats until the rest compiles. The files in FORCED stay out for good (a
second copy of a class that is built once elsewhere; see the README)."""
import os, re, subprocess, sys, tempfile

FORCED = [
    'src/main/java/com/midaza/tools/metadata/ConfigurationMessage.java',
] + ['src/main/java/com/midaza/tools/dbtoolkit/Main$%d.java' % n
     for n in (2, 3, 8) + tuple(range(12, 30))]
BEGIN, END = '<excludes>', '</excludes>'

def main():
    cp_file = tempfile.mktemp()
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath',
                    '-Dmdep.outputFile=' + cp_file], check=True)
    cp = open(cp_file).read().strip()
    files = set()
    for root in ('src/main/java', 'stubs'):
        for d, _, names in os.walk(root):
            files.update(os.path.join(d, n) for n in names if n.endswith('.java'))
    excluded = set(FORCED) & files
    out, empty = tempfile.mkdtemp(), tempfile.mkdtemp()
    while True:
        args = tempfile.mktemp()
        with open(args, 'w') as f:
            f.write('\n'.join(sorted(files - excluded)))
        r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                            '-d', out, '-cp', cp, '-sourcepath', empty, '-implicit:none',
                            '@' + args], capture_output=True, text=True)
        bad = set(re.findall(r'^((?:src/main/java|stubs)/\S+\.java):\d+: error', r.stderr, re.M))
        if not bad:
            break
        excluded |= bad
    pom = open('pom.xml').read()
    lines = ''.join('            <exclude>%s</exclude>\n' % re.sub(r'^(src/main/java|stubs)/', '', f)
                    for f in sorted(excluded))
    i, j = pom.index(BEGIN) + len(BEGIN), pom.index(END)
    open('pom.xml', 'w').write(pom[:i] + '\n' + lines + '          ' + pom[j:])
    print(len(files) - len(excluded), 'files compile,', len(excluded), 'left out')

if __name__ == '__main__':
    sys.exit(main())
