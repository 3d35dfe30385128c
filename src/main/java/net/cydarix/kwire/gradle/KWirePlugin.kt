/*
 * Registers three tasks on a project: one that writes the metadata file, and a client generator
 * and a server generator that both read it. All three read sources from src/main/kotlin, and their
 * outputs go under build/kwire. Every value is set as a convention, so a build script can override
 * it.
 */
package net.cydarix.kwire.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin `net.cydarix.kwire`: registers the metadata, client and server generation tasks.
 */
class KWirePlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // The path is made absolute once, when the plugin is applied, and the tasks keep it as a
        // plain string.
        val sources = project.file("src/main/kotlin").absolutePath
        val metadata = project.tasks.register("generateRpcMetadata", GenerateRpcMetadataTask::class.java) {
            it.apiSourcePath.convention(sources)
            it.metadataOutputFile.convention(project.layout.buildDirectory.file("kwire/rpc-metadata.json"))
        }
        project.tasks.register("generateRpcClient", GenerateRpcClientTask::class.java) {
            // Mapping the metadata task's provider with flatMap carries that task with the value,
            // so Gradle runs generateRpcMetadata before a generator that reads its file.
            it.metadataFile.convention(metadata.flatMap { task -> task.metadataOutputFile })
            it.anchorSourcePath.convention(sources)
            it.outputDir.convention(project.layout.buildDirectory.dir("kwire/client"))
        }
        project.tasks.register("generateRpcServer", GenerateRpcServerTask::class.java) {
            it.metadataFile.convention(metadata.flatMap { task -> task.metadataOutputFile })
            it.anchorSourcePath.convention(sources)
            it.outputDir.convention(project.layout.buildDirectory.dir("kwire/server"))
        }
    }
}
