#!/usr/bin/env bash
# Run by pom.xml. Maven puts no AAR on a class path: unpack the AARs that maven-dependency-plugin
# copied to target/aars, put their classes on the class path, and make R with Debian's aapt.
# "main": runtime AARs into target/classes, R and target/resources.ap_ (the APK Robolectric reads).
# "test": test-only AARs into target/test-classes, and the stand-in verification server's key store.
set -euo pipefail
cd "$(dirname "$0")/target"

unpack() { # unpack <aar> <classes dir>
    local dir="aars/x/$(basename "$1" .aar)" jar
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "../../../$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "../$jar")
    done
    # aapt v1 rejects <id name="x"/>
    [ -d "$dir/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
    return 0
}

if [ "$1" = test ]; then
    for aar in aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" test-classes; done
    [ -f verify.p12 ] || keytool -genkeypair -alias verify -keyalg RSA -validity 3650 \
        -dname CN=verify.fydeos.io -ext SAN=dns:verify.fydeos.io -storetype PKCS12 \
        -keystore verify.p12 -storepass changeit -keypass changeit
    exit 0
fi

res=() packages=()
for aar in aars/main/*.aar; do
    unpack "$aar" classes
    dir="aars/x/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
javac -d classes $(find generated-sources/r -name '*.java')
