// The Android build steps that Maven lacks, run by gmavenplus in process-sources:
// 1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, or for test AARs
//    into target/test-classes, where kotlinc, javac and surefire read them;
// 2. Debian's aapt compiles src/main/res with every AAR's res/ into target/resources.ap_ and writes
//    real R classes for the libraries (the app's own R.java in the sources stays, checked here);
// 3. Robolectric is pointed at the manifest, assets and resource table.
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/aapt')
def aarRes = new File(target, 'aar-res')
def frameworkRes = project.properties['framework.res']

def unzip = { File zip, File into, Closure<Boolean> keep ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !keep(e.name)) return
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}
def unpackJar = { File jar, File into ->
    unzip(jar, into) { String n -> !(n ==~ /META-INF\/.*\.(SF|RSA|DSA|MF)/) && n != 'module-info.class' }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { a ->
    def into = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    def stamp = new File(into, "META-INF/aar/${a.groupId}_${a.artifactId}_${a.version}")
    def dir = new File(aarRes, "${a.groupId}_${a.artifactId}")
    if (!stamp.exists()) {
        def tmp = new File(target, "aar-tmp/${a.artifactId}")
        tmp.deleteDir()
        unzip(a.file, tmp) { String n -> n == 'classes.jar' || n.startsWith('libs/') || n.startsWith('res/') || n == 'R.txt' || n == 'AndroidManifest.xml' }
        def jars = [new File(tmp, 'classes.jar')] + (new File(tmp, 'libs').listFiles()?.toList() ?: [])
        jars.findAll { it.exists() && it.name.endsWith('.jar') }.each { unpackJar(it, into) }
        dir.deleteDir()
        dir.mkdirs()
        ['res', 'R.txt', 'AndroidManifest.xml'].each { n ->
            def f = new File(tmp, n)
            if (f.exists()) f.renameTo(new File(dir, n))
        }
        tmp.deleteDir()
        // aapt 29 has no <id> tag and knows no attributes newer than framework-res 29.
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachDirMatch(~/values.*/) { v ->
            v.eachFileMatch(~/.*\.xml/) { f ->
                def text = f.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != text) f.text = fixed
            }
        }
        stamp.parentFile.mkdirs()
        stamp.text = a.file.path
    }
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.text.trim()) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

gen.deleteDir()
gen.mkdirs()
def symbols = new File(target, 'aapt')
symbols.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', "$base/src/main/assets", '-I', frameworkRes, '-J', gen.path,
        '--output-text-symbols', symbols.path, '-F', "$target/resources.ap_",
        '--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

// The app's R.java stays in the sources; aapt's copy must give the same ids.
def own = new File(base, 'src/main/java/co/v23/ambientframe/R.java').text
def ids = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def m = l =~ /^int (\w+) (\w+) (0x\w+)$/
    if (m) ids["${m[0][1]}.${m[0][2]}"] = m[0][3]
}
def type = null
own.eachLine { l ->
    def t = l =~ /class (\w+) \{/
    if (t) type = t[0][1]
    def f = l =~ /int (\w+) = (0x\w+);/
    if (f && ids["$type.${f[0][1]}"] != f[0][2]) {
        throw new RuntimeException("R.java: $type.${f[0][1]} is ${f[0][2]}, aapt gave ${ids["$type.${f[0][1]}"]}")
    }
}
new File(gen, 'co/v23/ambientframe/R.java').delete()

// androidx.core reads ColorStateListItem_android_lStar on SDK 31+; aapt 29 can't declare it.
def coreR = new File(gen, 'androidx/core/R.java')
if (coreR.exists()) {
    def text = coreR.text
    def lStar = (text =~ /int ColorStateListItem_lStar\s*=\s*(\d+);/)[0][1]
    coreR.text = text.replaceFirst(/(public static final int ColorStateListItem_lStar\s*=)/,
            "public static final int ColorStateListItem_android_lStar = $lStar;\n        \$1")
}
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=co.v23.ambientframe
"""
