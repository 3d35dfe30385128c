/*
 * Scans the Kotlin sources under a configured directory for service annotations and writes the
 * parsed services to one metadata file. The source list is rebuilt from apiSourcePath on every
 * read, so Gradle tracks each .kt file as an input. The action parses these files with
 * AnnotationParser and passes the result to ServiceMetadataCodec, which writes it out. A blank or
 * missing directory yields an empty file collection, so the action still runs.
 */
package net.cydarix.kwire.gradle

import java.io.File

import net.cydarix.kwire.gradle.impl.AnnotationParser
import net.cydarix.kwire.gradle.impl.ServiceMetadataCodec

import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateRpcMetadataTask : DefaultTask() {

    /**
     * Tracked as text, so changing only the path reruns the task, while file contents are tracked
     * through apiSourceFiles.
     */
    @get:Input
    abstract val apiSourcePath: Property<String>

    /** The Kotlin sources under [apiSourcePath], so that editing one makes the task run again. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val apiSourceFiles: FileCollection
        get() = collectSourceFiles(File(apiSourcePath.get()))

    @get:OutputFile
    abstract val metadataOutputFile: RegularFileProperty

    @TaskAction
    fun generateMetadata() {
        val parser = AnnotationParser()
        val services = parser.parseServices(apiSourceFiles)

        val outFile = metadataOutputFile.get().asFile
        ServiceMetadataCodec.write(services, outFile)

        logger.lifecycle("Generated RPC metadata: ${outFile.absolutePath}")
        logger.lifecycle("Metadata contains ${services.size} services")
    }
}

/**
 * A blank or missing directory returns an empty collection with a warning instead of failing the
 * build.
 */
internal fun DefaultTask.collectSourceFiles(dir: File): FileCollection {
    val path = dir.path
    if (path.isBlank()) {
        logger.warn("Source path is blank; skipping metadata generation")
        return project.files()
    }
    if (!dir.exists()) {
        logger.warn("Source path does not exist: ${dir.absolutePath}")
        return project.files()
    }
    // Only Kotlin sources are scanned for service annotations
    return project.fileTree(dir) {
        it.include("**/*.kt")
    }
}
