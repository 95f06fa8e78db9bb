package site.addzero.gradle.plugin

import org.gradle.api.Action
import org.gradle.api.initialization.Settings
import org.gradle.api.reflect.TypeOf
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledSettingsScript

import kotlin.script.experimental.jvm.runCompiledScript

import me.champeau.gradle.igp.gitRepositories

import site.addzero.gradle.GitDependencysExtension
import site.addzero.gradle.GitRepoDependency

@Suppress("unused", "ObjectLiteralToLambda", "ClassName", "RedundantVisibilityModifier")
@org.gradle.api.Generated
public class Addzero_git_dependency_settings_gradle internal constructor(
    target: Settings,
    settings: Settings,
) : PrecompiledSettingsScript(target) {
    private val target: Settings = target
    val gitDependencies: GitDependencysExtension
    init {
        plugins {
            id("site.addzero.gradle.plugin.git-dependency")
        }
        this.gitDependencies = settings.extensions.getByType(object: TypeOf<GitDependencysExtension>() {})
        settings.gradle.settingsEvaluated(
            object : Action<Settings> {
                override fun execute(settings: Settings) {
                    val enableZlibs = gitDependencies.getEnableZlibs().get()
                    val zlibsName = gitDependencies.getZlibsName().get()
                    val buildLogicName = gitDependencies.getBuildLogicName().get()
                    if (enableZlibs) {
                        val resolved = gitDependencies.resolve(
                            GitRepoDependency(
                                buildLogicName,
                            )
                        )
                        settings.gitRepositories {
                            includeGitProject(settings, resolved)
                        }
                        settings.includeBuild("${resolved.checkoutDir}/$buildLogicName")
                        settings.dependencyResolutionManagement(
                            object : Action<org.gradle.api.initialization.resolve.DependencyResolutionManagement> {
                                override fun execute(drm: org.gradle.api.initialization.resolve.DependencyResolutionManagement) {
                                    drm.versionCatalogs(
                                        object : Action<org.gradle.api.initialization.resolve.MutableVersionCatalogContainer> {
                                            override fun execute(catalogs: org.gradle.api.initialization.resolve.MutableVersionCatalogContainer) {
                                                catalogs.create(
                                                    zlibsName,
                                                    object : Action<org.gradle.api.initialization.dsl.VersionCatalogBuilder> {
                                                        override fun execute(builder: org.gradle.api.initialization.dsl.VersionCatalogBuilder) {
                                                            builder.from(files("./${resolved.checkoutDir}/$buildLogicName/gradle/libs.versions.toml"))
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        )
                    }
                }
            }
        )
    }
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Addzero_git_dependency_settings_gradle::class.java, *args)
        }
    }
}
