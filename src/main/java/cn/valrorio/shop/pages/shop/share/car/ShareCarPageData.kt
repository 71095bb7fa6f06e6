/*
 * Holds all the data the share-car page shows for one car: source car, shop and QR data, image
 * URLs, mapped render data for poster, price tag and video, and their preview item lists. The
 * intro toggle and the render-data rebuild below read only these stored values, so both give the
 * same result for the same inputs.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem

data class ShareCarPageData(
    val isStock: Boolean,
    val tabs: List<ShareCarTab>,
    val rawCarPayload: Map<String, Any?>,
    val shareName: String,
    val sourceCar: ShareCarSourceCar,
    val sourceShop: ShareCarSourceShop,
    val sourceQr: ShareCarSourceQr,
    val sourceHallQr: ShareCarSourceQr,
    val imageUrls: List<String>,
    val posterRenderData: ShareCarMappedData,
    val pricetagRenderData: ShareCarMappedData,
    val videoRenderData: ShareCarMappedData,
    val carImage: Any,
    val carText: String,
    val introduceText: String,
    val posterItems: List<ShareCarPosterPreviewItem>,
    val pricetagItems: List<ShareCarPricetagPreviewItem>,
    val videoItems: List<ShareCarVideoPreviewItem>,
    val customPricetagTemplates: List<PosterPresetTemplate>,
    val defaultPosterIndex: Int,
    val showLang: Boolean,
    val routeHasShowLang: Boolean,
) {
    fun nextIntroduceText(current: String): String {
        // Alternates the text: any value other than introduceText switches back to it, and
        // introduceText itself switches to the fallback below.
        if (current != introduceText) return introduceText
        // Blank parts are dropped, so carText "A" with a blank location gives "A" and not "A\n".
        val fallback = listOf(carText, sourceCar.location).filter { it.isNotBlank() }.joinToString("\n")
        // If both parts are blank, the text stays on introduceText.
        return fallback.ifBlank { introduceText }
    }

    /**
     * Uses the sourceCar parameter, not the property of the same name, and picks the hall QR when
     * hall is true.
     */
    fun renderDataFor(
        sourceCar: ShareCarSourceCar,
        hall: Boolean,
        imageSelections: List<ShareCarImageSelection>? = null,
        configSelections: List<ShareCarConfigSelection>? = null,
    ): ShareCarMappedData {
        return buildShareCarRenderData(
            sourceCar,
            imageUrls,
            sourceShop,
            if (hall) sourceHallQr else sourceQr,
            hall,
            imageSelections,
            configSelections,
        )
    }
}
