// Build step in place of Android's Gradle plugin, run by gmavenplus in the initialize phase:
// 1. puts each AAR's classes.jar (with its libs/*.jar) on the class path in place of the AAR;
// 2. links src/main/res and the libraries' res with aapt into target/android/resources.ap_;
// 3. writes each library package's R class from aapt's symbol table (the app's R.java is committed);
// 4. writes Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry

def base = project.basedir
def target = new File(project.build.directory)
def out = new File(target, "android")
def aarDir = new File(out, "aar")
aarDir.mkdirs()

def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}

// libraries with resources, in the order Maven resolved them (a library before what it depends on)
def libraries = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, ".unzipped")
    if (!stamp.exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        def classes = new File(dir, "classes.jar")
        def libs = new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") } ?: []
        def merged = new File(dir, "merged.jar")
        def seen = [] as Set
        merged.withOutputStream { os ->
            def zos = new ZipOutputStream(os)
            ([classes] + libs).findAll { it.exists() }.each { jar ->
                new ZipFile(jar).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name))
                        z.getInputStream(e).withCloseable { zos << it }
                        zos.closeEntry()
                    }
                }
            }
            zos.finish()
        }
        stamp.text = a.file.path
    }
    a.file = new File(dir, "merged.jar")
    a.artifactHandler = jarHandler
    def manifest = new File(dir, "AndroidManifest.xml")
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libraries << [dir: dir, pkg: pkg, res: new File(dir, "res"), rtxt: new File(dir, "R.txt")]
}

// aapt v1 reads none of aapt2's shorthand: rewrite a copy of each library's res
def resDirs = []
libraries.findAll { it.res.directory && it.res.list().length > 0 }.each { lib ->
    def fixed = new File(lib.dir, "res-aapt")
    if (!fixed.exists()) {
        lib.res.eachFileRecurse { f ->
            if (f.directory) return
            def to = new File(fixed, lib.res.toPath().relativize(f.toPath()).toString())
            to.parentFile.mkdirs()
            if (f.parentFile.name.startsWith("values") && f.name.endsWith(".xml")) {
                to.text = f.text
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                    .replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            } else {
                to.bytes = f.bytes
            }
        }
        // ids that layouts use as @id/x before any @+id/x declares them
        def ids = new TreeSet()
        fixed.eachFileRecurse { f -> if (f.name.endsWith(".xml")) ids.addAll((f.text =~ /"@id\/(\w+)"/).collect { it[1] }) }
        new File(fixed, "values/aapt-ids.xml").with {
            parentFile.mkdirs()
            text = "<resources>\n" + ids.collect { "    <item type=\"id\" name=\"${it}\"/>\n" }.join() + "</resources>\n"
        }
    }
    resDirs << fixed
}

def gen = new File(out, "gen")
gen.deleteDir()
gen.mkdirs()
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", new File(base, "src/main/AndroidManifest.xml").path,
           "-I", project.properties["framework.res"],
           "-S", new File(base, "src/main/res").path]
resDirs.each { cmd += ["-S", it.path] }
def assets = new File(base, "src/main/assets")
if (assets.directory) cmd += ["-A", assets.path]
cmd += ["-F", new File(out, "resources.ap_").path, "-J", gen.path, "--output-text-symbols", out.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// the app's symbol table gives every library R its ids
def symbols = [:]
new File(out, "R.txt").eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) symbols["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)]
}
def rDir = new File(target, "generated-sources/r")
rDir.deleteDir()
def committed = ["kr.galrirel.player", "androidx.viewpager"]
libraries.findAll { it.pkg && it.rtxt.exists() && !(it.pkg in committed) }.groupBy { it.pkg }.each { pkg, libs ->
    def classes = new TreeMap<String, TreeMap<String, String>>()
    libs.each { lib ->
        lib.rtxt.eachLine { line ->
            def parts = line.split(" ", 4)
            if (parts.length < 3) return
            def sym = symbols["${parts[1]} ${parts[2]}"]
            if (sym == null) return
            def value = sym[0] == "int[]" ? "new int[] ${sym[1]}" : sym[1]
            classes.computeIfAbsent(parts[1]) { new TreeMap() }[parts[2]] = "public static ${sym[0]} ${parts[2]} = ${value};"
        }
    }
    def file = new File(rDir, pkg.replace('.', '/') + "/R.java")
    file.parentFile.mkdirs()
    file.text = "package ${pkg};\n\npublic final class R {\n" + classes.collect { type, fields ->
        "  public static final class ${type} {\n" + fields.values().collect { "    ${it}\n" }.join() + "  }\n"
    }.join() + "}\n"
}
project.addCompileSourceRoot(rDir.path)

def testConfig = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml").path + "\n" +
    "android_resource_apk=" + new File(out, "resources.ap_").path + "\n" +
    "android_custom_package=kr.galrirel.player\n"
