#!/bin/sh
# Lays out the phone stand-in in $GOBOOL_DEVICE: a dtbo partition (a DT table of two panel.dts
# entries) linked from dev/block/by-name/dtbo as on a phone, sdcard/, and the app's files folder
# FILES_DIR (its getFilesDir()) at data/data/com.mycompany.gobool/files.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dev=${GOBOOL_DEVICE:?names the phone folder}
rm -rf "$dev"
mkdir -p "$dev/dev/block/by-name" "$dev/sdcard" "$dev/data/data/com.mycompany.gobool"
dtc -q -I dts -O dtb -o "$dev/panel.dtb" "$stubs/panel.dts"
"$stubs/assets/mkdtimg" create "$dev/dev/block/sde12" "$dev/panel.dtb" "$dev/panel.dtb"
ln -s /dev/block/sde12 "$dev/dev/block/by-name/dtbo"
ln -s "$1" "$dev/data/data/com.mycompany.gobool/files"
