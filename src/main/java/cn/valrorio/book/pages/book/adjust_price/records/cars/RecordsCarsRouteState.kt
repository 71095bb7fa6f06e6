/*
 * Private data class bundling five values with defaults, for example an empty id list and store id
 * 0.
 */
package cn.valrorio.book.pages.book.adjust_price.records.cars

private data class RecordsCarsRouteState(
    val isBook: Boolean = true,
    val ids: List<Long> = emptyList(),
    val initialStatus: String = "库存",
    val storeId: Long = 0,
    val valid: Boolean = true,
)
