/*
 * Keeps state objects by string key in an access-ordered map capped at 128 entries, with every
 * method synchronized on the object.
 */
package cn.valrorio.common.utils

object PageReturnStateStore {
    private const val MAX_STATE_COUNT = 128
    private val states = LinkedHashMap<String, Any>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun put(key: String, state: Any) {
        if (key.isBlank()) return
        states[key] = state
        while (states.size > MAX_STATE_COUNT) {
            // Access order puts the least recently used key first, so that key is evicted.
            val oldestKey = states.entries.firstOrNull()?.key ?: break
            states.remove(oldestKey)
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> take(key: String): T? {
        if (key.isBlank()) return null
        // Taking removes the entry, so each stored state is returned at most once.
        return states.remove(key) as T?
    }

    @Synchronized
    fun remove(key: String) {
        states.remove(key)
    }

    @Synchronized
    fun removeByPrefix(prefix: String) {
        if (prefix.isBlank()) return
        states.keys.filter { it.startsWith(prefix) }.forEach(states::remove)
    }
}
