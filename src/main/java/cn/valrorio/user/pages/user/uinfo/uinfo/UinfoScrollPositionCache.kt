package cn.valrorio.user.pages.user.uinfo.uinfo

/**
 * Keeps list offsets per key in a small in-memory cache so a page can restore its previous
 * scroll position. Negative offsets are stored and read as 0.
 */
internal object UinfoScrollPositionCache {
    private val offsets = mutableMapOf<String, Int>()

    /**
     * Callers on different threads share one map, so reads and writes lock it; stored values are
     * already non-negative.
     */
    fun read(key: String): Int = synchronized(offsets) {
        offsets[key]?.coerceAtLeast(0) ?: 0
    }

    fun write(key: String, offset: Int) {
        synchronized(offsets) {
            offsets[key] = offset.coerceAtLeast(0)
        }
    }
}
