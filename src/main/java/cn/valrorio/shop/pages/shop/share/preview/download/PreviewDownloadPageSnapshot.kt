/*
 * Records a payload key together with the selected item's index and sbId.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

data class PreviewDownloadPageSnapshot(
    val payloadKey: String = "",
    val selectedIndex: Int = 0,
    val selectedSbId: Long = 0L
)
