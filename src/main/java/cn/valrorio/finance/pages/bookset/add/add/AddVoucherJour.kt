/*
 * Immutable journal row in which every property has a default, so AddVoucherJour() yields an empty
 * entry with isJie set to true.
 */
package cn.valrorio.finance.pages.bookset.add.add

import cn.valrorio.finance.pages.bookset.add.add.ac.JourAcItem

/**
 * Fields change only through copy(); ac and ignore start as empty lists.
 */
data class AddVoucherJour(
    val id: Long = 0,
    val summary: String = "",
    val code: String = "",
    val subject: String = "",
    val jie: String = "",
    val dai: String = "",
    val isJie: Boolean = true,
    val ac: List<JourAcItem> = emptyList(),
    val ignore: List<String> = emptyList(),
)
