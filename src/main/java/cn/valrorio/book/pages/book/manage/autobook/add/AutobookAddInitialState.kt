/*
 * Starting values for the autobook add screen: a position, an add/edit flag, one cost and one sale
 * entry built by their factory functions, and lists of cost and sale records kept as loose
 * key-value maps.
 */
package cn.valrorio.book.pages.book.manage.autobook.add

import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostData
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.createDefaultAutobookCost
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleData
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.createDefaultAutobookSale

/**
 * Default expressions run on every construction, so each instance calls the create functions
 * again; costs and sales start empty.
 */
data class AutobookAddInitialState(
    val index: Int = 0,
    val isAdd: Boolean = true,
    val cost: AutobookCostData = createDefaultAutobookCost(),
    val sale: AutobookSaleData = createDefaultAutobookSale(),
    val costs: List<Map<String, Any?>> = emptyList(),
    val sales: List<Map<String, Any?>> = emptyList(),
)
