/*
 * Converts a list of ServiceInfo into versioned, pretty-printed JSON and back, with write and read
 * wrapping encode and decode around file I/O. Encoding nests services, then methods, then
 * parameters, in list order. Decoding accepts only schemaVersion 1, rebuilds the same nesting, and
 * throws as soon as a required field is missing. Round-tripping keeps the order of services,
 * methods, parameters and imports.
 */
package net.cydarix.kwire.gradle.impl

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * JSON codec for KWire RPC metadata.
 */
internal object ServiceMetadataCodec {
    /**
     * Encode writes this version and decode accepts no other, so raising it makes any file written
     * with the old value unreadable by decode.
     */
    private const val CURRENT_VERSION = 1

    private val json: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    fun write(services: List<ServiceInfo>, outputFile: File) {
        // Ensure parent directories exist before writing
        outputFile.parentFile?.mkdirs()
        // The whole document is built in memory and then written in one writeText call.
        val raw = encode(services)
        outputFile.writeText(raw)
    }

    fun encode(services: List<ServiceInfo>): String {
        val root = buildJsonObject {
            put("schemaVersion", CURRENT_VERSION)
            put("services", buildJsonArray {
                services.forEach { svc ->
                    add(buildJsonObject {
                        put("serviceName", svc.serviceName)
                        put("packageName", svc.packageName)
                        put("interfaceName", svc.interfaceName)
                        put("imports", buildJsonArray {
                            // Imports are written as plain strings in list order, and decode reads
                            // them back through stringArray.
                            svc.imports.forEach { add(JsonPrimitive(it)) }
                        })
                        put("methods", buildJsonArray {
                            svc.methods.forEach { m ->
                                add(buildJsonObject {
                                    put("rpcMethodId", m.rpcMethodId)
                                    put("methodName", m.methodName)
                                    put("returnType", m.returnType)
                                    put("isStreaming", m.isStreaming)
                                    put("parameters", buildJsonArray {
                                        m.parameters.forEach { p ->
                                            add(buildJsonObject {
                                                put("name", p.name)
                                                put("type", p.type)
                                            })
                                        }
                                    })
                                })
                            }
                        })
                    })
                }
            })
        }

        return json.encodeToString(JsonObject.serializer(), root)
    }

    fun read(file: File): List<ServiceInfo> {
        val raw = file.readText()
        return decode(raw)
    }

    fun decode(raw: String): List<ServiceInfo> {
        val root = json.parseToJsonElement(raw).jsonObject
        // The version is read from the primitive's text, so both 1 and "1" give 1. A missing or
        // non-numeric value gives null, and require then throws IllegalArgumentException.
        val version = root["schemaVersion"]?.jsonPrimitive?.content?.toIntOrNull()
        require(version == CURRENT_VERSION) {
            "Unsupported RPC metadata schemaVersion=$version (expected $CURRENT_VERSION)"
        }

        // A missing "services" key decodes to an empty list rather than an error. A value that is
        // present but is not an array throws from jsonArray.
        return root["services"]?.jsonArray?.map { svcEl ->
            val svc = svcEl.jsonObject
            val serviceName = svc.requiredString("serviceName")
            val packageName = svc.requiredString("packageName")
            val interfaceName = svc.requiredString("interfaceName")
            // Only "imports" is optional here: a missing key gives an empty list, while a missing
            // "methods" key throws.
            val imports = svc.stringArray("imports")
            val methods = svc.requiredArray("methods").map { mEl ->
                val m = mEl.jsonObject
                val rpcMethodId = m.requiredString("rpcMethodId")
                val methodName = m.requiredString("methodName")
                val returnType = m.requiredString("returnType")
                val isStreaming = m.requiredBoolean("isStreaming")
                // Parameters are mapped in array order, and that order becomes the positional
                // order in MethodInfo.
                val params = m.requiredArray("parameters").map { pEl ->
                    val p = pEl.jsonObject
                    ParamInfo(
                        name = p.requiredString("name"),
                        type = p.requiredString("type"),
                    )
                }
                MethodInfo(
                    rpcMethodId = rpcMethodId,
                    methodName = methodName,
                    parameters = params,
                    returnType = returnType,
                    isStreaming = isStreaming,
                )
            }
            ServiceInfo(
                serviceName = serviceName,
                packageName = packageName,
                interfaceName = interfaceName,
                methods = methods,
                imports = imports,
            )
        } ?: emptyList()
    }

    private fun JsonObject.requiredString(key: String): String {
        // Content returns the text of any primitive, so a number such as 5 is accepted as "5" and
        // a JSON null as "null". Only an absent key reaches error, which throws
        // IllegalStateException.
        return this[key]?.jsonPrimitive?.content
            ?: error("Missing required '$key' in RPC metadata JSON")
    }

    private fun JsonObject.requiredBoolean(key: String): Boolean {
        // Both an absent key and a value that is not a boolean reach error, so both give the same
        // IllegalStateException.
        return this[key]?.jsonPrimitive?.booleanOrNull
            ?: error("Missing/invalid required '$key' in RPC metadata JSON")
    }

    private fun JsonObject.requiredArray(key: String): JsonArray {
        return this[key]?.jsonArray ?: error("Missing required '$key' array in RPC metadata JSON")
    }

    private fun JsonObject.stringArray(key: String): List<String> {
        val arr = this[key]?.jsonArray
        // Each element must be a primitive; an object or array element makes jsonPrimitive throw.
        return arr?.map { it.jsonPrimitive.content } ?: emptyList()
    }
}
