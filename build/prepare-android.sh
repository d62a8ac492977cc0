#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Does what the Android Gradle plugin
# would do for a Robolectric unit test, with Debian's aapt (v1) and framework-res.apk (API 29):
#  1. unzips every AAR that Maven resolved (lists written by dependency:build-classpath),
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs such as
#     androidx.test:monitor: target/test-classes), so kotlinc, javac and surefire all see them,
#  3. runs aapt once over the app's res/ + every AAR's res/ + src/main/assets: the app's R.java and
#     target/resources.ap_, the resource APK that Robolectric loads (test_config.properties),
#  4. writes each library's R class from the AAR's R.txt with the app's final ids.
# usage: prepare-android.sh <basedir> <build-dir>
set -euo pipefail
base=$1
out=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "prepare-android: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "prepare-android: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

aars=$out/aar
gen=$out/generated-sources/r
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"

# a.aar -> directory, unzipped once per AAR file
unpack() {
  local aar=$1 dir
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # AARs are built with aapt2; three of its liberties that aapt v1 refuses are rewritten:
    if [ -d "$dir/res" ]; then
      # values: the <id name="x"/> short form (lifecycle, savedstate, ...) -> <item type="id" .../>;
      #         a format on a redeclared android: attr in a styleable (constraintlayout) -> dropped
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      # layouts etc.: a forward reference @id/x to an id that an @+id/x later in the file makes (material)
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  echo "$dir"
}
# classes.jar and libs/*.jar of an unpacked AAR -> a class directory
install_classes() {
  local dir=$1 dest=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

# dependency:build-classpath writes one ':'-separated line with no final newline
{ tr ':' '\n' < "$aars/main.classpath"; echo; } | sed '/^$/d' > "$aars/main.list"
{ tr ':' '\n' < "$aars/test.classpath"; echo; } | sed '/^$/d' | { grep -vxF -f "$aars/main.list" || true; } > "$aars/test-only.list"

# a changed AAR set (a version bump without `mvn clean`) must not leave the old classes behind
cat "$aars/main.list" "$aars/test-only.list" > "$aars/applied.new"
if [ -f "$aars/applied" ] && ! cmp -s "$aars/applied" "$aars/applied.new"; then
  echo "prepare-android: AAR set changed, emptying target/classes and target/test-classes"
  rm -rf "$out/classes" "$out/test-classes"
  mkdir -p "$out/classes" "$out/test-classes"
fi

res_args=(-S "$base/src/main/res")
: > "$aars/r-packages.list"
while read -r aar; do
  dir=$(unpack "$aar")
  install_classes "$dir" "$out/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  # a library whose R.txt lists symbols (its own or its deps') needs an R class of its package
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    printf '%s\t%s\n' "$pkg" "$dir/R.txt" >> "$aars/r-packages.list"
  fi
done < "$aars/main.list"
while read -r aar; do
  install_classes "$(unpack "$aar")" "$out/test-classes"
done < "$aars/test-only.list"

rm -rf "$gen"; mkdir -p "$gen"
# One aapt run over app res + every AAR's res (first -S wins on a clash; libraries come in Maven's order).
# It writes the app's R.java (all symbols, final ids), the symbol table R.txt and the resource APK
# (compiled res, resources.arsc, binary manifest, assets) that Robolectric loads.
"$AAPT" package -f -m \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -A "$base/src/main/assets" \
  --auto-add-overlay \
  -J "$gen" \
  --output-text-symbols "$out/aar" \
  -F "$out/resources.ap_"

# the app's Manifest class is checked in (src/main/java/fr/caldarix/Manifest.java)
rm -f "$gen/fr/caldarix/Manifest.java"

# Library R classes, as the Android Gradle plugin makes them: the symbols of the library's own R.txt,
# with the final ids from the app's R.txt (aapt's --extra-packages would instead copy the whole
# 2 MB app R into every package: 20 copies made javac alone take 7 s).
cut -f1 "$aars/r-packages.list" | sort -u | while read -r pkg; do
  [ -n "$pkg" ] || continue
  # the cardview R class is checked in (src/main/java/androidx/cardview/R.java)
  [ "$pkg" != androidx.cardview ] || continue
  src=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$src")"
  awk -F'\t' -v pkg="$pkg" '$1 == pkg { print $2 }' "$aars/r-packages.list" | xargs -d '\n' cat \
  | awk -v pkg="$pkg" -v app="$out/aar/R.txt" '
      BEGIN {
        while ((getline line < app) > 0) {
          split(line, f, " ")
          key = f[2] " " f[3]
          val[key] = substr(line, length(f[1] " " f[2] " " f[3] " ") + 1)
          jt[key] = f[1]
        }
      }
      {
        key = $2 " " $3
        if (seen[key]++ || !(key in val)) next
        if (!($2 in body)) { types[++n] = $2 }
        body[$2] = body[$2] "    public static " jt[key] " " $3 " = " val[key] ";\n"
      }
      END {
        printf "/* Generated by build/prepare-android.sh from the AAR R.txt. */\npackage %s;\n\npublic final class R {\n", pkg
        for (i = 1; i <= n; i++) {
          t = types[i]
          printf "  public static final class %s {\n%s  }\n", t, body[t]
        }
        print "}"
      }' > "$src"
done
mv "$aars/applied.new" "$aars/applied"
