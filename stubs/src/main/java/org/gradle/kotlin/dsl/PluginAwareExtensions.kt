// Stand-in for Gradle's Kotlin DSL jar, which no registry serves: `apply(plugin = "id")`.
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.PluginAware

/**
 * Unlike the Kotlin DSL's apply, takes no from or to.
 */
fun PluginAware.apply(plugin: String) = pluginManager.apply(plugin)
