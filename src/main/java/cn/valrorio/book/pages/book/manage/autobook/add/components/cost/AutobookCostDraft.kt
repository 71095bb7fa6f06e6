/*
 * Pairs a cost record with its key and optional callback keys.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

internal data class AutobookCostDraft(
    val key: String,
    val data: AutobookCostData,
    val callbackKeys: Set<String> = emptySet()
)
