#!/bin/bash
# Merges each copied AAR's classes.jar and libs/*.jar into this module's target/classes, and keeps
# its res/, R.txt and manifest under target/aar/<name>/ for the app's aapt step.
set -e
cible="$1"
mkdir -p "$cible/classes" "$cible/aar"
for f in "$cible"/aars/*.aar; do
  [ -e "$f" ] || continue
  nom=$(basename "$f" .aar)
  d="$cible/aar/$nom"
  [ -d "$d" ] && continue
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] || continue
    unzip -qq -o "$j" -d "$cible/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class'
  done
done
