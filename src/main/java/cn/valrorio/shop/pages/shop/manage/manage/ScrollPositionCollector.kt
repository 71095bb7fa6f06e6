/*
 * Writes each emitted scroll position into ShopManageScrollCache under the key fixed at
 * construction.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
  private val scrollPositionKey: String,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    ShopManageScrollCache.update(scrollPositionKey, value)
  }
}
