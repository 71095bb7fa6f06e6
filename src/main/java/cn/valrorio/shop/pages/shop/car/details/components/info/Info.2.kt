package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the car details screen: picking and previewing images, phone calls, store, video,
// car detail and report navigation, and the lazy list that builds the page body.
private val logger = Logger("ShopCarInfo")

fun lambda9Lambda8() = Unit

fun lambda11Lambda10() = Unit

fun lambda13Lambda12(s: String, map: Map<String, Any?>) = Unit

/**
 * Never returns less than 1: an empty list gives 1 and three items give 3.
 */
fun lambda24Lambda23(it: List<InfoRenderImageItem>): Int {
    return it.size.coerceAtLeast(1)
}

private fun lambda26(uinfoState: MutableState<InfoUinfo>): InfoUinfo {
    return uinfoState.value
}

private fun lambda29(shopInfoState: MutableState<ShopInfo>): ShopInfo {
    return shopInfoState.value
}

private fun lambda32(latState: MutableDoubleState): Double {
    return latState.doubleValue
}

private fun lambda35(lat2State: MutableDoubleState): Double {
    return lat2State.doubleValue
}

private fun lambda38(lng2State: MutableDoubleState): Double {
    return lng2State.doubleValue
}

private fun lambda41(showState: MutableState<Boolean>): Boolean {
    return showState.value
}

private fun lambda42(showState: MutableState<Boolean>, value: Boolean) {
    showState.value = value
}

fun openImagePreview(
    getBaseImages: List<InfoRenderImageItem>,
    getCombinedServiceImages: List<InfoRenderImageItem>,
    getDeductImages: List<InfoRenderImageItem>,
    getVisibleImages: List<InfoRenderImageItem>,
    openPage: (String, Map<String, Any>?) -> Unit,
    url: String?,
    type: Int
) {
    // Type 1, 2 and 3 pick a single group; any other value, including 0, previews every visible
    // image.
    val raw = when (type) {
        1 -> getBaseImages
        2 -> getCombinedServiceImages
        3 -> getDeductImages
        else -> getVisibleImages
    }

    // Videos and blank urls are dropped so the previewer only gets images; "index" must be
    // computed after this filter.
    val imageUrls = raw
        .filter { it.type != "video" }
        .map { it.url }
        .filter { it.isNotBlank() }

    // No image left means no preview page opens at all.
    if (imageUrls.isEmpty()) return

    // The index is looked up in the filtered list, so it matches the preview's own order. A null
    // url or one not in the list gives -1, which falls back to 0, the first image.
    val safeIndex = imageUrls.indexOf(url).takeIf { it >= 0 } ?: 0

    openPage(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to imageUrls,
            "index" to safeIndex,
            "showDelete" to false,
            "showDownload" to true
        )
    )
}

private fun makePhoneCall(uinfo: InfoUinfo) {
    // The number is trimmed before the blank check, so whitespace alone counts as no number.
    val phone = uinfo.phone.trim()
    if (phone.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(phone)
}

private fun openStore(
    openPage: (String, Map<String, Any>?) -> Unit,
    shop: InfoShop,
    shopInfoState: MutableState<ShopInfo>
) {
    // Prefer the current shop's store id; fall back to the listing's store.
    val storeId = lambda29(shopInfoState).storeId.takeIf { it > 0 } ?: shop.storeId

    openPage(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "storeId" to storeId
        )
    )
}

private fun openVideo(
    bill: InfoBill,
    openPage: (String, Map<String, Any>?) -> Unit,
    url: String
) {
    // The bill's own video wins over the passed url, and both are trimmed; if both are blank
    // nothing opens.
    val finalUrl = bill.carVideo.trim().ifBlank { url.trim() }
    if (finalUrl.isBlank()) return

    openPage(
        "pages/common/video/video",
        mapOf(
            "url" to finalUrl
        )
    )
}

fun openCarDetails(
    bill: InfoBill,
    openPage: (String, Map<String, Any>?) -> Unit,
    uinfo: InfoUinfo
) {
    // The keyboard is closed first so it doesn't cover the modal or the next page.
    Uni.hideKeyboard()

    // A blank carId cannot be looked up, so the user is offered a call instead. makePhoneCall
    // still toasts if the phone is blank.
    if (bill.carId.isBlank()) {
        Uni.showModal(
            content = "此车名称是店家手动填写，系统无法查询车型配置详情，请联系店家咨询。",
            cancelText = "取消",
            confirmText = "联系车主",
            success = { result ->
                if (result.confirm) makePhoneCall(uinfo)
            }
        )
        return
    }

    openPage(
        "pages/book/car/car_details/car_details",
        mapOf(
            "title" to "car",
            "car" to mapOf(
                "carSystem" to bill.carSystem,
                "carMotor" to bill.carMotor,
                "carGearbox" to bill.carGearbox,
                "carId" to bill.carId
            )
        )
    )
}

private fun onWxClick(
    uinfo: InfoUinfo,
    openPage: (String, Map<String, Any>?) -> Unit,
    qrCodeDialogShow: MutableState<Boolean>
) {
    // A blank WeChat id leads to the manager page (index 1) to add one; the QR dialog opens only
    // once an id exists.
    if (uinfo.wx.trim().isBlank()) {
        Uni.showModal(
            content = "您暂未添加自己的微信",
            cancelText = "取消",
            confirmText = "去添加",
            success = { result ->
                if (result.confirm) {
                    openPage(
                        "pages/manager/manager",
                        mapOf("index" to 1)
                    )
                }
            }
        )
        return
    }

    lambda42(qrCodeDialogShow, true)
}

private fun openSimpleReport(
    openPage: (String, Map<String, Any>?) -> Unit,
    bill: InfoBill,
    page: String,
    key: String,
    id: String,
    message: String
) {
    // A blank id shows the caller's message instead of opening the page.
    if (id.isBlank()) {
        Uni.showToast(message)
        return
    }

    openPage(
        page,
        mapOf(
            "billId" to bill.billId,
            key to id
        )
    )
}

fun openDetectionReport(
    bill: InfoBill,
    httpScope: CoroutineScope,
    openPage: (String, Map<String, Any>?) -> Unit
) {
    val token = bill.detectionReport.trim()
    // A blank token returns silently, before any loading indicator or request.
    if (token.isBlank()) return

    httpScope.launch {
        Uni.showLoading("请稍候...")

        try {
            val res = httpManager.post(
                "bill/get/detectionReport",
                mapOf(
                    "token" to token,
                    "check" to true
                )
            )

            // Loading is hidden before the response is read so the toasts below show on their own;
            // the catch hides it too because the post can throw before this line.
            Uni.hideLoading()

            val data = res["data"].asMap()
            // A response without a data map means the report link is gone.
            if (data == null) {
                Uni.showToast("该链接已被删除！")
                return@launch
            }

            val pdf = data["pdf"].asMap()
            val links = pdf?.get("value").asStringList()

            // Third-party reports that carry a PDF link are shown in the web viewer directly.
            val isThirdPartyLink =
                data["type"].asString() == "第三方" &&
                    pdf?.get("name").asString() == "link" &&
                    links.isNotEmpty()

            // Only the first PDF link is shown; any others are ignored.
            if (isThirdPartyLink) {
                openPage(
                    "pages/common/webpage/webpage",
                    mapOf(
                        "title" to "车辆检测报告",
                        "url" to links.first().toWebPdfUrl()
                    )
                )
                return@launch
            }

            // Reports that don't qualify above fall back to the H5 page, keyed by the same trimmed
            // token.
            openPage(
                "pages/common/webpage/webpage",
                mapOf(
                    "url" to "https://www.autoshop.example/h5/detection-report/index.html?token=$token"
                )
            )
        } catch (e: java.lang.Exception) {
            Uni.hideLoading()
            logger.error("[Info] openDetectionReport failed", e.message)
            Uni.showFailToast("网络异常，请稍候重试")
        }
    }
}

// Builds the items of the details LazyColumn.
fun lambda90Lambda83Lambda82(
    bill: InfoBill,
    routeImages: List<InfoRenderImageItem>,
    getBaseImages: List<InfoRenderImageItem>,
    getCombinedServiceImages: List<InfoRenderImageItem>,
    getDeductImages: List<InfoRenderImageItem>,
    getVisibleImages: List<InfoRenderImageItem>,
    getVideoUrl: List<InfoRenderImageItem>,
    pagerState: PagerState,
    canLoadMore: Boolean,
    imageLoading: Boolean,
    loadNextPage: () -> Unit,
    openPage: (String, Map<String, Any>?) -> Unit,
    videoPosterImages: List<InfoRenderImageItem>,
    imageOne: List<InfoRenderImageItem>,
    imageTwo: List<InfoRenderImageItem>,
    qrCodeDialogShow: Boolean,
    infoPriceState: InfoPriceState,
    uinfo: InfoUinfo,
    httpScope: CoroutineScope,
    lazyColumnScope: LazyListScope
): Unit {
    // The media header and the info/price block are always the first two items.
    lazyColumnScope.item {
        lambda90Lambda83Lambda82Lambda58(
            getVideoUrl,
            pagerState,
            canLoadMore,
            imageLoading,
            bill,
            loadNextPage,
            openPage,
            getCombinedServiceImages,
            videoPosterImages,
            imageOne,
            imageTwo,
            this,
            currentComposer,
            0
        )
    }
    lazyColumnScope.item {
        lambda90Lambda83Lambda82Lambda70(
            bill,
            qrCodeDialogShow,
            infoPriceState,
            uinfo,
            openPage,
            httpScope,
            this,
            currentComposer,
            0
        )
    }
    // With customizedImg set, images show as separate groups in this order: route, base, service,
    // deduct. Each group appears only when it has images.
    if (bill.customizedImg && routeImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda72(
                routeImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    if (bill.customizedImg && getBaseImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda74(
                getBaseImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    if (bill.customizedImg && getCombinedServiceImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda76(
                getVisibleImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    if (bill.customizedImg && getDeductImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda78(
                getDeductImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    // Without customizedImg, one item shows all visible images.
    if (!bill.customizedImg && getVisibleImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda81(
                getVisibleImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                bill,
                uinfo,
                this,
                currentComposer,
                0
            )
        }
    }
    // Two 10dp spacers leave a 20dp gap at the end of the list.
    lazyColumnScope.item { Spacer(modifier = Modifier.height(10.dp)) }
    lazyColumnScope.item { Spacer(modifier = Modifier.height(10.dp)) }
}
