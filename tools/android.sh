#!/usr/bin/env bash
# Android build steps that Maven lacks: fetches the androidx AARs of aars.txt (once), unpacks their
# classes into target/classes, links the app's resources with Debian's aapt into target/res.apk,
# compiles the R classes, and points Robolectric at res.apk. Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
mkdir -p target/gen target/classes/com/android/tools
if [ ! -f $aars/done ]; then
  mkdir -p $aars
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r group artifact version; do
      echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < tools/aars.txt
    echo '</dependencies></project>'
  } > $aars/pom.xml
  mvn -B -q -f $aars/pom.xml -Dmaven.repo.local="$1" -DoutputDirectory="$PWD/$aars/files" \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies
  for file in $aars/files/*.aar; do
    dir=$aars/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  done
  # Two things in the AARs' resources that aapt v1 rejects.
  find $aars -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
  touch $aars/done
fi
resources=() packages=()
for dir in $aars/*/; do
  [ ! -d "$dir/res" ] || resources+=(-S "$dir/res")
  [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/gen -F target/res.apk
javac -nowarn -d target/classes $(find target/gen -name '*.java')
echo "android_resource_apk=$PWD/target/res.apk" > target/classes/com/android/tools/test_config.properties
