/*
 * Adapts a per-Bill key lambda into the index-based form lazy lists take.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.common.models.Bill

private class ItemKeyFunction(
    private val key: (Bill) -> Any,
    private val items: List<Bill>
) : (Int) -> Any {
    /**
     * Keys must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
