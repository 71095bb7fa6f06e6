/*
 * Keeps the download screen's selected tab, base payload, load flag and per-tab car selections in
 * Compose state, so each assignment notifies the composables that read it.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

class PreviewDownloadCarsState {
    var selectedTab by mutableStateOf(PreviewDownloadCarsTab.Stock)
    var basePayload by mutableStateOf(BatchDownloadBasePayload())
    var baseLoaded by mutableStateOf(false)
    /**
     * Stock and sold selections live in separate lists, so changing selectedTab alone leaves both
     * intact.
     */
    var stockSelectedCars by mutableStateOf<List<JSONObject>>(emptyList())
    var soldSelectedCars by mutableStateOf<List<JSONObject>>(emptyList())
}
