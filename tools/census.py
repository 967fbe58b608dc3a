#!/usr/bin/env python3
"""Finds the largest set of src/main/java files that compile together (javac only; .kt files stay out
unless listed in tools/census-kotlin.txt as already compiling), by dropping every file with an error
until none is left.
Usage: tools/census.py [--write]   (run `mvn -q generate-sources` once first for the class path and R)
  prints the error count per round; with --write, rewrites build-excludes.txt with what stays out.
  Errors of the first round go to target/census/errors.txt."""
import os, re, subprocess, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
t = 'target/census'
os.makedirs(t, exist_ok=True)
if not os.path.exists(t + '/cp.txt'):
    subprocess.run(['mvn', '-q', '-B', '-ntp', 'dependency:build-classpath', '-Dmdep.outputFile=' + t + '/cp.txt'], check=True)
cp = ':'.join(p for p in open(t + '/cp.txt').read().strip().split(':') if not p.endswith('.aar'))
cp = 'target/classes:' + cp
src = sorted(os.path.join(d, f)[len('src/main/java/'):] for d, _, fs in os.walk('src/main/java') for f in fs)
extra = [os.path.join(d, f) for base in ('stubs', 'target/generated-sources/aapt') for d, _, fs in os.walk(base) for f in fs if f.endswith('.java')]
out = set(s for s in src if not s.endswith('.java'))
first = True
while True:
    files = ['src/main/java/' + s for s in src if s not in out] + extra
    open(t + '/files.txt', 'w').write('\n'.join(files))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-encoding', 'UTF-8', '-d', t + '/out', '-cp', cp, '@' + t + '/files.txt'], capture_output=True, text=True)
    if first:
        open(t + '/errors.txt', 'w').write(r.stderr)
        first = False
    bad = set(m for m in re.findall(r'^src/main/java/(\S+?\.java):\d+: error', r.stderr, re.M))
    other = re.findall(r'^((?!src/main/java/)\S+\.java):\d+: error.*', r.stderr, re.M)
    print(f'{len(files)} files, {r.stderr.count(" error:")} errors in {len(bad)} files', flush=True)
    if other:
        print('errors outside src/main/java:', *sorted(set(other))[:20], sep='\n  ')
        sys.exit(1)
    if not bad:
        break
    out |= bad
kept = [s for s in src if s not in out]
print(f'compiles: {len(kept)} of {len(src)} files')
if '--write' in sys.argv:
    open('build-excludes.txt', 'w').write(''.join(s + '\n' for s in src if s in out))
