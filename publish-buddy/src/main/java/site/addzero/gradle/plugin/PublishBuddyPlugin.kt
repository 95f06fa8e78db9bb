/*
 * Applies the plugin by reflectively constructing a class found by name, passing the project
 * twice.
 */
package site.addzero.gradle.plugin

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class PublishBuddyPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            Class
                .forName("site.addzero.gradle.plugin.Publish_buddy_gradle")
                .getDeclaredConstructor(Project::class.java, Project::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Unwraps reflection's wrapper so the constructor's own exception reaches the build.
            throw e.targetException
        }
    }
}
