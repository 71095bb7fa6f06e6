package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ShareLayoutActionItem
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.userService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarGetParams
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import cn.valrorio.shop.services.shareCarService
import org.json.JSONArray
import org.json.JSONObject

private val DEFAULT_VIDEO_AUDIO_POINTS = emptyList<Int>()

@Composable
private fun ShareCarScrollableContent(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        content()
        // The trailing 20dp spacer keeps the last item off the bottom edge when scrolled fully
        // down.
        Spacer(modifier = Modifier.height(20.dp))
    }
}

private fun shareCarActionItems(
    tabKey: String,
    languageCode: ShareLayoutLanguageCode,
    sourceShop: ShareCarSourceShop,
    onWechatClick: () -> Unit = {},
    onMiniProgramClick: () -> Unit = {},
    onMomentsClick: () -> Unit = {},
    onWxWorkClick: () -> Unit = {},
    onCopyLinkClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {},
    onPrintPricetagClick: () -> Unit = {},
    onDouyinClick: () -> Unit = {},
    onKuaishouClick: () -> Unit = {},
    onDesignClick: () -> Unit = {}
): List<ShareLayoutActionItem> {
    // The tab key decides the item set. "link" gives 7 items: wechat, mini_program, moments,
    // wxwork, copy_or_download, douyin, kuaishou. "pricetag" gives 6: wechat, moments, wxwork,
    // print, copy_or_download, design. Any other tab gives 4.
    val isLink = tabKey == "link"
    val isPricetag = tabKey == "pricetag"
    // The "link" and "pdf" tabs both copy rather than download.
    val isCopy = isLink || tabKey == "pdf"
    val languageName = if (languageCode == ShareLayoutLanguageCode.Zh) "\u4e2d\u6587" else "\u82f1\u6587"

    return buildList {
        add(
            ShareLayoutActionItem(
                key = "wechat",
                iconRes = R.drawable.share_wx,
                text = if (isLink) "\u5fae\u4fe1\u94fe\u63a5" else "\u5fae\u4fe1\u597d\u53cb",
                onClick = onWechatClick,
                showBadge = true
            )
        )

        if (isLink) {
            add(
                ShareLayoutActionItem(
                    key = "mini_program",
                    iconRes = R.drawable.share_wx,
                    text = "\u5fae\u4fe1\u5c0f\u7a0b\u5e8f",
                    onClick = onMiniProgramClick,
                    widthDp = 84f,
                    showBadge = true,
                    iconPaddingHorizontal = 2f,
                    iconPaddingVertical = 2f
                )
            )
        }

        add(
            ShareLayoutActionItem(
                key = "moments",
                iconRes = R.drawable.pyq,
                text = "\u670b\u53cb\u5708",
                onClick = onMomentsClick
            )
        )

        add(
            ShareLayoutActionItem(
                key = "wxwork",
                iconRes = R.drawable.wxwork,
                text = "\u4f01\u4e1a\u5fae\u4fe1",
                onClick = onWxWorkClick
            )
        )

        if (isPricetag) {
            add(
                ShareLayoutActionItem(
                    key = "print",
                    iconRes = R.drawable.print,
                    text = "\u6253\u5370\u4ef7\u7b7e",
                    onClick = onPrintPricetagClick
                )
            )
        }

        // One key serves both copying and downloading. The icon, the text and the callback all
        // follow isCopy, so they stay consistent.
        add(
            ShareLayoutActionItem(
                key = "copy_or_download",
                iconRes = if (isCopy) R.drawable.copy else R.drawable.download_btn,
                text = if (isCopy) "\u590d\u5236\u94fe\u63a5" else tabKey.downloadActionText(),
                onClick = { if (isCopy) onCopyLinkClick() else onDownloadClick() }
            )
        )

        if (isLink) {
            add(
                ShareLayoutActionItem(
                    key = "douyin",
                    iconRes = if (sourceShop.dyLive) R.drawable.douyin1 else R.drawable.douyin2,
                    text = "\u6296\u97f3",
                    onClick = onDouyinClick
                )
            )
            add(
                ShareLayoutActionItem(
                    key = "kuaishou",
                    iconRes = if (sourceShop.ksLive) R.drawable.kuaishou1 else R.drawable.kuaishou2,
                    text = "\u5feb\u624b",
                    onClick = onKuaishouClick
                )
            )
        }

        if (isPricetag) {
            add(
                ShareLayoutActionItem(
                    key = "design",
                    iconRes = R.drawable.design,
                    text = "\u81ea\u5b9a\u4e49\u4ef7\u7b7e",
                    onClick = onDesignClick,
                    widthDp = 72f,
                    iconPaddingHorizontal = 4f,
                    iconPaddingVertical = 4f,
                    maxLines = 1
                )
            )
        }
    }.mapIndexed { index, item ->
        // The first action's key carries the share language.
        if (index == 0 && languageName.isNotBlank()) {
            item.copy(key = "${item.key}_$languageName")
        } else {
            item
        }
    }
}

private fun buildShareCarRenderData(
    sourceCar: ShareCarSourceCar,
    imageUrls: List<String>,
    sourceShop: ShareCarSourceShop,
    sourceQr: ShareCarSourceQr,
    hall: Boolean = false,
    imageSelections: List<ShareCarImageSelection>? = null,
    configSelections: List<ShareCarConfigSelection>? = null
): ShareCarMappedData {
    // runCatching catches any Throwable from building the params or from the service. Any failure
    // yields the default mapped data, so callers never see an exception.
    return runCatching {
        // Only a null list falls back to the URLs. An explicit empty list is passed through as no
        // selections.
        val selections = imageSelections ?: imageUrls.toShareCarImageSelections()
        val configs = configSelections ?: emptyList()
        shareCarService.get(
            ShareCarGetParams(
                sourceCar = sourceCar,
                imageSelections = selections,
                configSelections = configs,
                sourceShop = sourceShop,
                sourceQr = sourceQr,
                hall = hall
            )
        )
    }.getOrElse {
        createDefaultShareCarMappedData()
    }
}

/**
 * Every URL starts selected, with index and originalIndex both equal to its position. For example,
 * ["a", "b"] gives indices 0 and 1.
 */
private fun List<String>.toShareCarImageSelections(): List<ShareCarImageSelection> {
    return mapIndexed { index, url ->
        ShareCarImageSelection(
            url = url,
            isSelected = true,
            index = index,
            originalIndex = index
        )
    }
}

/**
 * The mode defaults to "poster". The same payload also carries the pricetag items and index, so
 * one shape serves both previews.
 */
private fun buildPosterPreviewPayload(
    mode: String = "poster",
    pageData: ShareCarPageData,
    renderData: ShareCarMappedData,
    selectedPosterIndex: Int,
    selectedPricetagIndex: Int,
    sourceCar: ShareCarSourceCar,
    sourceShop: ShareCarSourceShop,
    languageCode: ShareLayoutLanguageCode,
    showLang: Boolean,
    imageSelections: List<ShareCarImageSelection>,
    configSelections: List<ShareCarConfigSelection>
): JSONObject {
    return JSONObject().apply {
        put("mode", mode)
        put("posterItems", pageData.posterItems.toPosterPreviewJsonArray())
        put("pricetagItems", pageData.pricetagItems.toPricetagPreviewJsonArray())
        // The selected indices are sent as given. This function does not clamp them against the
        // item arrays.
        put("selectedPosterIndex", selectedPosterIndex)
        put("selectedPricetagIndex", selectedPricetagIndex)
        put("renderData", renderData.toPreviewJson())
        put("sourceCar", sourceCar.toPreviewJson())
        put("originalPrice", sourceCar.oldPrice)
        put("originalHallPrice", sourceCar.oldHallPrice)
        // Any language code other than En is sent as "zh".
        put("shareLanguageCode", if (languageCode == ShareLayoutLanguageCode.En) "en" else "zh")
        // The user id is read when the payload is built, not when the page is created.
        put("userId", userService.getUser().userId)
        put("storeId", sourceShop.storeId)
        put("carSbId", sourceCar.sbId)
        put("shareName", sourceShop.storeName)
        put("imageSelections", imageSelections.toImageSelectionJsonArray())
        put("configSelections", configSelections.toConfigJsonArray())
        put("shopData", sourceShop.toPreviewJson())
        put("showLang", showLang)
        // A blank car type is replaced by a fixed default label, so the preview always has a
        // value.
        put("carType", sourceCar.carType.ifBlank { "\u79c1\u5bb6\u8f66" })
    }
}

private fun buildVideoPreviewPayload(
    videoItems: List<ShareCarVideoPreviewItem>,
    renderData: ShareCarMappedData,
    selectedVideoIndex: Int,
    sourceCar: ShareCarSourceCar,
    sourceShop: ShareCarSourceShop,
    audioUrl: String,
    audioPoints: List<Int>
): JSONObject {
    return JSONObject().apply {
        put("videoItems", videoItems.toVideoPreviewJsonArray())
        put("selectedVideoIndex", selectedVideoIndex)
        put("renderData", renderData.toPreviewJson())
        // A blank audio URL falls back to a fixed default track.
        put("audioUrl", audioUrl.ifBlank { "https://media.example/poster/video/mic/bgm-10.mp3" })
        put("audioPoints", JSONArray(audioPoints.ifEmpty { DEFAULT_VIDEO_AUDIO_POINTS }))
        put("userId", userService.getUser().userId)
        put("storeId", sourceShop.storeId)
        put("carSbId", sourceCar.sbId)
    }
}

private fun List<ShareCarPosterPreviewItem>.toPosterPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

private fun List<ShareCarPricetagPreviewItem>.toPricetagPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

private fun List<ShareCarVideoPreviewItem>.toVideoPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

/**
 * An empty list returns 0 even though no index exists there. The guard is needed because coerceIn
 * throws when lastIndex (-1) is below 0. For a non-empty list the value is clamped: 5 with three
 * items gives 2, and -1 gives 0.
 */
private fun Int.coerceInList(values: List<*>): Int {
    return if (values.isEmpty()) 0 else coerceIn(0, values.lastIndex)
}
