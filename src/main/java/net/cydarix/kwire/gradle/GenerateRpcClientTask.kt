/*
 * Gradle task that writes one client source file for each service in the metadata file. Each
 * service is looked up among the client anchors by its package-qualified interface name. The file
 * goes into the anchor's package when an anchor exists, and into the service's own package
 * otherwise.
 */
package net.cydarix.kwire.gradle

import net.cydarix.kwire.gradle.impl.ClientAnchorInfo
import net.cydarix.kwire.gradle.impl.ServiceClientGenerator

import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateRpcClientTask : GenerateRpcSourcesTask() {

    @TaskAction
    fun generateClients() {
        val anchors = anchors("RpcClientAnchor", ::ClientAnchorInfo)
        val generator = ServiceClientGenerator()
        writeSources("client", "ClientImpl") { service ->
            val anchor = anchors["${service.packageName}.${service.interfaceName}"]
            (anchor?.packageName ?: service.packageName) to generator.generate(service, anchor)
        }
    }
}
