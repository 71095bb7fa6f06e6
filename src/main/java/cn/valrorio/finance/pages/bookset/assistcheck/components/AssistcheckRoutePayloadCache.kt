/*
 * In-memory, process-wide cache for passing map payloads between routes, either by a generated key
 * or as the latest payload per route.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components

/**
 * Holds route payloads under generated keys and remembers the latest payload per route.
 */
object AssistcheckRoutePayloadCache {
    private val payloads = mutableMapOf<String, Map<String, Any?>>()
    private val latestPayloads = mutableMapOf<String, Map<String, Any?>>()

    fun save(routeName: String, payload: Map<String, Any?>): String {
        val key = "$routeName-${System.nanoTime()}"
        // Stores a copy, so later changes to a caller's mutable map do not alter cached entries;
        // both maps share this copy.
        val payloadCopy = payload.toMap()
        payloads[key] = payloadCopy
        latestPayloads[routeName] = payloadCopy
        return key
    }

    fun get(key: String): Map<String, Any?>? = payloads[key]

    fun latest(routeName: String): Map<String, Any?>? = latestPayloads[routeName]
}
