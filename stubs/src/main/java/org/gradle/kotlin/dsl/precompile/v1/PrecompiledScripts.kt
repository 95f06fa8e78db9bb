// Stand-in for Gradle's Kotlin DSL jar, which no registry serves: the base classes of precompiled
// script plugins, with only the members that this project's scripts call.
package org.gradle.kotlin.dsl.precompile.v1

import org.gradle.api.file.FileCollection
import org.gradle.api.initialization.Settings
import org.gradle.api.plugins.PluginManager
import org.gradle.api.plugins.PluginAware

/** The receiver of `plugins { }`: each `id(...)` applies that plugin to the script's target. */
class PluginsScope(private val pluginManager: PluginManager) {
    /**
     * Applies at once and returns nothing, unlike Gradle's id, whose result takes version and
     * apply.
     */
    fun id(id: String) = pluginManager.apply(id)
}

open class PrecompiledProjectScript(private val target: PluginAware) {
    fun plugins(block: PluginsScope.() -> Unit) = PluginsScope(target.pluginManager).block()
}

open class PrecompiledSettingsScript(private val target: Settings) {
    fun plugins(block: PluginsScope.() -> Unit) = PluginsScope(target.pluginManager).block()

    /** Paths are resolved against the settings directory. */
    fun files(vararg paths: Any): FileCollection = target.layout.settingsDirectory.files(*paths)
}
