/*
 * Forwards the tab and sold-id state to persistModifyVideo, passing soldId first.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState

private suspend fun openVideoTap(tab: Int, soldId: MutableLongState) {
    persistModifyVideo(soldId, tab, "")
}
