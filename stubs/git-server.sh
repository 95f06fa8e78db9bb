#!/usr/bin/env bash
# Stand-in for the remote git host, on this machine: each folder in SOURCES becomes the bare repo
# HOME/git-server/AUTHOR/<folder>.git on BRANCH, and HOME/.gitconfig points https://HOST/ at them
# through git's url.<base>.insteadOf (JGit reads it from the JVM's user.home).
# Usage: git-server.sh SOURCES AUTHOR BRANCH HOME [HOST]
set -e
sources=$1 author=$2 branch=$3 home=$(mkdir -p "$4" && cd "$4" && pwd) host=${5:-github.com}
server=$home/git-server
for dir in "$sources"/*/; do
  name=$(basename "$dir") work=$(mktemp -d)
  cp -r "$dir." "$work"
  git -C "$work" init -q -b "$branch"
  git -C "$work" add -A
  git -C "$work" -c user.name=git-server -c user.email=git-server@localhost commit -q -m "$name"
  rm -rf "$server/$author/$name.git"
  git clone -q --bare "$work" "$server/$author/$name.git"
  rm -rf "$work"
done
git config --file "$home/.gitconfig" "url.file://$server/.insteadOf" "https://$host/"
