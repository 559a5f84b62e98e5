#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plug-in for here (pom.xml runs it in
# generate-sources, after copying the AARs to target/aar/{main,test}):
#  1. unpacks each AAR's classes onto the class path (target/classes, test-only ones to
#     target/test-classes) and keeps its res/ for aapt;
#  2. packages src/main/res with the AARs' res (Debian's aapt 1) into target/app.ap_, the binary
#     resources Robolectric reads;
#  3. compiles the R classes of the library packages whose R the bytecode uses (the app's own
#     R.java is in src/main/java; its ids are pinned by res/values/public.xml);
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
target_sdk=${1:-34}
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/r-gen"
mkdir -p "$T/aar-x" "$T/r-gen" "$T/classes" "$T/test-classes" "$T/assets"

res_args=()
packages=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
    d=$T/aar-x/$name
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt 1 refuses three aapt2-era forms in library values
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[A-Za-z]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[A-Za-z]*")#<attr \1#g' \
        -e 's#android:lStar#android_lStar#g' {} +
      if grep -rqs 'android_lStar' "$d/res"; then
        mkdir -p "$d/res/values"
        printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res/values/lstar.xml"
      fi
      res_args+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      packages+=("$pkg")
    fi
  done
done

# Only the packages whose R the library bytecode refers to get an R class.
extra=()
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  path=${pkg//.//}
  if grep -rlqsF "$path/R\$" "$T/classes" "$T/test-classes"; then extra+=("$pkg"); fi
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version "$target_sdk" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/r-gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$T/app.ap_"

# The app's R is the given src/main/java/com/evroza/booking/R.java.
rm -f "$T/r-gen/com/evroza/booking/R.java"
find "$T/r-gen" -name R.java > "$T/r-gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-gen/sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.evroza.booking
EOF
