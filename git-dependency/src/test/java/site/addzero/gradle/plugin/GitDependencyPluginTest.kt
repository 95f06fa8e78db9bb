/*
 * Checks both git-dependency plugins end to end. Each test writes a settings.gradle into a fresh
 * temp directory and loads it through GradleHost. It then looks at what was cloned under repos,
 * which branch the clone is on, which builds were included and which version catalog was
 * registered. serveRepos must run before every test because all clones come from the repos it
 * serves. It also points user.home at a temp directory, so the tests never read the real one.
 */
package site.addzero.gradle.plugin

import java.io.File
import java.nio.file.Files
import org.eclipse.jgit.api.Git
import org.gradle.internal.management.VersionCatalogBuilderInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.gradle.Build
import standin.gradle.GradleHost

class GitDependencyPluginTest {
    companion object {
        private val home = Files.createTempDirectory("git-home").toFile()

        /** Serves the repos `zero/core` and `zero/build-logic` on branch `dev` from this machine. */
        @JvmStatic
        @BeforeAll
        fun serveRepos() {
            // JGit reads the insteadOf that points https://github.com/ at the local server from user.home.
            System.setProperty("user.home", home.path)
            val sources = File(home, "sources")
            File(sources, "core").mkdirs()
            // The core repo holds only this settings file, whose text the first test reads back
            // from the clone.
            File(sources, "core/settings.gradle").writeText("rootProject.name = 'core'")
            File(sources, "build-logic/gradle").mkdirs()
            // The build-logic catalog defines exactly one library, guava, which is the alias list
            // the zlibs test expects back.
            File(sources, "build-logic/gradle/libs.versions.toml").writeText("[libraries]\nguava = \"com.google.guava:guava:33.0.0-jre\"\n")
            // The script gets the source directory, the author zero, the branch dev and the home
            // directory; a non-zero exit fails the setup and with it every test in the class.
            val server = ProcessBuilder("bash", "../stubs/git-server.sh", sources.path, "zero", "dev", home.path).inheritIO().start()
            assertEquals(0, server.waitFor())
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Groovy statements spliced into each implementationRemoteGit block; the last test removes the
     * author part of this text to leave author unset.
     */
    private val values = "repoType = 'github'; author = 'zero'; branch = 'dev'; checkoutDir = 'repos'"

    private fun load(settings: String): Build {
        File(dir, "settings.gradle").writeText(settings.trimIndent())
        return GradleHost.load(dir)
    }

    /**
     * Applies the addzero plugin with no repos list; the two tests below show that it includes
     * build-logic only when enableZlibs is true.
     */
    private fun addzeroBuild(enableZlibs: Boolean) = load(
        """
        apply plugin: 'site.addzero.gradle.plugin.addzero-git-dependency'
        implementationRemoteGit { $values; enableZlibs = $enableZlibs }
        """,
    )

    @Test
    fun `git-dependency clones each named repo on its branch and includes it`() {
        val build = load(
            """
            apply plugin: 'site.addzero.gradle.plugin.git-dependency'
            implementationRemoteGit { $values; repos = ['core'] }
            """,
        )
        val checkout = File(dir, "repos/core")
        assertEquals("rootProject.name = 'core'", File(checkout, "settings.gradle").readText())
        assertEquals("dev", Git.open(checkout).use { it.repository.branch })
        // The list holds distinct root dirs, so a repo included twice still appears once.
        assertEquals(listOf(checkout), build.includedBuilds)
    }

    @Test
    fun `with zlibs on, build-logic is included and its catalog registered as zlibs`() {
        val build = addzeroBuild(enableZlibs = true)
        val buildLogic = File(dir, "repos/build-logic")
        assertEquals(listOf(buildLogic), build.includedBuilds)
        // single() also asserts that exactly one catalog was registered.
        val catalog = build.settings.dependencyResolutionManagement.versionCatalogs.single() as VersionCatalogBuilderInternal
        assertEquals("zlibs", catalog.name)
        assertEquals(listOf("guava"), catalog.build().libraryAliases)
    }

    @Test
    fun `with zlibs off, nothing is cloned, included or registered`() {
        val build = addzeroBuild(enableZlibs = false)
        assertEquals(emptyList<File>(), build.includedBuilds)
        assertTrue(build.settings.dependencyResolutionManagement.versionCatalogs.isEmpty())
        // No repos directory at all means nothing was cloned.
        assertFalse(File(dir, "repos").exists())
    }

    @Test
    fun `includeGitProject includes one repo with the extension's values and fails at once on a missing one`() {
        val script = """
            apply plugin: 'site.addzero.gradle.plugin.git-dependency'
            implementationRemoteGit { VALUES }
            gitRepositories { GitIncludeExtensionsKt.includeGitProject(it, settings, 'core', implementationRemoteGit) }
        """.replace("GitInclude", "site.addzero.gradle.plugin.GitInclude")
        assertEquals(listOf(File(dir, "repos/core")), load(script.replace("VALUES", values)).includedBuilds)

        // Removes the first clone so the assertion at the end can show that the failing load
        // cloned nothing.
        File(dir, "repos").deleteRecursively()
        val error = assertThrows(Exception::class.java) { load(script.replace("VALUES", values.replace("author = 'zero';", ""))) }
        // The error arrives wrapped, so the innermost cause is taken; its message must name
        // property 'author', the one left without a value.
        val cause = generateSequence<Throwable>(error) { it.cause }.last()
        assertTrue("property 'author'" in cause.message.orEmpty(), cause.message)
        assertFalse(File(dir, "repos").exists())
    }
}
