// Runs in generate-sources (gmavenplus): puts the AARs' classes on the class paths, makes the merged
// manifest, and has Debian's aapt make the library R classes and the resource APK for Robolectric.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def base = project.basedir
def target = new File(project.build.directory)
def androidDir = new File(target, 'android'); androidDir.mkdirs()
def aarsDir = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/aapt')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def ANDROID = 'http://schemas.android.com/apk/res/android'

// 1. AARs: unpack, then their jars join the class paths.
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def newSet = new LinkedHashSet(project.artifacts)
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarsDir, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.stamp')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir(); dir.mkdirs()
        new java.util.zip.ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name); out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        stamp.text = a.file.path
    }
    def scope = a.scope == 'test' ? 'test' : 'compile'
    def jars = []
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
    jars.eachWithIndex { jar, i ->
        def art = new DefaultArtifact(a.groupId, a.artifactId, a.version, scope, 'jar', i == 0 ? 'classes' : "lib$i", handler)
        art.file = jar
        newSet << art
    }
    aars << [artifact: a, dir: dir]
}
project.resolvedArtifacts = newSet
project.artifacts = newSet

// 2. Library resources rewritten for aapt 1 (API 29 framework).
def attrsCache = new File(androidDir, 'framework-attrs.txt')
if (!attrsCache.exists()) {
    def out = ['aapt', 'dump', 'resources', frameworkRes].execute().text
    attrsCache.text = (out =~ /android:attr\/([A-Za-z0-9_]+)/).collect { it[1] }.unique().join('\n')
}
def known = attrsCache.readLines() as Set
def dropped = []   // [styleable, attr]
def resDirs = []
def extraPackages = []
aars.each { entry ->
    def res = new File(entry.dir, 'res')
    def rtxt = new File(entry.dir, 'R.txt')
    def manifest = new File(entry.dir, 'AndroidManifest.xml')
    if (manifest.exists() && rtxt.exists() && rtxt.text.trim()) {
        extraPackages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
    if (!res.directory || !res.listFiles()) return
    def out = new File(entry.dir, 'res-aapt1')
    out.deleteDir()
    res.eachFileRecurse { f ->
        if (f.directory) return
        def dest = new File(out, f.path.substring(res.path.length()))
        dest.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { dest.bytes = f.bytes; return }
        def text = f.getText('UTF-8')
        text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        text = text.replaceAll(/(?s)<declare-styleable\s+name="([^"]+)">(.*?)<\/declare-styleable>/) { all, name, body ->
            body = body.replaceAll(/<attr\s+name="android:([A-Za-z0-9_]+)"\s*\/>/) { a2, attr ->
                if (attr in known) return a2
                dropped << [name, attr]
                "<!-- dropped android:$attr -->"
            }
            "<declare-styleable name=\"$name\">$body</declare-styleable>"
        }
        text = text.replaceAll(/<attr\s+name="android:([A-Za-z0-9_]+)"\s*\/>/) { a2, attr -> attr in known ? a2 : '' }
        text = text.replaceAll(/(?s)<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>.*?<\/item>/) { a2, attr -> attr in known ? a2 : '' }
        text = text.replaceAll(/\sandroid:([A-Za-z0-9_]+)="[^"]*"/) { a2, attr -> attr in known || attr == 'name' ? a2 : '' }
        dest.setText(text, 'UTF-8')
    }
    resDirs << out
}

// 3. Merged manifest: the app's manifest with the <application> children of every AAR manifest.
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(new File(base, 'src/main/AndroidManifest.xml'))
def app = doc.getElementsByTagName('application').item(0)
def byName = [:]
def children = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it.nodeType == 1 } }
children(app).each { byName[it.getAttributeNS(ANDROID, 'name')] = it }
aars.each { entry ->
    def m = new File(entry.dir, 'AndroidManifest.xml')
    if (!m.exists()) return
    def libApp = dbf.newDocumentBuilder().parse(m).getElementsByTagName('application').item(0)
    if (libApp == null) return
    children(libApp).each { child ->
        def node = doc.importNode(child, true)
        def name = node.getAttributeNS(ANDROID, 'name')
        if (byName[name]) children(node).each { byName[name].appendChild(it) }
        else { app.appendChild(node); byName[name] = node }
    }
}
def strip
strip = { node ->
    if (node.nodeType != 1) return
    (0..<node.attributes.length).collect { node.attributes.item(it) }.each { at ->
        if (at.namespaceURI == 'http://schemas.android.com/tools' || at.name == 'xmlns:tools') node.removeAttributeNode(at)
        else if (at.value.contains('${applicationId}')) at.value = at.value.replace('${applicationId}', 'it.zalrerio.android')
    }
    children(node).each { strip(it) }
}
strip(doc.documentElement)
def mergedManifest = new File(androidDir, 'AndroidManifest.xml')
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(mergedManifest))

// 4. aapt: the resource APK and the R classes.
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(androidDir, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', mergedManifest.path, '-I', frameworkRes,
           '-J', genDir.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (extraPackages) cmd += ['--extra-packages', extraPackages.unique().join(':')]
new File(androidDir, 'aapt.cmd').text = cmd.join(' ')
def proc = cmd.execute(); def err = new StringBuffer(); proc.consumeProcessErrorStream(err); proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// The app's R.java in src keeps its ids: aapt's must agree, then aapt's copy goes.
def appR = new File(genDir, 'it/zalrerio/android/R.java')
def ids = { text -> (text =~ /class (\w+) \{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/).inject([type: null, map: [:]]) { acc, mm ->
    if (mm[1]) acc.type = mm[1] else acc.map["${acc.type}.${mm[2]}"] = Long.decode(mm[3]); acc }.map }
def generated = ids(appR.text)
ids(new File(base, 'src/main/java/it/zalrerio/android/R.java').text).each { k, v ->
    if (generated[k] != v) throw new IllegalStateException("R.$k is ${generated[k]} from aapt, $v in R.java")
}
appR.delete()

// 5. Styleables that lost a framework attribute get it back, with the framework's id.
if (dropped) {
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def attrClass = loader.loadClass('android.R$attr')
    genDir.eachFileRecurse { f ->
        if (f.name != 'R.java') return
        def text = f.text
        dropped.unique().each { styleable, attr ->
            def id = attrClass.getField(attr).getInt(null)
            def m = text =~ /(?s)(public static final int\[\] $styleable = \{)(.*?)(\};)/
            if (!m.find()) return
            def values = m.group(2).split(',').collect { it.trim() }.findAll { it }.collect { Long.decode(it) }
            def pos = values.findIndexOf { (it & 0xffffffffL) > (id & 0xffffffffL) }
            if (pos < 0) pos = values.size()
            values.add(pos, id)
            text = text.substring(0, m.start(2)) + ' ' + values.collect { String.format('0x%08x', it) }.join(', ') + ' ' + text.substring(m.end(2))
            text = text.replaceAll(/(public static final int ${styleable}_\w+ = )(\d+);/) { all, head, n ->
                def i = n as int; "$head${i >= pos ? i + 1 : i};" }
            text = text.replaceFirst(/(public static final int\[\] $styleable = \{)/, "public static final int ${styleable}_android_${attr} = ${pos};\n        \$1")
        }
        f.text = text
    }
}
project.addCompileSourceRoot(genDir.path)

// 6. Robolectric's test config.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${mergedManifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=it.zalrerio.android\n"
