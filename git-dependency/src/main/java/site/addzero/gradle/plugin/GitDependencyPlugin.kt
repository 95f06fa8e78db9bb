/*
 * Applies the git-dependency settings plugin by constructing its script class by name with the
 * Settings target for both arguments; the script body registers the extension and the includeGit
 * repositories.
 */
package site.addzero.gradle.plugin

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings

class GitDependencyPlugin : Plugin<Settings> {
    override fun apply(target: Settings) {
        try {
            Class
                .forName("site.addzero.gradle.plugin.Git_dependency_settings_gradle")
                .getDeclaredConstructor(Settings::class.java, Settings::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // 抛出脚本内部的原始异常
            throw e.targetException
        }
    }
}
