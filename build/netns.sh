#!/usr/bin/env bash
# Runs a command inside a private network namespace (needs root), so that no packet of the app leaves
# this machine: loopback up, and a veth pair (veth0 10.98.0.1 for the app, veth1 10.98.0.2 for the
# receiver stand-in) with a route for 255.255.255.255, so the app's broadcasts loop back locally.
# There is no default route: any other address is unreachable. Fetch dependencies before using it.
set -euo pipefail
exec unshare -n bash -c '
ip link set lo up
ip link add veth0 type veth peer name veth1
ip addr add 10.98.0.1/24 dev veth0
ip addr add 10.98.0.2/24 dev veth1
ip link set veth0 up
ip link set veth1 up
ip route add 255.255.255.255/32 dev veth0
exec "$@"' netns "$@"
