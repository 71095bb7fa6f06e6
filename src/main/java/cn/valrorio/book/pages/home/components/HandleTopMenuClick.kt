package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData
import cn.valrorio.book.services.menusService
import cn.valrorio.common.utils.StorageUtil

internal suspend fun handleTopMenuClick(
    item: BookMenuItemData,
    onNavigate: (String, Map<String, Any>) -> Unit,
    bigPicStatus: Boolean,
    qFormatStatus: Boolean,
    displayBigPicStatus: MutableState<Boolean>,
    displayQFormatStatus: MutableState<Boolean>,
) {
    // Scan bypasses param building and the storage sync below.
    if (item.key == "scan") {
        menusService.handleScan(onNavigate)
    } else {
        val params = buildTopMenuParams(item.key)
        menusService.handleMenuClick(item.key, params, onNavigate)
        // Runs after the menu handler returns, so display flags reflect whatever it wrote to
        // storage.
        syncDisplayStatusFromStorage(
            bigPicStatus = bigPicStatus,
            qFormatStatus = qFormatStatus,
            displayBigPicStatus = displayBigPicStatus,
            displayQFormatStatus = displayQFormatStatus
        )
    }
}

/**
 * Reads the display flags that a menu tap may have written (bigPic, qFormat); a stored value that is missing or not a
 * Boolean falls back to the flag passed in.
 */
internal fun syncDisplayStatusFromStorage(
    bigPicStatus: Boolean,
    qFormatStatus: Boolean,
    displayBigPicStatus: MutableState<Boolean>,
    displayQFormatStatus: MutableState<Boolean>,
) {
    val storage = StorageUtil.getInstance()
    displayBigPicStatus.value = storage.getSync("bigPicStatus", bigPicStatus) as? Boolean ?: bigPicStatus
    displayQFormatStatus.value = storage.getSync("qFormatStatus", qFormatStatus) as? Boolean ?: qFormatStatus
}
