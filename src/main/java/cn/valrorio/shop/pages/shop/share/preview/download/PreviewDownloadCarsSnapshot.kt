/*
 * Bundles the selected tab with the chosen car JSON lists for the stock and sold tabs into one
 * immutable value.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import org.json.JSONObject

data class PreviewDownloadCarsSnapshot(
    val selectedTab: PreviewDownloadCarsTab = PreviewDownloadCarsTab.Stock,
    val stockSelectedCars: List<JSONObject> = emptyList(),
    val soldSelectedCars: List<JSONObject> = emptyList()
)
