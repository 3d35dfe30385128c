package net.cydarix.kwire.gradle

import java.io.File

import net.cydarix.kwire.gradle.impl.AnnotationParser
import net.cydarix.kwire.gradle.impl.ServiceInfo
import net.cydarix.kwire.gradle.impl.ServiceMetadataCodec

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

/**
 * What the client and server generation tasks share: the metadata they read, the sources where
 * anchors are looked for, and the folder the generated files are written to.
 */
abstract class GenerateRpcSourcesTask : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val metadataFile: RegularFileProperty

    @get:Input
    abstract val anchorSourcePath: Property<String>

    /** The Kotlin sources under [anchorSourcePath], so that editing an anchor makes the task run again. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val anchorSourceFiles: FileCollection
        get() = collectSourceFiles(File(anchorSourcePath.get()))

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /** The anchors annotated with [annotation], keyed by the qualified name of their service interface. */
    internal fun <T> anchors(annotation: String, create: (String, String, Boolean) -> T): Map<String, T> =
        AnnotationParser().parseAnchors(anchorSourceFiles, annotation, create)

    /** Writes `<Iface><suffix>.kt` per service; [generate] gives the file's package and text. */
    internal fun writeSources(kind: String, suffix: String, generate: (ServiceInfo) -> Pair<String, String>) {
        val services = ServiceMetadataCodec.read(metadataFile.get().asFile)
        val outDir = outputDir.get().asFile
        services.forEach { service ->
            val (packageName, text) = generate(service)
            val packageDir = File(outDir, packageName.replace('.', '/'))
            packageDir.mkdirs()
            File(packageDir, "${service.interfaceName}$suffix.kt").writeText(text)
        }

        logger.lifecycle("Generated ${services.size} RPC $kind files in ${outDir.absolutePath}")
    }
}
