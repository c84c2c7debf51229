#!/bin/sh
# Build step run by the pom (antrun, generate-sources): unpacks the AARs into target/aar and their
# classes into target/classes, compiles the native Speck library (JNI) into target/native, and
# runs Debian's aapt to make R and target/resources.ap_, plus Robolectric's test_config.properties, and makes
# target/standin.jks: the stand-in server's self-signed certificate for the names in stubs/hosts (its trust store too).
set -e
T="$1"; FW="$2"; JH="$3"; B="$(pwd)"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
for f in "$T"/aar-files/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
done
OWN=""
[ -d src/main/res ] && OWN="-S src/main/res"
[ -d src/main/assets ] && OWN="$OWN -A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $OWN $RES -I "$FW" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}:com.jalvolia.zoom.sdk"
gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" src/main/jni/speck.c -o "$T/native/liblkspeck.so"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=br.com.solrevan.solrevan
PROPS
[ "$T/standin.jks" -nt stubs/hosts ] || { rm -f "$T/standin.jks"; "$JH/bin/keytool" -genkeypair -alias standin -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=standin -keystore "$T/standin.jks" -storepass changeit -keypass changeit \
    -ext "SAN=ip:127.0.0.1,$(sed -n 's/^127\.0\.0\.1//p' stubs/hosts | tr -s ' ' '\n' | sed '/^$/d;s/^/dns:/' | paste -sd, -)"; }
