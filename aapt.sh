# Unpacks the AARs and makes R.java and resources.ap_ with Debian's aapt (see README).
set -e
T=${1:-target}; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r
S=""; PKGS="com.lanrezo.ppread:com.lanrezo.baselibrary"
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] && S="$S -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I $FW \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
