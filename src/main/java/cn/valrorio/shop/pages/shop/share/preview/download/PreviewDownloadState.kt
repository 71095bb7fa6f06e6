/*
 * Holds a download preview's Compose state: the payload, the render items and the selected one,
 * and flags and counters for rendering and downloading.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class PreviewDownloadState {
    var payload by mutableStateOf(PreviewDownloadPayload())
    var renderItems by mutableStateOf<List<PreviewDownloadRenderItem>>(emptyList())
    /**
     * This starts at 0 even while renderItems is empty, so it is not always a valid index.
     */
    var selectedIndex by mutableIntStateOf(0)
    var loading by mutableStateOf(true)
    var rendering by mutableStateOf(false)
    var renderDoneCount by mutableIntStateOf(0)
    var downloading by mutableStateOf(false)
    var doneCount by mutableIntStateOf(0)
    var successCount by mutableIntStateOf(0)
    var failCount by mutableIntStateOf(0)
}
