/*
 * Routes a tapped menu key. The "scan" key goes to the scan handler, and any other key goes to the
 * general click handler, followed by a display-status sync.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.menusService

internal suspend fun handleMenuItemClick(
    key: String,
    onNavigate: (String, Map<String, Any>) -> Unit,
    bigPicStatus: Boolean,
    qFormatStatus: Boolean,
    displayBigPicStatus: MutableState<Boolean>,
    displayQFormatStatus: MutableState<Boolean>
) {
    when (key) {
        "scan" -> menusService.handleScan(onNavigate)
        else -> {
            menusService.handleMenuClick(key, onNavigate = onNavigate)
            // This runs only after handleMenuClick returns, so both display states update after
            // the click is handled; scan taps skip it.
            syncDisplayStatusFromStorage(
                bigPicStatus = bigPicStatus,
                qFormatStatus = qFormatStatus,
                displayBigPicStatus = displayBigPicStatus,
                displayQFormatStatus = displayQFormatStatus
            )
        }
    }
}
