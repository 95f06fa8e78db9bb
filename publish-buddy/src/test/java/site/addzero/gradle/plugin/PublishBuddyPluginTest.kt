/*
 * Tests the publish-buddy plugin by writing build files into a temp dir, loading them through
 * GradleHost and inspecting the projects, the generated POM and the dependencies of each
 * publishToMavenCentral task. load writes every file before evaluating, so each test describes its
 * whole build in one call. pom finds the POM task in the publish task order and generates it
 * directly, without executing tasks. waitsOn keeps only the same-named publish tasks that a
 * project's publish task depends on.
 */
package site.addzero.gradle.plugin

import java.io.File
import java.time.LocalDate
import org.gradle.api.Task
import org.gradle.api.publish.maven.tasks.GenerateMavenPom
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import site.addzero.gradle.PublishConventionExtension
import standin.gradle.Build
import standin.gradle.GradleHost

class PublishBuddyPluginTest {
    @TempDir
    lateinit var dir: File

    private val applyOnRoot = "build.gradle" to "apply plugin: 'site.addzero.gradle.plugin.publish-buddy'"

    private fun load(vararg files: Pair<String, String>): Build {
        // Parent directories are created first so nested paths such as lib1/README.md can be
        // written; trimIndent strips the raw-string margin.
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
        return GradleHost.load(dir)
    }

    private fun Build.project(path: String) = projects.single { it.path == path }

    /**
     * single() fails unless exactly one GenerateMavenPom task for that project is in the order;
     * doGenerate writes the file that is then read back.
     */
    private fun Build.pom(path: String) = GradleHost.taskOrder(this, "publishToMavenCentral")
        .filterIsInstance<GenerateMavenPom>().single { it.project.path == path }
        .apply { doGenerate() }.destination.readText()

    private fun Build.waitsOn(path: String): List<String> {
        val task = project(path).tasks.getByName("publishToMavenCentral")
        // Filtering by name drops compile, jar and POM tasks, leaving only other projects' publish
        // tasks; sorting makes the list comparable.
        return task.taskDependencies.getDependencies(task).filter { it.name == task.name }.map(Task::getPath).sorted()
    }

    /**
     * On failure the message shows the missing part and the whole text.
     */
    private fun assertContains(text: String, vararg parts: String) = parts.forEach { assertTrue(it in text, "$it in\n$text") }

    @Test
    fun `the POM carries the values that the build script set after the plugin`() {
        // The README mixes a heading, badge, note, HTML, table, code fence and rule with one
        // 300-character line. The test expects that line alone, cut to 240 characters, to become
        // the POM description.
        val build = load(
            applyOnRoot,
            "settings.gradle" to "include ':lib1'",
            "lib1/README.md" to "# Title\n![badge](b.svg)\n[!NOTE]\n<p>\n| a |\n```\n---\n\n   ${"a".repeat(300)}  \nsecond",
            "lib1/build.gradle" to """
                apply plugin: 'java-library'
                group = 'site.demo'
                version = '1.2'
                publishconventionextension {
                    authorName = 'zero'
                    emailDomain = 'example.org'
                    gitUrl = 'https://git.demo/zero/lib.git'
                    licenseName = 'MIT'
                }
            """,
        )
        assertTrue(build.project(":lib1").plugins.hasPlugin("com.vanniktech.maven.publish"))
        assertContains(
            build.pom(":lib1"),
            "<groupId>site.demo</groupId>", "<artifactId>lib1</artifactId>", "<version>1.2</version>", "<name>lib1</name>",
            "<description>${"a".repeat(240)}</description>", "<inceptionYear>${LocalDate.now().year}</inceptionYear>",
            "<url>https://git.demo/zero/lib</url>", "<name>MIT</name>", "<id>zero</id>", "<email>zero@example.org</email>",
            "<connection>scm:git:git://git.demo/zero/lib.git</connection>",
            "<developerConnection>scm:git:ssh://git.demo/zero/lib.git</developerConnection>",
        )
        // No signing properties are set here, so no sign task may appear.
        assertTrue(GradleHost.taskOrder(build, "publishToMavenCentral").none { it.name.startsWith("sign") })
    }

    @Test
    fun `defaults fill what the build leaves out, and signing properties turn signing on`() {
        // The root sets its description before applying the plugin. lib1 sets signing.keyId as an
        // extra property, which is what turns signing on.
        val build = load(
            "build.gradle" to "description = 'The root'\napply plugin: 'site.addzero.gradle.plugin.publish-buddy'",
            "settings.gradle" to "include ':lib1'",
            "lib1/build.gradle" to "apply plugin: 'java-library'\next['signing.keyId'] = 'ABCD1234'",
        )
        val root = build.project(":").extensions.getByType(PublishConventionExtension::class.java)
        // The root's extension takes its projectDescription from the project description set in
        // build.gradle.
        assertEquals("The root", root.projectDescription.get())
        assertContains(
            build.pom(":lib1"),
            "<description>Say goodbye to template code and embrace simplicity and elegance</description>",
            "<email>sample-author@outlook.com</email>", "<url>https://git.example/sample-author/sample-lib</url>",
            "<name>The Apache License, Version 2.0</name>", "<distribution>http://www.apache.org/licenses/LICENSE-2.0.txt</distribution>",
        )
        // With signing.keyId set, lib1's signMavenPublication must be among the tasks that
        // publishing needs.
        assertTrue(GradleHost.taskOrder(build, "publishToMavenCentral").any { it.path == ":lib1:signMavenPublication" })
    }

    @Test
    fun `publishing waits on every project that a project depends on, and never on itself`() {
        // lib3 depends on lib2 through implementation, and lib2 depends on lib1 through api. libA
        // and libB depend on each other in a cycle.
        val build = load(
            applyOnRoot,
            "settings.gradle" to "include ':lib1', ':lib2', ':lib3', ':libA', ':libB'",
            "lib1/build.gradle" to "apply plugin: 'java-library'",
            "lib2/build.gradle" to "apply plugin: 'java-library'\ndependencies { api project(':lib1') }",
            "lib3/build.gradle" to "apply plugin: 'java-library'\ndependencies { implementation project(':lib2') }",
            "libA/build.gradle" to "apply plugin: 'java-library'\ndependencies { implementation project(':libB') }",
            "libB/build.gradle" to "apply plugin: 'java-library'\ndependencies { implementation project(':libA') }",
        )
        // lib3 waits on lib1 as well, although it names only lib2, because lib2 exposes lib1
        // through api.
        assertEquals(listOf(":lib1:publishToMavenCentral", ":lib2:publishToMavenCentral"), build.waitsOn(":lib3"))
        assertEquals(emptyList<String>(), build.waitsOn(":lib1"))
        // In the cycle, libA waits on libB and not on itself.
        assertEquals(listOf(":libB:publishToMavenCentral"), build.waitsOn(":libA"))
    }

    @Test
    fun `aggregate tasks publish the modules under each parent, with unambiguous short aliases`() {
        // Four modules under three top-level dirs, with net appearing under both lib1 and lib2.
        val modules = listOf(":lib1:core", ":lib1:net:a", ":lib2:net:b", ":lib3:util:c")
        val settings = "settings.gradle" to "include " + modules.joinToString { "'$it'" }
        // This first build leaves the flag unset, so no publishLib aggregate task may exist.
        val off = load(applyOnRoot, settings)
        assertTrue(off.project(":").tasks.none { it.name.startsWith("publishLib") })

        val build = load(settings, "build.gradle" to applyOnRoot.second + "\npublishconventionextension.enableAggregatePublishTasksByParentDir = true")
        val tasks = build.project(":").tasks
        // dependsOn may hold single entries or collections of them, so they are flattened;
        // toString gives each entry as its path or name.
        fun waitsOn(name: String) = tasks.getByName(name).dependsOn.flatMap { it as? Iterable<*> ?: listOf(it) }.map(Any?::toString).sorted()
        // publishLib1 waits on the publish tasks of lib1's direct children, core and the
        // intermediate net, not on net:a itself.
        assertEquals(listOf(":lib1:core:publishToMavenCentral", ":lib1:net:publishToMavenCentral"), waitsOn("publishLib1ToMavenCentral"))
        assertEquals(listOf(":lib3:util:c:publishToMavenCentral"), waitsOn("publishLib3UtilToMavenCentral"))
        // util sits only under lib3, so the short alias publishUtil just points at
        // publishLib3Util.
        assertEquals(listOf("publishLib3UtilToMavenCentral"), waitsOn("publishUtilToMavenCentral"))
        // net sits under both lib1 and lib2, so neither a short alias nor a merged task is made
        // for it.
        assertTrue(tasks.findByName("publishLibsNetToMavenCentral") == null && tasks.findByName("publishNetToMavenCentral") == null)
        assertTrue(tasks.findByName("publishLib1NetToMavenCentral") != null)
    }

    @Test
    fun `applied on the root, the plugin reaches the lib subprojects only`() {
        val build = load(applyOnRoot, "settings.gradle" to "include ':lib1', ':library:core', ':app'")
        val applied = build.projects.filter { it.plugins.hasPlugin(PublishBuddyPlugin::class.java) }.map { it.path }
        // The root and every project whose name starts with lib get the plugin, including the
        // intermediate :library; :app does not.
        assertEquals(listOf(":", ":lib1", ":library", ":library:core"), applied)
    }
}
