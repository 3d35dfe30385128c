/*
 * Gradle task that writes one server source file for each service in the metadata file. Each
 * service is looked up among the server anchors by its package-qualified interface name. The file
 * goes into the anchor's package when an anchor exists, and into the service's own package
 * otherwise.
 */
package net.cydarix.kwire.gradle

import net.cydarix.kwire.gradle.impl.ServerAnchorInfo
import net.cydarix.kwire.gradle.impl.ServiceServerGenerator

import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateRpcServerTask : GenerateRpcSourcesTask() {

    @TaskAction
    fun generateServers() {
        val anchors = anchors("RpcServerAnchor", ::ServerAnchorInfo)
        val generator = ServiceServerGenerator()
        writeSources("server", "ServerImpl") { service ->
            val anchor = anchors["${service.packageName}.${service.interfaceName}"]
            (anchor?.packageName ?: service.packageName) to generator.generate(service, anchor)
        }
    }
}
