// Stand-in for Gradle as a program (its launcher), which is the host of these plugins and is not
// rebuilt here. On the real gradle-api it loads a build directory as Gradle would: settings.gradle
// on a real Settings, the projects that it includes, each project's build.gradle (Groovy DSL),
// evaluation and the settings-evaluated and projects-evaluated hooks; then it shows what a user
// asks Gradle for.
package standin.gradle

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.catalog.DefaultVersionCatalogBuilder
import org.gradle.api.internal.classpath.DefaultModuleRegistry
import org.gradle.api.internal.classpath.Module
import org.gradle.api.internal.classpath.ModuleRegistry
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.api.publish.maven.tasks.GenerateMavenPom
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.classpath.ClassPath
import org.gradle.internal.classpath.DefaultClassPath
import org.gradle.internal.management.VersionCatalogBuilderInternal
import org.gradle.internal.reflect.Instantiator
import org.gradle.internal.resource.TextFileResourceLoader
import org.gradle.testfixtures.ProjectBuilder

class Build(val settings: SettingsInternal, val projects: List<Project>) {
    /** Gradle includes a build once, however often its directory is named. */
    val includedBuilds get() = settings.includedBuilds.map { it.rootDir }.distinct()
}

object GradleHost {
    /** Gradle's distribution is not here: every module that Gradle looks up is the gradle-api jar. */
    private val gradleApi = object : Module {
        val jar: ClassPath = DefaultClassPath.of(File(Project::class.java.protectionDomain.codeSource.location.toURI()))
        override fun getImplementationClasspath() = jar
        override fun getRuntimeClasspath() = ClassPath.EMPTY
        override fun getClasspath() = jar
        override fun getRequiredModules() = emptySet<Module>()
        override fun getAllRequiredModules() = setOf<Module>(this)
        override fun getAllRequiredModulesClasspath() = jar
    }

    private fun Any.field(name: String, owner: Class<*> = javaClass) =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun answerModulesFromGradleApi(registry: ModuleRegistry) = listOf("modules", "externalModules").forEach {
        val field = DefaultModuleRegistry::class.java.getDeclaredField(it).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        field.set(registry, object : HashMap<String, Module>(field.get(registry) as Map<String, Module>) {
            override fun get(key: String) = super.get(key) ?: gradleApi
        })
    }

    fun load(dir: File): Build {
        val root = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle")).build() as ProjectInternal
        val gradle = root.gradle as GradleInternal
        val services = gradle.services
        answerModulesFromGradleApi(services.get(ModuleRegistry::class.java))
        val settingsFile = File(dir, "settings.gradle")
        val script = TextResourceScriptSource(services.get(TextFileResourceLoader::class.java).loadFile("settings file", settingsFile))
        val settings = SettingsFactory(services.get(Instantiator::class.java), services, services.get(ScriptHandlerFactory::class.java))
            .createSettings(gradle, dir, script, services.get(GradleProperties::class.java), gradle.startParameter, gradle.classLoaderScope)
            .settings
        // Only a Groovy settings.gradle is read; Gradle would also read settings.gradle.kts.
        settingsFile.takeIf { it.isFile }?.let { settings.apply(mapOf("from" to it)) }
        gradle.buildListenerBroadcaster.settingsEvaluated(settings)
        val projects = mutableListOf<Project>(root)
        fun create(descriptor: ProjectDescriptor, parent: Project): Unit = descriptor.children.sortedBy { it.name }.forEach {
            projects += ProjectBuilder.builder().withParent(parent).withName(it.name).withProjectDir(it.projectDir).build()
            create(it, projects.last())
        }
        create(settings.rootProject, root)
        for (project in projects) {
            // Only Groovy build.gradle files are applied; Gradle would also read build.gradle.kts.
            File(project.projectDir, "build.gradle").takeIf { it.isFile }?.let { project.apply(mapOf("from" to it)) }
            (project as ProjectInternal).evaluate()
        }
        gradle.buildListenerBroadcaster.projectsEvaluated(gradle)
        return Build(settings, projects)
    }

    /** What `gradle -m` lists for these task names: every task that they need, dependencies first. */
    fun taskOrder(build: Build, vararg names: String): List<Task> {
        val order = linkedSetOf<Task>()
        fun visit(task: Task) {
            if (task in order) return
            // Only task dependencies are followed. Unlike gradle -m, mustRunAfter and
            // shouldRunAfter do not affect the order, and finalizedBy tasks are not added.
            task.taskDependencies.getDependencies(task).sortedBy { it.path }.forEach(::visit)
            order += task
        }
        names.forEach { name -> build.projects.mapNotNull { it.tasks.findByName(name) }.forEach(::visit) }
        return order.toList()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Gradle's own worker threads would keep the JVM alive after the build.
        exitProcess(if (runCatching { run(args) }.onFailure { it.printStackTrace() }.isSuccess) 0 else 1)
    }

    private fun run(args: Array<String>) {
        val build = load(File(args[0]).absoluteFile)
        build.includedBuilds.forEach { println("included build $it") }
        build.settings.dependencyResolutionManagement.versionCatalogs.forEach {
            val catalog = (it as VersionCatalogBuilderInternal).build()
            val source = it.field("importedCatalog", DefaultVersionCatalogBuilder::class.java)?.field("notation")
            println("version catalog ${catalog.name} from ${(source as FileCollection).singleFile}: ${catalog.libraryAliases}")
        }
        for (task in taskOrder(build, *args.drop(1).toTypedArray())) {
            // Unlike gradle -m, the POM tasks are actually generated and their output path is
            // printed.
            println("${task.path} SKIPPED")
            if (task is GenerateMavenPom) {
                task.doGenerate()
                println("  wrote ${task.destination}")
            }
        }
    }
}
