package site.addzero.gradle.plugin

import org.gradle.api.Action
import org.gradle.api.initialization.Settings
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledSettingsScript

import kotlin.script.experimental.jvm.runCompiledScript

import me.champeau.gradle.igp.gitRepositories

import site.addzero.gradle.GitDependencysExtension

@Suppress("unused", "ObjectLiteralToLambda", "ClassName", "RedundantVisibilityModifier")
@org.gradle.api.Generated
public class Git_dependency_settings_gradle internal constructor(
    target: Settings,
    settings: Settings,
) : PrecompiledSettingsScript(target) {
    private val target: Settings = target
    val gitDependencies: GitDependencysExtension
    init {
        plugins {
            id("me.champeau.includegit")
        }
        this.gitDependencies = settings.extensions.create("implementationRemoteGit", GitDependencysExtension::class.java)
        settings.gradle.settingsEvaluated(
            object : Action<Settings> {
                override fun execute(settings: Settings) {
                    val allRepos = gitDependencies.allResolved()
                    if (allRepos.isNotEmpty()) {
                        settings.gitRepositories {
                            for (repo in allRepos) {
                                includeGitProject(settings, repo)
                            }
                        }
                    }
                }
            }
        )
    }
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Git_dependency_settings_gradle::class.java, *args)
        }
    }
}
