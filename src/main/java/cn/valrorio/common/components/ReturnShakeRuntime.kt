/*
 * Tracks which return shakes are running, so tryStart admits a key only once until finish removes
 * it; both methods hold this object's lock.
 */
package cn.valrorio.common.components

internal object ReturnShakeRuntime {
    private val runningKeys = mutableSetOf<String>()

    fun tryStart(dedupeKey: String, trigger: Long): Boolean {
        synchronized(this) {
            val key = runningKey(dedupeKey, trigger)
            if (key in runningKeys) return false
            runningKeys += key
            return true
        }
    }

    @Synchronized
    fun finish(dedupeKey: String, trigger: Long) {
        runningKeys.remove(runningKey(dedupeKey, trigger))
    }

    private fun runningKey(dedupeKey: String, trigger: Long): String {
        // A non-blank dedupeKey ignores trigger entirely; a blank one falls back to trigger, e.g.
        // ("", 5) gives "trigger:5".
        return if (dedupeKey.isBlank()) "trigger:$trigger" else "dedupe:$dedupeKey"
    }
}
