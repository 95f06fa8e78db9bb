/*
 * Applies the com.vanniktech.maven.publish plugin, creates a convention extension seeded with
 * defaults, and fills the Maven Central publication from it once the project is evaluated. Each
 * publishToMavenCentral task is made to depend lazily on the same-named task in every project
 * reachable through project dependencies. Those dependencies are found by walking configurations
 * breadth-first and are memoised in two maps keyed by root directory and project path. The plugin
 * id site.addzero.gradle.plugin.publish-buddy is applied to every subproject whose path starts
 * with ":lib". On the root project, optional aggregate publish tasks per parent path are
 * registered after all projects are evaluated.
 */
package site.addzero.gradle.plugin

import gradle.kotlin.dsl.accessors._784b33a1853adbd9d7bde23f270505af.mavenPublishing
import java.time.LocalDate
import java.util.ArrayDeque
import kotlin.script.experimental.jvm.runCompiledScript
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.provider.Provider
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript
import site.addzero.gradle.PublishConventionExtension

/**
 * scriptReceiver is the project that every member below reads and configures; target is only
 * passed on to the base class.
 */
class Publish_buddy_gradle(
    target: Project,
    private val scriptReceiver: Project,
) : PrecompiledProjectScript(target) {
    internal val target: Project = target

    /**
     * Initial values written into the extension before the build script runs; any of them can be
     * overridden there because the afterEvaluate block reads them only later.
     */
    object Defaults {
        const val AUTHOR_NAME = "sample-author"
        const val GIT_URL = "https://git.example/sample-author/sample-lib.git"
        const val EMAIL_DOMAIN = "outlook.com"
        const val LICENSE_NAME = "The Apache License, Version 2.0"
        const val LICENSE_URL = "http://www.apache.org/licenses/LICENSE-2.0.txt"
    }

    // 提供默认的描述：README 摘要、项目描述或固定文案
    private val defaultDescription =
        scriptReceiver.readmeSummaryOrNull()
            ?: scriptReceiver.description?.takeIf { it.isNotBlank() }
            ?: "Say goodbye to template code and embrace simplicity and elegance"

    /**
     * The publish plugin is applied first so that mavenPublishing is available, then the extension
     * is created under the lowercased simple class name and every property is seeded.
     */
    val publishExtension =
        run {
            plugins {
                id("com.vanniktech.maven.publish")
            }
            // 扩展名取类名的小写形式
            val extensionName = PublishConventionExtension::class.simpleName?.lowercase().orEmpty()
            // 创建簿记对象
            val extension = scriptReceiver.extensions.create(extensionName, PublishConventionExtension::class.java)
            // Uses defaultDescription, which is resolved at construction: the README summary, else
            // a non-blank project description, else the fixed sentence.
            extension.projectDescription.set(defaultDescription)
            // 提供默认的作者信息
            extension.authorName.set(Defaults.AUTHOR_NAME)
            extension.gitUrl.set(Defaults.GIT_URL)
            extension.emailDomain.set(Defaults.EMAIL_DOMAIN)
            // Aggregate tasks stay off unless the build sets this to true.
            extension.enableAggregatePublishTasksByParentDir.set(false)
            extension.licenseName.set(Defaults.LICENSE_NAME)
            extension.licenseUrl.set(Defaults.LICENSE_URL)
            extension.licenseDistribution.set(Defaults.LICENSE_URL)
            extension
        }

    /**
     * Both caches are keyed by publishBuddyCacheKey, so equal project paths under different root
     * directories get separate entries; the recursive cache stores a Lazy that is computed on
     * first access and then reused.
     */
    private val directProjectDepsCache = mutableMapOf<String, Set<Project>>()
    private val recursiveProjectDepsCache = mutableMapOf<String, Lazy<Set<Project>>>()

    init {

        // 给每一个项目加发布任务的前置依赖
        // 如果项目依赖了其它项目，我们需要把整条依赖链上的项目的发布任务都依赖上
        scriptReceiver.tasks
            .matching { it.name == "publishToMavenCentral" }
            .configureEach {
                // A provider is resolved only when the task graph is built, so project
                // dependencies declared after this plugin is applied are still seen.
                dependsOn(
                    // 这里写运行时逻辑，所以用provider进行懒加载，而不是直接dependsOn
                    scriptReceiver.provider {
                        // Here project is the task's owning project, which is scriptReceiver.
                        project.publishTaskDependenciesForProjectDependencies()
                    },
                )
            }

        // Optional aggregation tasks by parent directory:
        // publish<ParentPathInPascalCase>ToMavenCentral -> depends on all direct child lib modules under that parent dir.
        // Example: :lib1:http is published by publishLib1ToMavenCentral
        if (scriptReceiver == scriptReceiver.rootProject) {
            // The provider is passed unresolved; the flag is read only inside projectsEvaluated,
            // so a value set in the build script takes effect.
            scriptReceiver.configureAggregatePublishTasksByParentDir(
                publishExtension.enableAggregatePublishTasksByParentDir,
            )
        }

        // Deferred to afterEvaluate so the extension values, group and version set in the build
        // script are the ones read.
        scriptReceiver.afterEvaluate {
            val gitUrlValue = publishExtension.gitUrl.get()
            val gitHost = gitUrlValue.toGitHost()
            val gitRepoName = gitUrlValue.toGitRepoName()
            val gitBaseUrl = gitUrlValue.toGitBaseUrl()
            val authorName = publishExtension.authorName.get()
            // The email is built as authorName@emailDomain, for example sample-author@ followed by
            // the configured domain.
            val authorEmail = "$authorName@${publishExtension.emailDomain.get()}"

            mavenPublishing {
                // 发布到中央仓库并自动发布
                publishToMavenCentral(true)

                // Only sign if signing properties are configured
                if (project.hasProperty("signing.keyId") || project.hasProperty("signing.password") || project.hasProperty("signing.secretKeyRingFile")) {
                    signAllPublications()
                }

                // Group and version are turned into strings as they stand at evaluation time.
                coordinates(project.group.toString(), project.name, project.version.toString())

                pom {
                    name.set(project.name)
                    description.set(publishExtension.projectDescription.get())
                    // Uses the current year at build time, so the value changes from one year to
                    // the next.
                    inceptionYear.set("${LocalDate.now().year}")
                    url.set(gitBaseUrl)

                    licenses {
                        license {
                            name.set(publishExtension.licenseName.get())
                            url.set(publishExtension.licenseUrl.get())
                            distribution.set(publishExtension.licenseDistribution.get())
                        }
                    }

                    developers {
                        developer {
                            id.set(authorName)
                            name.set(authorName)
                            email.set(authorEmail)
                        }
                    }

                    scm {
                        // scm就是版本控制信息
                        connection.set("scm:git:git://$gitHost/$gitRepoName.git")
                        developerConnection.set("scm:git:ssh://$gitHost/$gitRepoName.git")
                        url.set(gitBaseUrl)
                    }
                }
            }
        }

        // Runs for each subproject of scriptReceiver, whether or not it is the root.
        scriptReceiver.subprojects {
            // This is a plain prefix test, so ":lib1" and ":library" both match.
            if (!path.startsWith(":lib")) {
                return@subprojects
            }
            apply(plugin = "site.addzero.gradle.plugin.publish-buddy")
        }
    }

    /**
     * Picks the first existing file among the candidate names in the project directory. It returns
     * the first trimmed line that is not blank and not a heading, image, badge, code fence, HTML,
     * table or rule line, cut to 240 characters. The result is null when there is no such file or
     * line, and on any read error, which is only logged at debug level.
     */
    fun Project.readmeSummaryOrNull(): String? {
        val readmeCandidates = listOf("README.md", "README.MD", "readme.md", "README")
        val readmeFile = readmeCandidates
            .map { file(it) }
            .firstOrNull { it.exists() && it.isFile }
            ?: return null

        return try {
            readmeFile.useLines { lines ->
                lines
                    .map { it.trim() }
                    .firstOrNull { line ->
                        line.isNotBlank() &&
                            !line.startsWith("#") &&
                            !line.startsWith("![") &&
                            !line.startsWith("[!") &&
                            !line.startsWith("```") &&
                            !line.startsWith("<") &&
                            !line.startsWith("|") &&
                            !line.startsWith("---")
                    }
                    ?.take(240)
            }
        } catch (e: Exception) {
            logger.debug("[publish-buddy] failed to read README for ${path}: ${e.message}")
            null
        }
    }

    fun String.toGitHost(): String = substringAfter("://").substringBefore("/")

    fun String.toGitRepoName(): String = substringAfter("://").substringAfter("/").removeSuffix(".git")

    fun String.toGitBaseUrl(): String = removeSuffix(".git")

    /**
     * ":lib1:http" becomes "Lib1Http"; the blank segment before the leading colon is dropped.
     */
    fun String.toPascalFromPath(): String =
        split(":")
            .filter { it.isNotBlank() }
            .joinToString(separator = "") { segment ->
                segment.replaceFirstChar { ch -> ch.uppercase() }
            }

    private fun Project.publishBuddyCacheKey(): String = "${rootProject.projectDir.absolutePath}|$path"

    /**
     * Reads through the direct-dependency cache, so repeated checks do not rescan configurations.
     */
    fun Project.hasProjectDependencies(): Boolean = directProjectDependencies().isNotEmpty()

    /**
     * Breadth-first walk over extendsFrom that starts with this configuration; the result set
     * stops revisits, so diamonds and cycles terminate and each configuration appears once.
     */
    fun Configuration.selfAndParents(): Set<Configuration> {
        val result = linkedSetOf<Configuration>()
        val queue = ArrayDeque<Configuration>()
        queue.addLast(this)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (result.add(current)) {
                current.extendsFrom.forEach(queue::addLast)
            }
        }
        return result
    }

    /**
     * Looks only at consumable configurations and everything they extend. Each ProjectDependency
     * path is resolved through rootProject.findProject, and paths that find no project are
     * dropped. The project itself is excluded, and the linked set removes duplicates while keeping
     * discovery order.
     */
    fun Project.directProjectDependencies(): Set<Project> =
        directProjectDepsCache.getOrPut(publishBuddyCacheKey()) {
            configurations
                .asSequence()
                .filter { it.isCanBeConsumed }
                .flatMap { it.selfAndParents().asSequence() }
                .filter { it.dependencies.isNotEmpty() }
                .flatMap { it.dependencies.withType(ProjectDependency::class.java).asSequence() }
                .mapNotNull { dep ->
                    rootProject.findProject(dep.path)
                }
                .filterNot { it == this }
                .toCollection(linkedSetOf())
        }

    /**
     * Breadth-first walk starting from the direct dependencies. The visited set ends cycles, and
     * this project is never queued, so it never appears in the result. For example, with A→B, B→C
     * and C→A, A gets {B, C}.
     */
    fun Project.recursiveProjectDependencies(): Set<Project> =
        recursiveProjectDepsCache.getOrPut(publishBuddyCacheKey()) {
            lazy(LazyThreadSafetyMode.NONE) {
                val visited = linkedSetOf<Project>()
                val queue = ArrayDeque<Project>()

                directProjectDependencies().forEach(queue::addLast)

                while (queue.isNotEmpty()) {
                    val current = queue.removeFirst()
                    if (!visited.add(current)) continue
                    if (!current.hasProjectDependencies()) continue
                    current.directProjectDependencies().forEach {
                        if (it != this && !visited.contains(it)) {
                            queue.addLast(it)
                        }
                    }
                }

                visited
            }
        }.value

    /**
     * Returns one live task collection per dependency; a collection is empty when that project has
     * no publishToMavenCentral task, which Gradle treats as no dependency.
     */
    fun Project.publishTaskDependenciesForProjectDependencies(): List<Any> =
        if (!hasProjectDependencies()) {
            emptyList()
        } else {
            recursiveProjectDependencies().map { dep ->
                dep.tasks.matching { it.name == "publishToMavenCentral" }
            }
        }

    /**
     * Only the root registers aggregate tasks, and it waits until every project is evaluated so
     * that each subproject's publish task exists.
     */
    fun Project.configureAggregatePublishTasksByParentDir(enabledProvider: Provider<Boolean>) {
        if (this != rootProject) return

        gradle.projectsEvaluated {
            if (!enabledProvider.getOrElse(false)) {
                logger.debug("[publish-buddy] aggregate publish tasks disabled (enableAggregatePublishTasksByParentDir=false)")
                return@projectsEvaluated
            }

            val depsByParent =
                subprojects
                    .asSequence()
                    .filter { it.path.startsWith(":lib") }
                    .mapNotNull { sub ->
                        val publishTask = sub.tasks.findByName("publishToMavenCentral") ?: return@mapNotNull null
                        // ":lib1:http" gives parent ":lib1"; a top-level ":lib1" gives "" and is
                        // skipped below.
                        val parentPath = sub.path.substringBeforeLast(":", missingDelimiterValue = "")
                        if (parentPath.isBlank()) return@mapNotNull null
                        parentPath to publishTask.path
                    }.groupBy({ it.first }, { it.second })
                    .mapValues { (_, paths) -> paths.distinct() }
                    .filterValues { it.isNotEmpty() }

            // Counts last path segments so that a short alias is made only when its name is
            // unique; ":lib1:net" and ":lib2:net" both give "net", which has a count of 2, so
            // neither gets an alias.
            val parentShortNameCount =
                depsByParent.keys
                    .map { it.substringAfterLast(":") }
                    .groupingBy { it }
                    .eachCount()

            depsByParent.forEach { (parentPath, publishTaskPaths) ->
                val aggregateTaskName = "publish${parentPath.toPascalFromPath()}ToMavenCentral"
                // A task that already exists is reconfigured instead of registered again, since
                // registering a taken name fails in Gradle.
                val existing = tasks.findByName(aggregateTaskName)
                if (existing == null) {
                    tasks.register(aggregateTaskName) {
                        group = "publishing"
                        description = "Publish all modules directly under $parentPath"
                        dependsOn(publishTaskPaths)
                    }
                } else {
                    tasks.named(aggregateTaskName) {
                        group = "publishing"
                        description = "Publish all modules directly under $parentPath"
                        dependsOn(publishTaskPaths)
                    }
                }

                val shortName = parentPath.substringAfterLast(":")
                if (shortName.isNotBlank() && parentShortNameCount[shortName] == 1) {
                    val shortAliasTaskName = "publish${shortName.replaceFirstChar { ch -> ch.uppercase() }}ToMavenCentral"
                    // A single-segment parent such as ":lib1" yields the same name for the alias
                    // and the aggregate task, so no alias is made; an existing task with the alias
                    // name is also left untouched.
                    if (shortAliasTaskName != aggregateTaskName && tasks.findByName(shortAliasTaskName) == null) {
                        tasks.register(shortAliasTaskName) {
                            group = "publishing"
                            description = "Alias of $aggregateTaskName"
                            dependsOn(aggregateTaskName)
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Publish_buddy_gradle::class.java, *args)
        }
    }
}
