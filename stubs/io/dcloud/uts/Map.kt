// Stand-in for the uni-app UTS runtime's Map (a JS Map on the Kotlin side), built like
// `new Map([[key, value], ...])`: each entry is a two-element array of key and value.
package io.dcloud.uts

open class Map<K, V>(entries: List<List<Any?>>? = null) : LinkedHashMap<K, V>() {
    init {
        entries?.forEach { entry ->
            @Suppress("UNCHECKED_CAST")
            put(entry[0] as K, entry[1] as V)
        }
    }
}
