#!/usr/bin/env python
# Stand-in for the bundled AKI tool (automatic kernel identification), which is not served
# anywhere; Python 2.7. It runs the profiled binary with the arguments in the execfile, reads the
# gprof profile of that run and prints the kernels it picks among the functions defined in the
# project's sources (not in excluded sources or EXCLUDEPATHS): "innermost" picks the function with
# the most self time, "outermost" the one with the most time spent in it and its callees, and
# "spexsim" picks as innermost once the Spexsim simulator that SPEXSIMDIR names is there. The
# binary's error output and the tool's own errors go to the standard error stream.
import optparse
import os
import re
import shlex
import subprocess
import sys


def run(command, cwd=None, stderr=subprocess.STDOUT):
    process = subprocess.Popen(command, cwd=cwd, stdout=subprocess.PIPE, stderr=stderr)
    output = process.communicate()[0]
    return process.returncode, output.decode('utf-8', 'replace')


def main():
    parser = optparse.OptionParser()
    for flag in ('-b', '-s', '-g', '-e', '-c', '-k', '-E'):
        parser.add_option(flag)
    parser.add_option('-v', action='store_true', default=False)
    options = parser.parse_args()[0]
    if not options.b or not options.g or not options.e:
        parser.error('-b, -g and -e are required')

    def verbose(message):
        if options.v:
            print('[aki] ' + message)

    excluded = [os.path.abspath(p) for p in (options.E or '').split(':') if p]
    excluded_dirs = [p for p in os.environ.get('EXCLUDEPATHS', '').split(';') if p]
    verbose('binary %s, sources %s, makefile %s, selection %s' % (options.b, options.s, options.c, options.k))
    verbose('AKI %s, AKI_INCLUDE %s' % (os.environ.get('AKI', ''), os.environ.get('AKI_INCLUDE', '')))
    verbose('excluded sources %s, EXCLUDEPATHS %s' % (options.E or '-', os.environ.get('EXCLUDEPATHS', '')))
    if options.k == 'spexsim':
        spexsim = os.environ.get('SPEXSIMDIR', '')
        if not os.access(spexsim, os.X_OK):
            sys.stderr.write('aki: Spexsim is needed for this kernel selection and is not at %s\n' % spexsim)
            return 1

    arguments = shlex.split(open(options.e).read())
    workdir = os.path.dirname(os.path.abspath(options.g))
    verbose('running %s in %s' % (' '.join([options.b] + arguments), workdir))
    sys.stdout.flush()
    code, output = run([options.b] + arguments, cwd=workdir, stderr=None)
    sys.stdout.write(output)
    verbose('exit code %d' % code)
    if not os.path.exists(options.g):
        sys.stderr.write('aki: the run left no profile at %s\n' % options.g)
        return 1

    defined = {}
    for line in run(['nm', '-l', '--defined-only', options.b])[1].splitlines():
        match = re.match(r'^[0-9a-f]+ [Tt] (\S+)\s+(\S+):\d+$', line)
        if match:
            defined[match.group(1)] = os.path.abspath(match.group(2))

    def in_project(function):
        source = defined.get(function)
        if source is None or source in excluded:
            return False
        if options.s and not source.startswith(os.path.abspath(options.s) + os.sep):
            return False
        return not [d for d in excluded_dirs if source.startswith(d)]

    profile = run(['gprof', '-b', '-q', '--no-demangle', options.b, options.g])[1]
    functions = []
    for line in profile.splitlines():
        match = re.match(r'^\[\d+\]\s+([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+(\S+)?\s+(\S+) \[\d+\]$', line)
        if match and match.group(5) != 'main' and in_project(match.group(5)):
            functions.append((float(match.group(2)), float(match.group(2)) + float(match.group(3)), match.group(5)))
    if not functions:
        print('aki: no kernel found')
        return 0
    print('Functions (self s, total s):')
    for self_time, total, name in sorted(functions, key=lambda f: -f[1]):
        print('  %-30s %6.2f %6.2f  %s' % (name, self_time, total, defined[name]))
    if options.k == 'outermost':
        kernel = max(functions, key=lambda f: (f[1], -f[0]))
    else:
        kernel = max(functions, key=lambda f: (f[0], -f[1]))
    print('Kernel (%s): %s in %s' % (options.k, kernel[2], defined[kernel[2]]))
    return 0


if __name__ == '__main__':
    sys.exit(main())
