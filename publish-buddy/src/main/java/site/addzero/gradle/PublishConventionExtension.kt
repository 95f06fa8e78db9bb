/*
 * Holds lazy Gradle properties that configure publishing: descriptive metadata, author and
 * repository details, license fields, and one Boolean switch.
 */
package site.addzero.gradle

import org.gradle.api.provider.Property

interface PublishConventionExtension {
    val projectDescription: Property<String>
    val authorName: Property<String>
    val gitUrl: Property<String>
    val emailDomain: Property<String>
    val enableAggregatePublishTasksByParentDir: Property<Boolean>
    val licenseName: Property<String>
    val licenseUrl: Property<String>
    val licenseDistribution: Property<String>
}
