/*
 * Process-wide set of keys that each wait for one shake: markPending adds a key, and consume
 * removes it, returning true once per mark. Blank keys are ignored.
 */
package cn.valrorio.book.pages.book.car.create.components

internal object PageCostsShakeRegistry {
    private val pendingKeys = mutableSetOf<String>()

    fun markPending(key: String) {
        if (key.isNotBlank()) {
            pendingKeys.add(key)
        }
    }

    fun consume(key: String): Boolean {
        if (key.isBlank()) return false
        return pendingKeys.remove(key)
    }
}
