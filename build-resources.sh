#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AARs in target/aar on the main class path and
# those in target/aar-test on the test class path, packs src/main/res with the AARs' resources into
# target/resources.ap_ with Debian's aapt, compiles the libraries' R classes and tells Robolectric where
# the manifest and the resource table are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x $t/r $t/aapt $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # The test libraries' own classes go to the test output, not the app's.
  out=$t/classes; [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither aapt2's <id name="…"/> nor android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 doesn't know the health service type (API 34); Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -J $t/r -F $t/resources.ap_
rm $t/r/com/lanlato/strider/R.java # the app's own R is src/main/java/com/lanlato/strider/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
