/*
 * Keeps the last scroll position for each list key for the life of the process, with every access
 * locked on the map.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

/** 按键缓存发票列表的滚动位置。 */
object FapiaoListScrollCache {
    private val positions = linkedMapOf<String, FapiaoListScrollPosition>()

    fun read(key: String): FapiaoListScrollPosition =
        synchronized(positions) { positions[key] ?: FapiaoListScrollPosition() }

    /**
     * A negative index or offset is stored as 0.
     */
    fun update(key: String, index: Int, offset: Int) = synchronized(positions) {
        positions[key] = FapiaoListScrollPosition(
            index = index.coerceAtLeast(0),
            offset = offset.coerceAtLeast(0),
        )
    }
}
