#!/usr/bin/env bash
# Prepare (AARs, R, BuildConfig), then mvn test; arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
exec mvn -B test "$@"
