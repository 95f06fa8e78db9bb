/*
 * Holds the git-repo settings and turns each repo name into a ResolvedGitRepo carrying the shared
 * repo type, author, branch and checkout directory. allResolved maps every name in repos through
 * resolve. The init block gives conventions only to the zlibs and build-logic names, so the other
 * properties must be set before either method runs.
 */
package site.addzero.gradle

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `implementationRemoteGit` settings extension: where the git repos live and which of them
 * the build includes. A value without a default fails with Gradle's missing-value error when read.
 */
abstract class GitDependencysExtension {
    abstract fun getEnableZlibs(): Property<Boolean>
    abstract fun getZlibsName(): Property<String>
    abstract fun getBuildLogicName(): Property<String>
    abstract val repoType: Property<String>
    abstract val author: Property<String>
    abstract val branch: Property<String>
    abstract val checkoutDir: Property<String>

    /** Names of the repos that the build includes, e.g. `repos = ['core']`. */
    abstract val repos: ListProperty<String>

    init {
        getZlibsName().convention("zlibs")
        getBuildLogicName().convention("build-logic")
    }

    /**
     * Reads the four properties with get() on every call, so a property left unset fails here
     * rather than when the block is configured.
     */
    fun resolve(dependency: GitRepoDependency) =
        ResolvedGitRepo(dependency.name, repoType.get(), author.get(), branch.get(), checkoutDir.get())

    fun allResolved(): List<ResolvedGitRepo> = repos.get().map { resolve(GitRepoDependency(it)) }
}

data class GitRepoDependency(val name: String)

data class ResolvedGitRepo(
    val name: String,
    val repoType: String,
    val author: String,
    val branch: String,
    val checkoutDir: String,
) {
    val uri get() = "https://$repoType.com/$author/$name.git"
}
