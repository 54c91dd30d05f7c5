#!/usr/bin/env bash
# Run by Maven in generate-sources; README's "Build and test" says what it does.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    # group version artifacts; ":jar" marks a jar, the rest are AARs
    while read -r g v as; do
        for a in $as; do
            t=aar; [ "${a%:jar}" = "$a" ] || { a=${a%:jar}; t=jar; }
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
    done <<'LIST'
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.material 1.7.6 material-ripple-android
androidx.compose.material3 1.3.1 material3-android
androidx.activity 1.9.3 activity activity-compose
androidx.core 1.13.1 core core-ktx
androidx.lifecycle 2.8.7 lifecycle-common-jvm:jar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
androidx.savedstate 1.2.1 savedstate
androidx.collection 1.4.4 collection-jvm:jar
androidx.annotation 1.8.1 annotation-jvm:jar
androidx.tracing 1.0.0 tracing
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.arch.core 2.2.0 core-common:jar core-runtime
androidx.test 1.5.0 core
androidx.test 1.6.1 monitor
androidx.test.espresso 3.5.0 espresso-core espresso-idling-resource
org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-test-jvm:jar
org.hamcrest 1.3 hamcrest-library:jar
LIST
    echo '</dependencies></project>'
} > $T/deps.xml
mvn -q -B -f $T/deps.xml dependency:copy-dependencies -DoutputDirectory=aar
pkgs=() res=()
for f in $T/aar/*; do
    d=${f%.*}; [ "${f##*.}" = jar ] && d=$T/classes
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -f $T/classes/module-info.class
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/res.apk
pairs() { grep -o '[A-Za-z0-9_]* *= *0x7f[0-9a-f]*' "$1" | tr -d ' ' | sort -u; }
app=$T/gen/com/example/TutScaner/R.java
differ=$(comm -23 <(pairs src/main/java/com/example/TutScaner/R.java) <(pairs $app))
[ -z "$differ" ] || { echo "R.java ids differ from res.apk: $differ" >&2; exit 1; }
rm $app
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
