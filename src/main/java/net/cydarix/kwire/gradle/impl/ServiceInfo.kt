package net.cydarix.kwire.gradle.impl

/**
 * Describes one service interface; imports default to an empty list.
 */
internal data class ServiceInfo(
    val serviceName: String,
    val packageName: String,
    val interfaceName: String,
    val methods: List<MethodInfo>,
    val imports: List<String> = emptyList()
)
