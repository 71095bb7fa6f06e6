/*
 * Holds the shared settings for one batch download: mode, user and store ids, share name, price
 * style, and untyped template, selection and shop data.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

/**
 * Every field has a default, so a bare call gives "poster" mode, zero ids and null data.
 */
data class BatchDownloadBasePayload(
    val mode: String = "poster",
    val userId: Long = 0L,
    val storeId: Long = 0L,
    val shareName: String = "",
    val fuzzyPriceType: Int = 0,
    val posterTemplate: Any? = null,
    val pricetagTemplate: Any? = null,
    val imageSelections: Any? = null,
    val configSelections: Any? = null,
    val shopData: Any? = null
)
