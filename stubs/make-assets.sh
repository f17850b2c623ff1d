#!/usr/bin/env bash
# Stand-ins for Ventoy's bundled boot images, which can't be had here: a 512-byte boot image,
# a small core image and a 32 MiB FAT16 EFI image labelled VTOYEFI, made with Debian's dosfstools
# and mtools into the folder given (the app's assets/ventoy).
set -euo pipefail
out=$1
version=${VENTOY_VERSION:-1.1.07}
mkdir -p "$out"
export MTOOLS_SKIP_CHECK=1 PATH="$PATH:/usr/sbin:/sbin"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# Boot code: a jump to itself, zeros, and the boot signature.
{ printf '\xeb\xfe'; head -c 508 /dev/zero; printf '\x55\xaa'; } > "$out/boot.img"
head -c 65536 < <(yes 'bellaria stand-in core image') > "$out/core.img"

img=$out/ventoy.disk.img
rm -f "$img"
mkfs.fat -C -F 16 -n VTOYEFI -i 0B0E0A0A "$img" 32768 > /dev/null
printf 'set VENTOY_VERSION="%s"\n' "$version" > "$work/grub.cfg"
mmd -i "$img" ::/GRUB ::/EFI ::/EFI/BOOT
mcopy -i "$img" "$work/grub.cfg" ::/GRUB/GRUB.CFG
for name in BOOTX64.EFI GRUBX64.EFI MMX64.EFI; do
    printf 'stand-in %s\n' "$name" > "$work/$name"
    mcopy -i "$img" "$work/$name" "::/EFI/BOOT/$name"
done
