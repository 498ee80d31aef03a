#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin listed every AAR dependency in target/aars.txt.
# 1) unzips each AAR into target/aar/<name>/, and its classes.jar (+ libs/*.jar) into target/classes (= class path);
# 2) compiles src/main/res + every AAR's res/ with Debian's aapt v1 against framework-res.apk (API 29):
#    the app's R.java (package app) and a small R for every AAR's package and for app.res -> target/generated-sources/r,
#    resource APK with the assets for Robolectric -> target/resources.ap_ (named in test_config.properties).
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "res.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Make AAR resources (built by aapt2 for API 31+) digestible for aapt v1 with the API-29 framework.
fix_res() {
  # dirs qualified for API 30+ name android: attrs/colors that framework-res 29 lacks
  find "$1" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # aapt2 allows a reference to an id before its @+id: declare at every use
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  local v; v=$(find "$1" -path '*/values*/*.xml'); [ -n "$v" ] || return 0
  sed -i -E -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' $v
  # <macro> (aapt2 only): put each macro's value where @macro/NAME is used, as aapt2 does, and drop the macros
  if grep -q '<macro ' $v; then
    perl -0777 -i -pe 'BEGIN{for $f (@ARGV){open F,$f; local $/; $t=<F>; $m{$1}=$2 while $t=~/<macro name="([^"]+)">([^<]*)<\/macro>/g}}
      s/\@macro\/(\w+)/$m{$1}/g; s/\s*<macro name="[^"]+">[^<]*<\/macro>//g' $(grep -rl -e '@macro/' -e '<macro ' "$1")
  fi
}

T=target; args=(); pkgs=(app.res)
# first run, or the AAR set changed (new version, dependency dropped): start target/aar and target/classes afresh
cmp -s $T/aars.txt $T/classes/.aars.txt || { rm -rf $T/aar $T/classes; mkdir -p $T/classes; cp $T/aars.txt $T/classes/.aars.txt; }
mkdir -p $T/aar $T/generated-sources/r
for a in $(tr : ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then fix_res "$d/res"; fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
  fi
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then args+=(-A "$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
if [ -d src/main/assets ]; then args=(-A src/main/assets "${args[@]}"); fi
app=app
aapt package -f -m --auto-add-overlay --custom-package $app -I $FW -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_

# aapt put every library's resources in the app's table. Instead of --extra-packages (a full R.java per
# library) each other package gets an R whose nested classes extend the app R's (the JVM finds a static field
# in a superclass), so the app R's nested classes must not be final.
R=$T/generated-sources/r/${app//.//}/R.java
sed -i 's/public static final class /public static class /' $R
types=$(sed -n 's/^    public static class \([a-z]*\) {$/\1/p' $R)
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" != "$app" ] || continue
  mkdir -p $T/generated-sources/r/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done; echo "}"; } > $T/generated-sources/r/${p//.//}/R.java
done

# Self-signed certificate of the backend stand-in (stubs/backend), for every *.example host in stubs/hosts: the
# key for the server (javax.net.ssl.keyStore) and the same certificate as a trusted entry for its callers
# (javax.net.ssl.trustStore), in one store.
K=$T/backend.p12
if [ ! -f $K ]; then
  san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i ~ /\.example$/) printf ",dns:%s", $i }' stubs/hosts)
  keytool -genkeypair -keystore $K -storepass changeit -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=backend.example -ext "san=${san#,}" 2>/dev/null
  keytool -exportcert -keystore $K -storepass changeit -alias backend |
    keytool -importcert -noprompt -keystore $K -storepass changeit -alias trusted >/dev/null 2>&1
fi
