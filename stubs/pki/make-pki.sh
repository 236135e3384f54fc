#!/bin/sh
# Создаёт заново стенд-PKI в этом каталоге: ca.pem, ca.crl, token.p12 (см. MakePki.java).
# Нужна собранная библиотека BouncyCastle: запускать после mvn install в корне проекта.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
cd "$dir/../.."
mvn -q dependency:build-classpath -pl stubs/crypto -Dmdep.outputFile="$dir/.cp"
java -cp "$(cat "$dir/.cp")" "$dir/MakePki.java" "$dir"
rm -f "$dir/.cp"
