#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar. Maven puts no AAR on a
# class path, so each one's classes.jar is unpacked into target/classes. aapt then makes, from
# src/main/res and the AARs' res/, R for the app and for each library package, and the resource
# package target/resources.ap_ that Robolectric loads (src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  (cd classes && jar xf "../$dir/classes.jar")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  packages+=("$package")
  # The com.android.support and android.arch AARs (packages android.*) that material-dialogs
  # needs hold the same resources as their androidx twins: their R comes from those.
  [[ -d "$dir/res" && $package != android.* ]] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
