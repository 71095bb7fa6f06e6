package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

private const val SHARE_BIZ_TYPE_CAR = "车源"

private const val SHARE_BIZ_NAME = "微店"

private const val SHARE_TYPE_POSTER = "海报"

private const val SHARE_TYPE_VIDEO = "视频"

private const val SHARE_TYPE_LINK = "链接"

private const val MANAGER_ROUTE = "pages/manager/manager"

private const val MODIFY_IMAGE_ROUTE = "pages/shop/share/modify/img/img"

private const val MODIFY_CROPPER_ROUTE = "pages/shop/share/modify/cropper/cropper"

private const val MODIFY_AUDIO_ROUTE = "pages/shop/share/modify/audio/audio"

private const val MODIFY_CONFIG_ROUTE = "pages/shop/share/modify/config/config"

/**
 * Each modify page gets a payload key and a result key. All keys here must stay distinct so two
 * pages never share one.
 */
private const val MODIFY_IMAGE_PAYLOAD_KEY = "shareModifyImagePayload"

private const val MODIFY_IMAGE_RESULT_KEY = "shareModifyImageResult"

private const val MODIFY_AUDIO_PAYLOAD_KEY = "shareModifyAudioPayload"

private const val MODIFY_AUDIO_RESULT_KEY = "shareModifyAudioResult"

private const val MODIFY_CONFIG_PAYLOAD_KEY = "shareModifyConfigPayload"

private const val MODIFY_CONFIG_RESULT_KEY = "shareModifyConfigResult"

private const val POSTER_PREVIEW_ROUTE = "pages/shop/share/preview/poster/poster"

private const val VIDEO_PREVIEW_ROUTE = "pages/shop/share/preview/video/video"

/**
 * The preview and batch-download pages carry only a payload key, with no matching result key.
 */
private const val POSTER_PREVIEW_PAYLOAD_KEY = "sharePosterPreviewPayload"

private const val VIDEO_PREVIEW_PAYLOAD_KEY = "shareVideoPreviewPayload"

private const val BATCH_DOWNLOAD_CARS_ROUTE = "pages/shop/share/preview/download/cars"

private const val BATCH_DOWNLOAD_BASE_PAYLOAD_KEY = "shareBatchDownloadBasePayload"

private const val LIVE_STREAMING_ROUTE = "pages/payment/live-streaming/liveStreaming"

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val TAB_POSTER = "poster"

private const val TAB_VIDEO = "video"

private const val TAB_LINK = "link"

private const val TAB_PRICETAG = "pricetag"

private const val TAB_PDF = "pdf"

private const val PRICETAG_PRINT_TOOL_LINK = "https://download.vendor.example/apk/os/PricetagPrintTool.zip"

private const val DEFAULT_VIDEO_AUDIO_URL = "https://download.vendor.example/poster/video/mic/bgm-10.mp3"

/**
 * Fifteen entries: 1300 first, then fourteen of 490, for a total of 8160.
 */
private val DEFAULT_VIDEO_AUDIO_POINTS: List<Int> = listOf(1300, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490)

private const val SHARE_CAR_PREVIEW_HEIGHT = 212

private val shareCarLogger = Logger("ShareCar")

/**
 * Informational only. With showCancel off and no callback passed, the single confirm button just
 * closes the modal and nothing else runs.
 */
private fun showCustomPricetagDesignModal() {
    Uni.showModal(
        content = "自定义价签模板需要登录电脑端设计（www.vendor.example），设计完成后即可在手机端使用。",
        showCancel = false,
        confirmText = "我知道了"
    )
}
