/*
 * Process-wide map of scroll offsets by key, shared by the collector and the disposer.
 */
package cn.valrorio.book.pages.book.manage.manage

/**
 * 按键记录记账本管理页的滚动位置，读取时无记录则为 0。
 */
internal object BookManageScrollCache {
  /**
   * Both read and update lock on this map, so calls from different threads never interleave.
   */
  private val positions: MutableMap<String, Int> = linkedMapOf()

  fun read(key: String): Int = synchronized(positions) { positions[key] ?: 0 }

  fun update(key: String, value: Int) {
    synchronized(positions) {
      // Negatives are stored as 0, e.g. update(k, -5) then read(k) gives 0.
      positions[key] = value.coerceAtLeast(0)
    }
  }
}
