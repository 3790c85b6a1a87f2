#!/usr/bin/env bash
# Before Maven: AAR classes into a local repo (.prep/repo), R.java + resources apk via aapt, BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
P=$PWD/.prep M2=${M2_REPO:-$HOME/.m2/repository} PKG=com.dorsanex.rahadata
mvn() { command mvn -B "$@"; }
mkdir -p "$P"
sum=$(cat pom.xml "$0" | sha1sum | cut -c1-40)
if [ "$(cat "$P/stamp" 2>/dev/null)" != "$sum" ]; then
  rm -rf "$P/repo" "$P/aar" "$P/x" "$P/fetch" "$P/stamp"
  mvn -Dprep dependency:collect -DoutputFile="$P/graph.txt" >"$P/collect.log" 2>&1 || { tail -40 "$P/collect.log"; exit 1; }
  if grep "POM for .* is missing" "$P/collect.log"; then echo "missing POMs" >&2; exit 1; fi
  # AARs: typed aar entries, and jar entries whose POM says packaging aar
  sed 's/^ *//' "$P/graph.txt" | awk -F: 'NF>=5 && ($3=="aar"||$3=="jar") {print $1":"$2":"$3":"$(NF-1)}' | sort -u |
  while IFS=: read -r g a t v; do
    if [ "$t" = aar ] || grep -qs '<packaging>aar</packaging>' "$M2/${g//.//}/$a/$v/$a-$v.pom"; then echo "$g:$a:$v"; fi
  done | sort -u >"$P/aars.txt"
  mkdir -p "$P/fetch"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <"$P/aars.txt"
    echo '</dependencies></project>'; } >"$P/fetch/pom.xml"
  mvn -f "$P/fetch/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.useRepositoryLayout=true -DoutputDirectory="$P/aar" >"$P/fetch.log" 2>&1 || { tail -40 "$P/fetch.log"; exit 1; }
  deps=
  while IFS=: read -r g a v; do
    x=$P/x/$g/$a; mkdir -p "$x"; (cd "$x" && jar xf "$P/aar/${g//.//}/$a/$v/$a-$v.aar")
    [ -f "$x/classes.jar" ] || continue
    d=$P/repo/${g//.//}/$a/$v; mkdir -p "$d"
    if ls "$x"/libs/*.jar >/dev/null 2>&1; then
      c=$P/x/cls; rm -rf "$c"; mkdir -p "$c"
      for j in "$x"/classes.jar "$x"/libs/*.jar; do (cd "$c" && jar xf "$j"); done
      rm -f "$c/META-INF/MANIFEST.MF"; jar cf "$d/$a-$v.jar" -C "$c" .
    else cp "$x/classes.jar" "$d/$a-$v.jar"; fi
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"
  done <"$P/aars.txt"
  rm -rf "$P/x/cls"
  d=$P/repo/com/dorsanex/prep/aars/1; mkdir -p "$d"
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>com.dorsanex.prep</groupId><artifactId>aars</artifactId><version>1</version><packaging>pom</packaging><dependencies>$deps</dependencies></project>" >"$d/aars-1.pom"
  # Maven copies from a file:// repo into ~/.m2 once: refresh those copies in place
  (cd "$P/repo" && find . -type f) | while read -r f; do
    t=$M2/${f#./}
    if [ -f "$t" ] && ! cmp -s "$P/repo/$f" "$t"; then cp "$P/repo/$f" "$t.$$" && mv -f "$t.$$" "$t"; fi
  done
  echo "$sum" >"$P/stamp"
fi

# resources: app res first, then a rewritten copy of each AAR's res
rm -rf "$P/res" "$P/gen" "$P/test-res"; mkdir -p "$P/res" "$P/gen" "$P/test-res/com/android/tools" "$P/assets"
S=(-S src/main/res) X=()
for x in "$P"/x/*/*; do
  m=$x/AndroidManifest.xml; [ -f "$m" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1); [ -n "$p" ] && [ "$p" != $PKG ] || continue
  if [ -s "$x/R.txt" ] || [ -d "$x/res" ]; then X+=("$p"); fi
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
  n=${x#"$P"/x/}; r=$P/res/${n/\//_}; mkdir -p "$r"; cp -r "$x/res/." "$r/"
  find "$r" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item name="\1" type="id"/>#g; s# android:lStar="[^"]*"##g; /<attr name="android:lStar" ?\/>/d' {} +
  S+=(-S "$r")
done
# API 29 framework-res lacks foregroundServiceType microphone (API 30)
sed 's/|microphone"/"/' src/main/AndroidManifest.xml >"$P/AndroidManifest.xml"
V=$(sed -n 's:^  <version>\(.*\)</version>$:\1:p' pom.xml | head -1)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$P/AndroidManifest.xml" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(printf '%s\n' "${X[@]}" | sort -u | paste -sd:)" \
  -J "$P/gen" -F "$P/res.apk"
sed -i 's/^\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' "$P/gen/androidx/core/R.java"
mkdir -p "$P/gen/com/dorsanex/rahadata"
cat >"$P/gen/com/dorsanex/rahadata/BuildConfig.kt" <<EOF
package $PKG

object BuildConfig {
    const val APPLICATION_ID = "$PKG"
    const val VERSION_NAME = "$V"
    const val DEBUG = false
}
EOF
cat >"$P/test-res/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$P/AndroidManifest.xml
android_merged_assets=$P/assets
android_resource_apk=$P/res.apk
android_custom_package=$PKG
EOF
