/*
 * Bundles four Long ids, a price, delete details and a ChuruItemData into one immutable record;
 * every parameter has a default, so ChuruListItem() is valid.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item.ChuruItemData

internal data class ChuruListItem(
    val id: Long = 0L,
    val itemId: Long = 0L,
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val price: Double = 0.0,
    val deleteInfo: ChuruDeleteInfo = ChuruDeleteInfo(),
    val item: ChuruItemData = ChuruItemData(),
)
