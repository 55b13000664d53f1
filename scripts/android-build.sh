#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs in target/aars on the class path,
# makes R.java and the compiled resources (target/resources.ap_, and target/test-resources.ap_ with
# the tests' assets) with aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  # androidx.test.* comes with Robolectric and belongs on the test class path only
  case "$name" in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    # aapt 1 knows neither API 31's android:lStar nor <id name="x"/> in values
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

link=(aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}"
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets)
"${link[@]}" -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# the tests' package carries their assets too
"${link[@]}" -A src/test/assets -F "$t/test-resources.ap_"

# the lStar attribute dropped above still has its index in androidx.core's code
core_r=$gen/androidx/core/R.java
sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' "$core_r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/test-resources.ap_
android_custom_package=com.welvatro.demo
EOF
