#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin at generate-sources):
# unpacks the libraries' AARs onto the class paths, links the app's and the libraries' resources
# with Debian's aapt into R classes and a resource apk, writes BuildConfig and Robolectric's
# test_config.properties.
set -euo pipefail
base=$1; debug=${2:-true}
t=$base/target; gen=$t/generated-sources/android
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$gen"; mkdir -p "$t/aar-res" "$gen/com/belvetec/ang" "$t/classes" "$t/test-classes/com/android/tools"
resargs=(); pkgs=()
for aar in "$t"/aar/main/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-res/$n; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" classes.jar 'libs/*' AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$t/classes" && { unzip -qo "$j" -x 'META-INF/*'; unzip -qo "$j" 'META-INF/*.kotlin_module'; } 2>/dev/null || true); fi; done
  if [ -d "$d/res" ]; then
    { grep -rlE '<id name=|lStar' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g; /lStar/d'
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for aar in "$t"/aar/test/*.aar; do
  if [ -f "$t/aar/main/$(basename "$aar")" ]; then continue; fi
  d=$(mktemp -d); (cd "$d" && unzip -qo "$aar" classes.jar 'libs/*' 2>/dev/null || true)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$t/test-classes" && { unzip -qo "$j" -x 'META-INF/*'; unzip -qo "$j" 'META-INF/*.kotlin_module'; } 2>/dev/null || true); fi; done
  rm -rf "$d"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" -A "$base/src/main/assets" \
  -I "$fw" --extra-packages "$extra" -J "$gen" -F "$t/app.ap_"
cat > "$gen/com/belvetec/ang/BuildConfig.java" <<J
package com.belvetec.ang;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
}
J
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.belvetec.ang
P
# Test runs: the API hosts named in the code resolve to the FreePnet API stand-in at $ip (the JVM's
# jdk.net.hosts.file), which serves HTTPS with a self-signed certificate the run trusts.
ip=${3:-127.0.0.1}
hosts="api.service.example www.service.example service.example api.examplevpn.example api.vpnapp.example"
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "$ip $h"; done; } > "$t/hosts"
if [ ! -f "$t/stub-tls.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)ip:$ip
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$t/stub-tls.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
