package gradle.kotlin.dsl.plugins._7744d498ef17a3d06ccc52ba6dcb8221

import org.gradle.api.Generated
import org.gradle.plugin.use.PluginDependenciesSpec

/**
 * The `org` plugin group.
 */
@Generated
class OrgPluginGroup(internal val plugins: PluginDependenciesSpec)
