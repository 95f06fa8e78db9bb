/*
 * Extension functions on the includeGit extension that register a Git repository as an included
 * project. The name-based overload resolves the name through GitDependencysExtension and then
 * delegates to the ResolvedGitRepo overload.
 */
package site.addzero.gradle.plugin

import java.io.File

import org.gradle.api.initialization.Settings

import me.champeau.gradle.igp.GitIncludeExtension

import site.addzero.gradle.GitDependencysExtension
import site.addzero.gradle.GitRepoDependency
import site.addzero.gradle.ResolvedGitRepo

/**
 * 基于 [ResolvedGitRepo] 注册一个 includeGit 项目。
 *
 * checkout 路径为 `<settings>/<checkoutDir>/<name>`。
 */
public fun GitIncludeExtension.includeGitProject(
    settings: Settings,
    repo: ResolvedGitRepo,
) {
    include(repo.name) {
        uri.set(repo.uri)
        branch.set(repo.branch)
        val parent = File(settings.settingsDir, repo.checkoutDir)
        checkoutDirectory.set(File(parent, repo.name))
    }
}

/**
 * 以 `(settings, name, extension)` 调用：用扩展中的配置构造 [ResolvedGitRepo] 再走主路径。
 */
public fun GitIncludeExtension.includeGitProject(
    settings: Settings,
    repoName: String,
    gitDependencysExtension: GitDependencysExtension,
) {
    // Only the name is passed to GitRepoDependency, so the uri, branch and checkoutDir all come
    // from how resolve fills them in.
    includeGitProject(settings, gitDependencysExtension.resolve(GitRepoDependency(repoName)))
}
