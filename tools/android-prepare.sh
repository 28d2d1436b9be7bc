#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}:
#   classes.jar -> target/classes (main) or target/test-classes (test)
#   res/       -> merged by aapt into target/resources.ap_ (+ R.java for each library package)
set -euo pipefail
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$GEN" "$T/aapt-app-r"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN" "$T/aapt-app-r"
res=(); pkgs=()
for kind in main test; do
  dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 predates the <id name=".."/> shorthand; API-29 framework-res has no android:lStar (API 31)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -A "$B/src/main/assets" "${res[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$T/aapt-app-r"
# the app keeps its committed R.java: drop aapt's copy, but fail if the committed ids drifted
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
gen_r=$GEN/${app//.//}/R.java
mv "$gen_r" "$T/aapt-app-r/R.java"
type=
while read -r line; do
  if [[ $line =~ class\ ([a-z_]+) ]]; then type=${BASH_REMATCH[1]}; continue; fi
  [[ $line =~ int\ ([A-Za-z0-9_]+)\ *=\ *([0-9]+)\; ]] || continue
  want="int $type ${BASH_REMATCH[1]} $(printf '0x%08x' "${BASH_REMATCH[2]}")"
  grep -qx "$want" "$T/aapt-app-r/R.txt" || { echo "committed R.java has '$want' but aapt assigned otherwise (fix res/values/public.xml)" >&2; exit 1; }
done < "$B/src/main/java/${app//.//}/R.java"
echo "android-prepare: ${#pkgs[@]} library R packages, $(ls "$T"/aars/main | wc -l) main AARs"
