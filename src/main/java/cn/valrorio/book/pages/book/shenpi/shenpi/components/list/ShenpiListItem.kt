/*
 * Describes one list row: several Long ids, a price, a sale flag and nested delete and item data.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemShenpiItemData
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ShenpiDeleteInfo

/**
 * Every field has a default, so ShenpiListItem() gives zero ids, a zero price and default nested
 * objects.
 */
internal data class ShenpiListItem(
    val id: Long = 0L,
    val itemId: Long = 0L,
    val itemItemId: Long = 0L,
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val price: Double = 0.0,
    val isSale: Boolean = false,
    val deleteInfo: ShenpiDeleteInfo = ShenpiDeleteInfo(),
    val item: ItemShenpiItemData = ItemShenpiItemData(),
)
