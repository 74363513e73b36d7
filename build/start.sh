#!/bin/sh
# The start: sh build/start.sh PHOTOS_FOLDER [USER_ID] [STORAGE_FOLDER]
# Runs the app under Robolectric with the VK stand-ins serving PHOTOS_FOLDER, signed in as USER_ID (1),
# the device's storage in STORAGE_FOLDER (target/storage); then takes actions from standard input.
set -e
photos=$(realpath "$1")
storage=$(realpath -m "${3:-$(dirname "$0")/../target/storage}")
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Dphotos="$photos" -Duser="${2:-1}" -Dstorage="$storage" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" vk.photo.downloader.host.Start
