/*
 * Applies the addzero settings plugin by loading the settings script class by name and
 * constructing it with the same Settings object for both constructor arguments, so the script body
 * runs during apply.
 */
package site.addzero.gradle.plugin

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings

/**
 * addzero git dependency 插件：启用 zlibs 时拉取 build-logic 仓库，
 * includeBuild 该目录，并把其中的 `gradle/libs.versions.toml` 注册为版本目录。
 */
class AddzeroGitDependencyPlugin : Plugin<Settings> {
    override fun apply(target: Settings) {
        try {
            // Because the class is looked up by name, a missing or renamed class fails only when
            // the plugin is applied, and that ClassNotFoundException is not unwrapped.
            Class
                .forName("site.addzero.gradle.plugin.Addzero_git_dependency_settings_gradle")
                .getDeclaredConstructor(Settings::class.java, Settings::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // 抛出脚本内部的原始异常
            throw e.targetException
        }
    }
}
