package net.cydarix.kwire.gradle

import java.io.File

import net.cydarix.kwire.gradle.impl.AnnotationParser
import net.cydarix.kwire.gradle.impl.ClientAnchorInfo
import net.cydarix.kwire.gradle.impl.ServiceClientGenerator
import net.cydarix.kwire.gradle.impl.ServiceMetadataCodec

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateRpcClientTask : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val metadataFile: RegularFileProperty

    @get:Input
    abstract val anchorSourcePath: Property<String>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generateClients() {
        val services = ServiceMetadataCodec.read(metadataFile.get().asFile)
        val anchorFiles = collectSourceFiles(File(anchorSourcePath.get()))
        val anchors = AnnotationParser().parseAnchors(anchorFiles, "RpcClientAnchor", ::ClientAnchorInfo)

        val generator = ServiceClientGenerator()
        val outDir = outputDir.get().asFile
        services.forEach { service ->
            val anchor = anchors["${service.packageName}.${service.interfaceName}"]
            val packageDir = File(outDir, (anchor?.packageName ?: service.packageName).replace('.', '/'))
            packageDir.mkdirs()
            File(packageDir, "${service.interfaceName}ClientImpl.kt").writeText(generator.generate(service, anchor))
        }

        logger.lifecycle("Generated ${services.size} RPC client files in ${outDir.absolutePath}")
    }
}
