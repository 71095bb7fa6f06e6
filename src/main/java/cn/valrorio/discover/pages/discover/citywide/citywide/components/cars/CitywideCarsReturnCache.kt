/*
 * Keeps one cached car-list state plus a scroll index and offset for the whole process. save
 * overwrites the slot and restore reads it without clearing it. clearOnPageExit empties the slot
 * and sets discardNextSave, so the next save is dropped and resets everything instead.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

internal object CitywideCarsReturnCache {
  private var cachedState: CitywideCarsCachedState? = null
  private var scrollIndex: Int = 0
  private var scrollOffset: Int = 0
  private var discardNextSave: Boolean = false

  fun save(state: CitywideCarsCachedState, index: Int, offset: Int) {
    // 页面已销毁（clearOnPageExit）后的这一次保存直接丢弃，不再恢复。
    if (discardNextSave) {
      discardNextSave = false
      cachedState = null
      scrollIndex = 0
      scrollOffset = 0
      return
    }
    cachedState = state
    // Negative values clamp to zero, so save(s, -3, 40) stores index 0 and offset 40.
    scrollIndex = index.coerceAtLeast(0)
    scrollOffset = offset.coerceAtLeast(0)
  }

  fun restore(): Pair<CitywideCarsCachedState?, Pair<Int, Int>> {
    // 恢复后，下一次保存照常保留状态。
    discardNextSave = false
    return cachedState to (scrollIndex to scrollOffset)
  }

  // 缓存的 pendingShakeKey 非空时表示有待处理的晃动
  fun hasPendingShake(): Boolean = !cachedState?.pendingShakeKey.isNullOrBlank()

  // 页面销毁时调用：丢弃当前状态，并让下一次保存也被丢弃。
  fun clearOnPageExit() {
    cachedState = null
    scrollIndex = 0
    scrollOffset = 0
    discardNextSave = true
  }
}
