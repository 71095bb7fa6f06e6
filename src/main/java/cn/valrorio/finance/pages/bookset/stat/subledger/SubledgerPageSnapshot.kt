/*
 * Bundles a book set's id, subledger filter, loaded subledger items and date list into one
 * immutable value for caching.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

data class SubledgerPageSnapshot(
    val bsId: Long,
    val subledgerParam: SubledgerParam,
    val subledgers: List<SubledgerItemData>,
    val dates: List<String>,
)
