#!/usr/bin/env python3
"""Compile census for bringing first-commit files into the build: kotlinc (the Kotlin 2.2.21 compiler
from ~/.m2) for the .kt files, then javac with the Kotlin classes on its class path.
  tools/census.py [--regen-r] [--write]   drop every file with an error until none is left; prints
      the count per round; --write rewrites build-excludes.txt (or $CENSUS_EXCLUDES) with what stays out (then run mvn to
      confirm, with kotlinc); errors of the first round go to $CENSUS_DIR/errors.txt
  tools/census.py [--regen-r] --errors PREFIX...   one round over the whole tree; prints the errors
      in files under src/main/java/PREFIX..., and a count per file
  --regen-r: re-run aapt on src/main/res first (under a lock), after adding resources.
Needs `mvn -q generate-sources` once (AAR classes, R). CENSUS_DIR (default target/census) keeps
parallel runs apart."""
import fcntl, os, re, shutil, subprocess, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
t = os.environ.get('CENSUS_DIR', 'target/census')
os.makedirs(t, exist_ok=True)
lock = open('target/.census.lock', 'w')
fcntl.flock(lock, fcntl.LOCK_EX)
if not os.path.exists('target/cp.txt'):
    subprocess.run(['mvn', '-q', '-B', '-ntp', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True)
if '--regen-r' in sys.argv:
    r = subprocess.run(['bash', 'tools/android-res.sh', 'com.solrorio.tv', 'src/main/AndroidManifest.xml', 'src/main/res',
                        'target/aar/main', 'target', '/usr/share/android-framework-res/framework-res.apk', 'app.tuner.core'],
                       capture_output=True, text=True)
    if r.returncode:
        print(r.stdout[-3000:], r.stderr[-3000:]); sys.exit(1)
shutil.rmtree(t + '/r', ignore_errors=True)
shutil.copytree('target/generated-sources/aapt', t + '/r')
fcntl.flock(lock, fcntl.LOCK_UN)
cp = 'target/classes:' + ':'.join(p for p in open('target/cp.txt').read().strip().split(':') if not p.endswith('.aar'))
src = sorted(os.path.join(d, f)[len('src/main/java/'):] for d, _, fs in os.walk('src/main/java') for f in fs)
extra = [os.path.join(d, f) for base in ('stubs', t + '/r') for d, _, fs in os.walk(base) for f in fs if f.endswith('.java')]
out = set()
M = os.path.expanduser('~/.m2/repository')
K = M + '/org/jetbrains/kotlin'
STD = K + '/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar'
KCC = ':'.join([K + '/kotlin-compiler-embeddable/2.2.21/kotlin-compiler-embeddable-2.2.21.jar', STD,
                K + '/kotlin-script-runtime/2.2.21/kotlin-script-runtime-2.2.21.jar', K + '/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar',
                K + '/kotlin-daemon-embeddable/2.2.21/kotlin-daemon-embeddable-2.2.21.jar',
                M + '/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar',
                M + '/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar',
                M + '/org/jetbrains/annotations/13.0/annotations-13.0.jar'])

def kotlinc(java_files):
    """Compiles the .kt files not in `out` (dropping failing ones into `out`) with the given Java files visible."""
    stage = t + '/java-src'
    shutil.rmtree(stage, ignore_errors=True)
    for f in java_files:
        rel = re.sub(r'^(src/main/java|stubs|' + re.escape(t) + '/r)/', '', f)
        d = os.path.join(stage, os.path.dirname(rel)); os.makedirs(d, exist_ok=True)
        if not os.path.exists(os.path.join(stage, rel)):
            os.symlink(os.path.abspath(f), os.path.join(stage, rel))
    while True:
        kt = ['src/main/java/' + s for s in src if s.endswith('.kt') and s not in out]
        shutil.rmtree(t + '/kt-out', ignore_errors=True)
        if not kt:
            return ''
        r = subprocess.run(['java', '-Xmx3g', '-cp', KCC, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect',
                            '-jvm-target', '17', '-nowarn', '-Xjava-source-roots=' + stage, '-cp', cp + ':' + STD, '-d', t + '/kt-out'] + kt,
                           capture_output=True, text=True)
        bad = set(re.findall(r'src/main/java/(\S+?\.kt):\d+:\d+: error', r.stdout + r.stderr))
        if r.returncode == 0:
            return r.stdout + r.stderr
        if not bad:
            print(r.stdout[-3000:], r.stderr[-3000:]); sys.exit(1)
        print(f'kotlinc: {len(kt)} .kt files, errors in {len(bad)}', flush=True)
        out.update(bad)

def javac(files):
    open(t + '/files.txt', 'w').write('\n'.join(files))
    shutil.rmtree(t + '/out', ignore_errors=True)
    return subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-XDshould-stop.ifError=FLOW', '-encoding', 'UTF-8', '-d', t + '/out',
                           '-cp', cp + ':' + t + '/kt-out', '@' + t + '/files.txt'], capture_output=True, text=True).stderr

if '--errors' in sys.argv:
    prefixes = tuple('src/main/java/' + p for p in sys.argv[sys.argv.index('--errors') + 1:])
    kotlinc(['src/main/java/' + s for s in src if s.endswith('.java')] + extra)
    err = javac(['src/main/java/' + s for s in src if s not in out and s.endswith('.java')] + extra)
    open(t + '/errors.txt', 'w').write(err)
    blocks = re.split(r'(?m)^(?=\S+\.java:\d+: error)', err)
    mine = [b for b in blocks if b.startswith(prefixes) or (not b.startswith('src/main/java/') and ': error' in b.split('\n')[0])]
    sys.stdout.write(''.join(mine))
    counts = {}
    for b in mine:
        f = b.split(':')[0]; counts[f] = counts.get(f, 0) + 1
    for f, n in sorted(counts.items()):
        print(f'{n:5d} {f}')
    print(f'{len(mine)} errors in {len(counts)} files under {" ".join(sys.argv[sys.argv.index("--errors") + 1:])}; {err.count(" error:")} in all')
    sys.exit(0)
first = True
first_round = True
kotlinc(['src/main/java/' + s for s in src if s.endswith('.java')] + extra)
while True:
    files = ['src/main/java/' + s for s in src if s not in out and s.endswith('.java')] + extra
    err = javac(files)
    if first:
        open(t + '/errors.txt', 'w').write(err); first = False
    bad = set(re.findall(r'^src/main/java/(\S+?\.java):\d+: error', err, re.M))
    with open(t + '/rounds.txt', 'a' if not first_round else 'w') as log:
        first_round = False
        for f in sorted(bad):
            m = re.search(r'^src/main/java/' + re.escape(f) + r':\d+: error: .*(?:\n.*){0,3}', err, re.M)
            log.write(m.group(0) + '\n')
    other = sorted(set(re.findall(r'^((?!src/main/java/)\S+\.java):\d+: error.*', err, re.M)))
    print(f'{len(files)} files, {err.count(" error:")} errors in {len(bad)} files', flush=True)
    if other:
        print('errors outside src/main/java:', *other[:20], sep='\n  '); sys.exit(1)
    if not bad:
        kt_before = len(out)
        kotlinc(files)  # again with only the Java files that stay: a dropped .kt file means another round
        if len(out) == kt_before:
            break
    out |= bad
print(f'compiles: {len(src) - len(out)} of {len(src)} files')
if '--write' in sys.argv:
    open(os.environ.get('CENSUS_EXCLUDES', 'build-excludes.txt'), 'w').write(''.join(s + '\n' for s in src if s in out))
