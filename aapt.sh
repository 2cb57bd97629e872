#!/usr/bin/env bash
# Run by Maven (generate-resources) after it copied the AARs to target/aars: unpacks their classes
# into target/classes, compiles their resources with the app's by Debian's aapt into target/app.ap_
# (Robolectric's binary resources) and compiles the libraries' R classes. doys.aupsmobile.R and
# androidx.fragment.R are committed and not generated.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
rm -rf "$out"
mkdir -p "$out/gen" target/classes target/assets
res=()
pkgs=()
for aar in target/aars/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d target/classes
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ]; then
    pkgs+=("$pkg")
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt (API 29) rejects <id name=".."/> in values and knows no android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/app.ap_ -J "$out/gen" --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d target/classes $(find "$out/gen" -name R.java)
