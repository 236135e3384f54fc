#!/bin/sh
# Запуск стенд-портала (заглушка автоматизированного сервиса): portal.sh ПОРТ
# Нужна сборка: mvn -B install в корне проекта.
dir=$(cd "$(dirname "$0")" && pwd)
exec java --add-exports java.base/sun.security.util=ALL-UNNAMED --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  -Davpki.dir="${AVPKI_DIR:-$dir/../pki}" -cp "$dir/target/classes:$dir/target/lib/*" by.peltelin.edoc.portal.EVatPortal "$@"
