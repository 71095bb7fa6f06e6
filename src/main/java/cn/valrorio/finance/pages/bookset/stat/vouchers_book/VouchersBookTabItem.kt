/*
 * Describes one tab by its title, its width in Dp, and an integer type.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book

import androidx.compose.ui.unit.Dp

internal data class VouchersBookTabItem(
    val title: String,
    val width: Dp,
    val type: Int,
)
