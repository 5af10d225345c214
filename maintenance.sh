#!/usr/bin/env bash
# Starts the team maintenance application in its Eclipse host (built by `mvn install`) under Xvfb, with a fresh
# configuration area. The arguments reach the launcher unchanged (-data WORKSPACE, -eclipse.keyring FILE, the
# application's own options), except -Dname=value ones, which become Java system properties.
# The exit code is the application's (-1 shows as 255).
plugins=$(cd "$(dirname "$0")" && pwd)/plugin/target/eclipse/plugins
conf=$(mktemp -d)
trap 'rm -rf "$conf"' EXIT
bundles=$(cd "$plugins" && ls *.jar | sed -e 's/\.jar$//' -e '/^org\.eclipse\.\(osgi\|equinox\.launcher\)$/d' \
    -e 's/^org\.apache\.felix\.scr$/&@2:start/' -e 's/^org\.eclipse\.core\.runtime$/&@start/' | paste -sd,)
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$bundles" > "$conf/config.ini"
props=()
args=()
for arg in "$@"; do
    case $arg in
    -D*) props+=("$arg") ;;
    *) args+=("$arg") ;;
    esac
done
xvfb-run -a java "${props[@]}" -Dosgi.framework="file:$plugins/org.eclipse.osgi.jar" \
    -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true -jar "$plugins/org.eclipse.equinox.launcher.jar" \
    -configuration "$conf" -consoleLog -nosplash -application com.galtador.mde.melody.collab.maintenance.application "${args[@]}"
