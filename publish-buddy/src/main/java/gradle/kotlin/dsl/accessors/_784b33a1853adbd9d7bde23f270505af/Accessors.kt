@file:org.gradle.api.Generated

package gradle.kotlin.dsl.accessors._784b33a1853adbd9d7bde23f270505af

import com.vanniktech.maven.publish.MavenPublishBaseExtension
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Configures the `mavenPublishing` extension.
 */
internal fun Project.mavenPublishing(configure: Action<MavenPublishBaseExtension>): Unit =
    extensions.configure("mavenPublishing", configure)
