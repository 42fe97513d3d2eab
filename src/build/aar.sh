#!/usr/bin/env bash
# pom.xml 在 generate-sources 调用，参数是每个 AAR 依赖（含测试的）。classes.jar 解进 target/classes；
# aapt 把本应用和各 AAR 的资源编成 target/resources.ap_ 和 R，R 再编译进 target/classes。
set -euo pipefail
out=target
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes"
res=()
packages=""
for aar in "$@"; do
    # 两个 runtime-1.1.1.aar 同名，目录名带上组名
    dir="$out/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$out/r" -F "$out/resources.ap_"
javac --release 17 -d "$out/classes" $(find "$out/r" -name R.java)
