/*
 * Flow collector that writes each emitted scroll offset into BookManageScrollCache under its fixed
 * key, where negatives become 0.
 */
package cn.valrorio.book.pages.book.manage.manage

import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionCollector(
  private val scrollPositionKey: String
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    BookManageScrollCache.update(scrollPositionKey, value)
  }
}
