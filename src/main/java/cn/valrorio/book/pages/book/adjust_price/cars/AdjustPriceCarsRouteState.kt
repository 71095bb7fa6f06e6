/*
 * Immutable bundle of two flags, a list of Long ids, a store id and two string keys.
 */
package cn.valrorio.book.pages.book.adjust_price.cars

internal data class AdjustPriceCarsRouteState(
    val isBook: Boolean,
    val isStock: Boolean,
    val ids: List<Long>,
    val eventKey: String,
    val storeId: Long,
    val cacheKey: String,
)
