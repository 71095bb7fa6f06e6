/*
 * Looks up a content type by index for a lazy list.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

class SubledgerListContentType(
    private val items: List<SubledgerItemData>
) : (Int) -> Any? {
    // 所有条目都使用默认的内容类型 null
    override fun invoke(index: Int): Any? {
        // The item read here is discarded, but an index outside items still throws.
        items[index]
        return null
    }
}
