/*
 * Builds the body of a car listing's details screen in Jetpack Compose and routes its taps. Raw
 * route params, given as maps, JSONObjects or JSON text, are coerced by toInfoPageParams and the
 * as* helpers into InfoBill, InfoShop and InfoUinfo, with empty, zero or false defaults instead of
 * nulls. Image lists become styled render items, then rows, before ImageSection draws them.
 * infoCardsItem stacks the price header, basic info, report entries, introduction and detection
 * tip as one lazy-list item. Taps go out through an openPage callback that takes a route and a
 * parameter map, or through Uni; openDetectionReport alone makes a network request.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.ImageThumb
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.draw.alpha
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.Brush
import cn.valrorio.shop.utils.safeAsyncImageModel
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tagged logger; in this file only the failure path of openDetectionReport writes to it.
 */
private val logger = Logger("ShopCarInfo")

private const val VIDEO_ROUTE = "pages/common/video/video"

private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

private const val BASE_INFO_LEFT = 12

/**
 * Both side insets are derived from BASE_INFO_LEFT, so with the base at 12 each comes to 10, and
 * changing the base moves both together.
 */
private const val INFO_SIDE_LEFT = BASE_INFO_LEFT - 2

private const val INFO_SIDE_RIGHT = BASE_INFO_LEFT - 2

// Page entry: turns the raw route params into page parameters and hands them on to Info.
@Composable
fun ShopCarDetailsComponentsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onShare: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the map is parsed again only when a different (non-equal) params map
    // arrives, not on every recomposition.
    val pageParams = remember(params) { params.toInfoPageParams() }
    Info(
        bill = pageParams.bill,
        shop = pageParams.shop,
        isBids = pageParams.isBids,
        showBannerActions = pageParams.showBannerActions,
        showBackButton = pageParams.showBackButton,
        showSoldBadge = pageParams.showSoldBadge,
        showStoreEntry = pageParams.showStoreEntry,
        wxButtonText = pageParams.wxButtonText,
        phoneButtonText = pageParams.phoneButtonText,
        onShare = onShare,
        onBack = onBack,
        onNavigate = { route, map -> onNavigate(route, map ?: emptyMap()) }
    )
}

// Helpers for the car details screen: picking and previewing images, phone calls, store, video,
// car detail and report navigation, and the lazy list that builds the page body.

fun lambda9Lambda8() = Unit

/**
 * Returns Unit and does nothing. lambda13Lambda12 below likewise ignores both its route string and
 * its map.
 */
fun lambda11Lambda10() = Unit

fun lambda13Lambda12(s: String, map: Map<String, Any?>) = Unit

/**
 * Never returns less than 1: an empty list gives 1 and a list of three items gives 3.
 */
fun lambda24Lambda23(it: List<InfoRenderImageItem>): Int {
    return it.size.coerceAtLeast(1)
}

/**
 * Reads the current value of the given state holder. The readers below do the same for their
 * states, and lambda42 is the matching writer that onWxClick uses to open the QR dialog.
 */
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

/**
 * type picks the source list: 1 gives the base images, 2 the combined service images, 3 the deduct
 * images, and any other value the visible images. Video entries and blank URLs are dropped, and
 * the preview starts at url's position in the list that is left.
 */
fun openImagePreview(
    getBaseImages: List<InfoRenderImageItem>,
    getCombinedServiceImages: List<InfoRenderImageItem>,
    getDeductImages: List<InfoRenderImageItem>,
    getVisibleImages: List<InfoRenderImageItem>,
    openPage: (String, Map<String, Any>?) -> Unit,
    url: String?,
    type: Int
) {
    val raw = when (type) {
        1 -> getBaseImages
        2 -> getCombinedServiceImages
        3 -> getDeductImages
        else -> getVisibleImages
    }

    // indexOf below searches this filtered list, so the start index counts only non-video items
    // with non-blank URLs.
    val imageUrls = raw
        .filter { it.type != "video" }
        .map { it.url }
        .filter { it.isNotBlank() }

    // When nothing is left, for example a list that holds only a video, no page opens and the user
    // sees no message.
    if (imageUrls.isEmpty()) return

    // indexOf gives -1 when url is null or was filtered out, and that falls back to 0. For urls
    // [a, b, c] and url b the index is 1.
    val safeIndex = imageUrls.indexOf(url).takeIf { it >= 0 } ?: 0

    // The preview opens with delete hidden and download shown; this route string is the same text
    // as IMAGE_PREVIEW_ROUTE.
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

internal fun makePhoneCall(uinfo: InfoUinfo) {
    // The number is trimmed before the blank check, so a phone field holding only spaces shows the
    // can't-call toast instead of dialing.
    val phone = uinfo.phone.trim()
    if (phone.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(phone)
}

internal fun openStore(
    openPage: (String, Map<String, Any>?) -> Unit,
    shop: InfoShop,
    shopInfoState: MutableState<ShopInfo>
) {
    // Prefer the current shop's store id; fall back to the listing's store.
    val storeId = lambda29(shopInfoState).storeId.takeIf { it > 0 } ?: shop.storeId

    // The store page opens in its "搜索" mode for the chosen id. If both sources give zero, zero is
    // passed on unchanged.
    openPage(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "storeId" to storeId
        )
    )
}

internal fun openVideo(
    bill: InfoBill,
    openPage: (String, Map<String, Any>?) -> Unit,
    url: String
) {
    // The bill's own video wins over url; url is used only when carVideo is blank after trimming,
    // and with both blank nothing opens.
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
    // The keyboard is hidden first, so it is closed before either the modal or the next page
    // appears.
    Uni.hideKeyboard()

    // Without a carId the model configuration cannot be looked up, so a modal is shown instead.
    // Confirming it calls the seller through makePhoneCall, which shows its own toast when the
    // phone is blank.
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

    // The car details page gets carSystem, carMotor, carGearbox and carId nested under "car", with
    // "title" fixed to "car".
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

internal fun onWxClick(
    uinfo: InfoUinfo,
    openPage: (String, Map<String, Any>?) -> Unit,
    qrCodeDialogShow: MutableState<Boolean>
) {
    // If wx is blank after trimming, a modal offers to open the manager page at index 1 instead of
    // showing the QR dialog. BottomContactBar checks wx without trimming, so a wx made only of
    // spaces still shows its button but ends up in this branch.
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

    // Only sets the shared dialog flag to true. The dialog itself is drawn wherever
    // qrCodeDialogShow is read.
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
    // A blank id shows the given message as a toast and opens nothing. Through ReportEntryCard a
    // blank id never arrives here, because that card leaves out any entry whose id is blank.
    if (id.isBlank()) {
        Uni.showToast(message)
        return
    }

    // The report page gets the bill id plus the record id under a key that depends on the page,
    // such as claimSettlement or maintenance.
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
    // The token is trimmed first; if it is blank nothing happens, not even the loading indicator.
    val token = bill.detectionReport.trim()
    if (token.isBlank()) return

    // The request runs as a coroutine in the caller's scope. The loading indicator is hidden on
    // the success path and again in the catch block, so it never stays up after a failure.
    httpScope.launch {
        Uni.showLoading("请稍候...")

        try {
            // Posts the token with check set to true. The response is read as a loose map, and its
            // "data" field may be a Map, a JSONObject or JSON text, all of which asMap handles.
            val res = httpManager.post<Map<String, Any?>>(
                "bill/get/detectionReport",
                mapOf(
                    "token" to token,
                    "check" to true
                )
            )

            Uni.hideLoading()

            val data = res["data"].asMap()
            // A missing "data" field, or one that is not an object, is treated as a deleted link
            // and ends with a toast.
            if (data == null) {
                Uni.showToast("该链接已被删除！")
                return@launch
            }

            val pdf = data["pdf"].asMap()
            // pdf.value may be a list, a JSON array or plain text. asStringList turns plain text
            // into a one-item list, so a single bare link still counts as a link.
            val links = pdf?.get("value").asStringList()

            // Third-party reports that carry a PDF link are shown in the web viewer directly.
            val isThirdPartyLink =
                data["type"].asString() == "第三方" &&
                    pdf?.get("name").asString() == "link" &&
                    links.isNotEmpty()

            if (isThirdPartyLink) {
                // Only the first link is opened, and toWebPdfUrl wraps it when it points to a PDF.
                openPage(
                    "pages/common/webpage/webpage",
                    mapOf(
                        "title" to "车辆检测报告",
                        "url" to links.first().toWebPdfUrl()
                    )
                )
                return@launch
            }

            // Every other report, including third-party ones without a PDF link, opens the hosted
            // report page identified by the token.
            openPage(
                "pages/common/webpage/webpage",
                mapOf(
                    "url" to "https://www.autoshop.example/h5/detection-report/index.html?token=$token"
                )
            )
        } catch (e: java.lang.Exception) {
            // Any exception from the post or from parsing ends here: the loading indicator is
            // hidden again, the message is logged and a network-error toast is shown.
            Uni.hideLoading()
            logger.error("[Info] openDetectionReport failed", e.message)
            Uni.showFailToast("网络异常，请稍候重试")
        }
    }
}

/**
 * Adds the whole card stack as a single lazy-list item, so it is composed and scrolled as one
 * unit. The cards come in a fixed order: price header, basic info for listings that are not new
 * cars, report entries, introduction, then the detection report tip.
 */
internal fun LazyListScope.infoCardsItem(
    bill: InfoBill,
    isNew: Boolean,
    priceState: InfoPriceState,
    uinfo: InfoUinfo,
    openPage: (String, Map<String, Any>?) -> Unit,
    scope: CoroutineScope,
) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(top = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // isNew is passed into the header's isBids slot, so a new-car listing whose billId is
            // 0 shows no price.
            InfoPriceHeader(bill, isNew, priceState)

            // Any billType other than "新车", blank included, counts as a general listing and gets
            // the basic info card.
            val isGeneralCar = bill.billType != "新车"
            if (isGeneralCar) {
                // The click lambdas are remembered with their inputs as keys. They are rebuilt
                // only when bill, uinfo or openPage change, so the cards get the same instance on
                // other recompositions.
                val onBasic = remember(bill, uinfo, openPage) { { openCarDetails(bill, openPage, uinfo) } }
                BasicInfoCard(bill, onBasic)
            }

            // Each report callback is bound to its page route, its parameter key, the matching
            // bill field and the toast text used when that field is blank.
            val onClaim = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/claim_settlement/claim_settlement", "claimSettlement", bill.claimSettlement, "暂无车辆出险记录") }
            }
            val onMaintenance = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/maintenance/maintenance", "maintenance", bill.maintenance, "暂无车况维保记录") }
            }
            val onMileage = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/mileagerecord/mileagerecord", "mileagerecord", bill.mileagerecord, "暂无里程记录") }
            }
            val onBattery = remember(bill, openPage) {
                { openSimpleReport(openPage, bill, "pages/shop/car/battery_report/battery_report", "batteryReport", bill.batteryReport, "暂无电池报告") }
            }
            ReportEntryCard(bill, onClaim, onMaintenance, onMileage, onBattery)

            IntroduceCard(bill.introduce)

            // The tip needs both a listing that is not new and a nonzero detectionReportId. The
            // token sent later is bill.detectionReport, which is a separate field.
            val hasDetectionReport = !isNew && bill.detectionReportId != 0L
            if (hasDetectionReport) {
                // The accident-style tip image is used when the car has no carId or is marked as
                // an accident.
                val hasTipContent = bill.carId.isBlank() || bill.isAccident
                val onTip = remember(bill, scope, openPage) { { openDetectionReport(bill, scope, openPage) } }
                DetectionReportTip(hasTipContent, onTip)
            }
        }
    }
}

/**
 * 轮播图Banner组件
 *
 * 图片切换动效为{@link HorizontalPager}自带，效果为：左右滑动。
 *
 */
@Composable
internal fun InfoBanner(
    images: List<InfoBannerItem>,
    pagerState: PagerState,
    showSwipe: Boolean,
    showSold: Boolean,
    billState: String,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onImageClick: (InfoBannerItem) -> Unit
) {
    // The banner height is fixed at 281.25dp. The overlays below are drawn on top of the pager in
    // the order they appear in the Box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(281.25.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // With no images a placeholder fills the banner, and whichever counter is shown reads 0/0.
        if (images.isEmpty()) {
            Image(
                painter = painterResource(R.drawable.empty),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                InfoBannerPage(images, onImageClick, page)
            }
        }

        // showSwipe chooses between the share/download pill and the plain page counter. Both can
        // read pagerState.currentPage, so they update as the user swipes.
        if (showSwipe) {
            bannerUpdate(
                images = images,
                pagerState = pagerState,
                onShare = onShare,
                onDownload = onDownload
            )
        } else {
            // With at most one image the pager's page is not read, so the label shows 0/0 or 1/1.
            Text(
                text = if (images.size <= 1) "${images.size}/${images.size}" else "${pagerState.currentPage + 1}/${images.size}",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color(0x4D000000))
                    .padding(horizontal = 9.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 13.sp
            )
        }

        // The sold badge needs the caller's switch and a billState of exactly "已售"; any other
        // state never shows it.
        if (showSold && billState == "已售") {
            Image(
                painter = painterResource(R.drawable.yishou),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 30.dp)
                    .size(120.dp)
            )
        }
    }
}

/**
 * Draws a 160dp pill at the bottom center with a share action and a counter action that calls
 * onDownload. Each action takes half the width, and a thin grey rule separates them.
 */
@Composable
private fun BoxScope.bannerUpdate(
    images: List<InfoBannerItem>,
    pagerState: PagerState,
    onShare: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 30.dp)
            .height(30.dp)
            .width(160.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color(0x99000000)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        BannerAction(
            text = "分享",
            icon = R.drawable.share1,
            onClick = onShare,
            modifier = Modifier.weight(1f)
        )
        Box(
            modifier = Modifier
                .width(0.5.dp)
                .height(12.5.dp)
                .background(Color(0xFF8B8B8B))
        )
        // The counter is 1-based: on the third of five pages it reads 3/5.
        BannerAction(
            text = if (images.isEmpty()) "0/0" else {
                "${pagerState.currentPage + 1}/${images.size}"
            },
            icon = R.drawable.shop_img,
            onClick = onDownload,
            modifier = Modifier.weight(1f)
        )
    }
}

// One pager page of the info banner; video items get a play icon on top.
@Composable
private fun PagerScope.InfoBannerPage(list: List<InfoBannerItem>, onItemClick: (InfoBannerItem) -> Unit, index: Int) {
    // index comes from the pager, so the pager's page count must not exceed list.size.
    val item = list[index]
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onItemClick(item) },
        contentAlignment = Alignment.Center
    ) {
        ImageThumb(
            src = item.url,
            modifier = Modifier.fillMaxSize(),
            objectFit = ContentScale.Crop
        )
        if (item.type == "video") {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.audio_play),
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )
        }
    }
}

/**
 * The icon and label are centered in whatever share of the parent the caller's modifier gives, and
 * that whole area is the tap target.
 */
@Composable
private fun BannerAction(
    text: String,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 价格头部：车系标题、价格行（首付、月供）以及差价说明。
 */
@Composable
private fun InfoPriceHeader(
    bill: InfoBill,
    isBids: Boolean,
    state: InfoPriceState,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 0.dp)) {
        // The title comes from carSystemTitle; for example, billType "新车" with carSystem X gives
        // "新车丨X".
        Text(
            text = bill.carSystemTitle(),
            modifier = Modifier.padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            // 竞价且尚无账单时不显示价格
            if (!isBids || bill.billId != 0L) {
                PriceText(
                    state.price,
                    state.priceUnit,
                    state.priceImg
                )
            }

            // The down payment and monthly lines appear only when the price state's external
            // bidding flag is set, and each also needs its own bill switch to equal "是".
            if(state.checkExternalBiddingPrice){
                Row(modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically){
                    if(bill.showDownPayment == "是"){
                        // Any zero, "0" or the saved "0.00", gets the zero-down wording. For "3"
                        // the text is "首付3万左右".
                        val downText = when(bill.firstPay.toDoubleOrNull()){
                            0.0 -> "零首付购车"
                            else -> "首付${bill.firstPay}万左右"
                        }

                        // A firstPay that is not a number goes to the else branch and is shown as
                        // written, so "3-5" gives "首付3-5万左右".
                        Text(
                            text = downText,
                            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 7.5.dp, bottom = 0.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = 13.sp,
                            lineHeight = 14.sp
                        )
                    }

                    if(bill.showMonthlyInstallment == "是"){
                        // monthMoneyText picks the amount; if that amount is blank, the
                        // surrounding words are still printed.
                        val monthText = "月供${bill.monthMoneyText()}元左右"
                        Text(
                            text = monthText,
                            color = Color(0xFF279F45),
                            fontSize = 13.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
        }

        // The reference-price lines always follow the price row, even when the price itself is
        // hidden.
        PriceDiffLines(state)
    }
}

@Composable
private fun PriceText(
    price: String,
    unit: String,
    icon: String,
) {
    // The order of branches matters: blank comes first, then the "-1" value shown as "面议", then
    // the normal price display.
    when {
        price.isBlank() -> Text(
            text = "暂未标价",
            modifier = Modifier,
            color = Color(0xFFC40000),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp
        )

        price == "-1" -> {
            Text(
                text = "面议",
                modifier =Modifier,
                color = Color(0xFFC40000),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp
            )
        }

        else -> {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank icon URL skips the image entirely instead of loading an empty model.
                if (icon.isNotBlank()) {
                    AsyncImage(
                        model = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .width(38.4.dp)
                            .height(24.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                Text(
                    text = price,
                    modifier = Modifier,
                    color = Color(0xFFC40000),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 31.sp
                )
                // The unit is pinned to the bottom of the row and lifted 4dp, so it lines up low
                // beside the larger price text.
                Text(
                    text = unit,
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .padding(start = 5.dp, bottom = 4.dp),
                    color = Color(0xFFC40000),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

/**
 * newPrice takes precedence: when its show flag is set it is the only line drawn and the other
 * three are skipped. Otherwise carPrice, zhidaojia and newEnergy share one row in that order, each
 * only if its show flag is set. The second text appears only with show2, and a null price2 becomes
 * empty.
 */
@Composable
private fun PriceDiffLines(state: InfoPriceState) {
    val newPrice = state.newPrice
    if (newPrice.show) {
        PriceDiffRow(
            "新车价:${newPrice.price1}",
            if (newPrice.show2) newPrice.price2 ?: "" else ""
        )
        return
    }
    Row(
        modifier = Modifier
            .padding(top = 2.5.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (state.carPrice.show) {
            PriceDiffInline(
                "新车含税价:${state.carPrice.price1}万",
                if (state.carPrice.show2) state.carPrice.price2 ?: "" else ""
            )
        }
        if (state.zhidaojia.show) {
            PriceDiffInline(
                "新车指导价:${state.zhidaojia.price1}万",
                if (state.zhidaojia.show2) state.zhidaojia.price2 ?: "" else ""
            )
        }
        if (state.newEnergy.show) {
            PriceDiffInline(
                "新车价:${state.newEnergy.price1}万",
                if (state.newEnergy.show2) state.newEnergy.price2 ?: "" else ""
            )
        }
    }
}

/**
 * Wraps a single inline pair in its own row, with the same 2.5dp top padding as the shared row.
 */
@Composable
private fun PriceDiffRow(typeLine: String, middle: String) {
    Row(
        modifier = Modifier
            .padding(top = 2.5.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PriceDiffInline(typeLine, middle)
    }
}

/**
 * Emits the label, a 1dp vertical rule and the second text as siblings into the caller's row. The
 * rule is drawn even when the second text is empty.
 */
@Composable
private fun PriceDiffInline(
    typeLine: String,
    middle: String,
) {
    Text(
        text = typeLine,
        modifier = Modifier,
        color = Color(0xFF999999),
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )
    Box(
        modifier = Modifier
            .height(11.92.dp)
            .padding(start = 5.dp, end = 5.dp)
            .padding(top = 1.43.dp, bottom = 1.5.dp)
            .width(1.dp)
            .background(Color(0xFFEFEFEF))
    )
    Text(
        text = middle,
        modifier = Modifier,
        color = Color(0xFF444444),
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )
}

/**
 * The config link in the title is offered only for "私家车" listings. The three top metrics have
 * equal weights, and the outer two are padded 20dp inward.
 */
@Composable
private fun BasicInfoCard(
    bill: InfoBill,
    onConfigClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InfoSectionTitle(
            title = "基础信息",
            withConfig = bill.carType == "私家车",
            onConfigClick = onConfigClick,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .heightIn(min = 65.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TopInfoMetric(
                value = bill.firstLicenceDate.itemTextValue(),
                label = "首次上牌",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp),
            )
            TopInfoMetric(
                value = bill.vehicleMileage.itemTextValue(),
                label = "表显里程",
                modifier = Modifier.weight(1f),
                alignment = Alignment.CenterHorizontally,
            )
            // For new-energy types the third metric shows the energy type under "能源类型"; otherwise
            // it shows the emission standard under "排放标准".
            TopInfoMetric(
                value = bill.energyOrEmissionValue().itemTextValue(),
                label = bill.energyOrEmissionLabel(),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 20.dp),
                alignment = Alignment.End,
            )
        }
        BasicInfoRows(bill = bill)
    }
}

// A column that stacks a bold value line above a smaller grey label line,
// aligned by the given horizontal alignment.
@Composable
private fun TopInfoMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    alignment: Alignment.Horizontal = Alignment.Start
) {
    // Both texts fill the column width, so their textAlign, not the column alignment, decides
    // where they sit; this mapping keeps the two in step. Alignments other than End and
    // CenterHorizontally fall back to Start.
    val textAlign = when (alignment) {
        Alignment.End -> TextAlign.End
        Alignment.CenterHorizontally -> TextAlign.Center
        else -> TextAlign.Start
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = alignment
    ) {
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = textAlign,
            lineHeight = 17.sp
        )
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 12.sp,
            textAlign = textAlign,
            lineHeight = 14.sp
        )
    }
}

// The basic information rows of a car detail page, split into a left and a right column.
@Composable
private fun BasicInfoRows(bill: InfoBill) {
    // The rows are rebuilt from the bill on every recomposition; nothing here is remembered.
    val leftRows = mutableListOf<BasicInfoRow>()
    val rightRows = mutableListOf<BasicInfoRow>()

    // The branches are checked in this order: pure electric and hydrogen private cars, then
    // plug-in, plug-in hybrid and range-extended ones, then other private cars, trucks and
    // motorcycles. Any other carType leaves both columns empty, but the padded row is still drawn.
    if (bill.carType == "私家车" && (bill.energyType == "纯电动" || bill.energyType == "氢燃料")) {
        leftRows.add(BasicInfoRow("新车纯电续航", bill.batteryLife, labelWidth = 85f, valueMarginLeft = 5f))
        leftRows.add(BasicInfoRow("驱动方式", bill.driveMode))
        leftRows.addAll(commonInsuranceRows(bill))
        // A battery form takes the place of the transfer-count row. With neither, the left column
        // ends after the insurance rows.
        if (bill.huandian.isNotBlank()) {
            leftRows.add(BasicInfoRow("电池形式", bill.huandian))
        } else if (bill.showTransferTimes) {
            leftRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
        }
        rightRows.addAll(electricRightRows(bill))
    } else if (bill.carType == "私家车" && (bill.energyType == "插电式" || bill.energyType == "插电式混动" || bill.energyType == "增程式")) {
        leftRows.add(BasicInfoRow("新车纯电续航", bill.batteryLife, labelWidth = 85f, valueMarginLeft = 5f))
        leftRows.add(BasicInfoRow("发动机", bill.carMotor))
        leftRows.addAll(commonInsuranceRows(bill))
        if (bill.huandian.isNotBlank()) {
            leftRows.add(BasicInfoRow("电池形式", bill.huandian))
        } else if (bill.showTransferTimes) {
            leftRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
        }
        rightRows.addAll(electricRightRows(bill))
    } else if (bill.carType == "私家车") {
        leftRows.add(BasicInfoRow("排量变速", bill.motorGearbox))
        leftRows.add(BasicInfoRow("车辆性质", bill.useProperty))
        leftRows.addAll(commonInsuranceRows(bill))
        rightRows.add(BasicInfoRow("车所在地", bill.carLocationText()))
        // The plate location is shown in red when its text differs from the car location text.
        rightRows.add(BasicInfoRow("车牌属地", bill.plateLocationText(), bill.carLocationText() != bill.plateLocationText()))
        rightRows.add(BasicInfoRow("外观内饰", bill.carColor))
        // Transfer times sit here when enabled; otherwise an invisible row is added at the end.
        // Either way the right column has five rows.
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        rightRows.add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
        if (!bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    } else if (bill.carType == "卡车货车") {
        if (bill.truckType != "挂车") {
            // Trailers get no power row. Horsepower "纯电动" with actuator "6x4" gives "纯电动 6x4",
            // "460" gives "460马力 6x4", and a blank horsepower gives just the actuator.
            leftRows.add(BasicInfoRow("马力驱动", buildString {
                if (bill.horsepower == "纯电动") append("纯电动 ")
                else if (bill.horsepower.isNotBlank()) append("${bill.horsepower}马力 ")
                append(bill.truckActuator)
            }))
        }
        // Each truck type adds its own specification rows. A type not listed here gets only the
        // power row and the insurance rows.
        if (bill.truckType == "挂车") leftRows.add(BasicInfoRow("挂车悬挂", "${bill.trailerType} ${bill.suspendType}"))
        if (bill.truckType == "牵引车") leftRows.add(BasicInfoRow("牵引质量", if (bill.tractionWeight.isNotBlank()) "${bill.tractionWeight}吨" else "-"))
        if (bill.truckType == "载货车" || bill.truckType == "自卸车" || bill.truckType == "皮卡") leftRows.add(BasicInfoRow("额定载重", "${bill.ratedWeight}吨"))
        if (bill.truckType == "挂车") leftRows.add(BasicInfoRow("轴数", bill.axlesNumber))
        if (bill.truckType == "搅拌车") leftRows.add(BasicInfoRow("方量", "${bill.truckMeasure}方"))
        if (bill.truckType == "面包车/轻客") leftRows.add(BasicInfoRow("准乘人数", bill.truckSeating))
        leftRows.addAll(commonInsuranceRows(bill))
        rightRows.add(BasicInfoRow("车所在地", bill.carLocationText()))
        rightRows.add(BasicInfoRow("车牌属地", bill.plateLocationText(), bill.carLocationText() != bill.plateLocationText()))
        rightRows.add(BasicInfoRow("外观颜色", bill.carColor))
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        rightRows.add(BasicInfoRow("钥匙数量", bill.keysCount))
        if (!bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    } else if (bill.carType == "摩托车") {
        // Motorcycles put every specification in the left column, and the locations, dates and
        // insurance in the right.
        leftRows.add(BasicInfoRow("发动机", bill.carMotor))
        leftRows.add(BasicInfoRow("变速箱", bill.carGearbox))
        leftRows.add(BasicInfoRow("车辆类别", bill.cartype))
        leftRows.add(BasicInfoRow("车辆性质", bill.useProperty))
        leftRows.add(BasicInfoRow("外观颜色", bill.carColor))
        leftRows.add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
        if (bill.showTransferTimes) leftRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        rightRows.add(BasicInfoRow("车所在地", bill.carLocationText()))
        rightRows.add(BasicInfoRow("车牌属地", bill.plateLocationText(), bill.carLocationText() != bill.plateLocationText()))
        rightRows.add(BasicInfoRow("报废日期", bill.scrapDate))
        rightRows.add(BasicInfoRow("年检到期", bill.annualInspection))
        rightRows.add(BasicInfoRow("交强险", bill.compulsoryInsurance))
        rightRows.add(BasicInfoRow("商业险", bill.commercialInsurance))
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    }

    // Two equal-width columns; each entry becomes an InfoItem that carries its label width, value
    // margin, highlight flag and ghost flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 9.dp, end = 10.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            leftRows.forEach { row ->
                InfoItem(
                    label = row.label,
                    value = row.value,
                    highlight = row.highlight,
                    ghost = row.ghost,
                    labelWidth = row.labelWidth,
                    valueMarginLeft = row.valueMarginLeft
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            rightRows.forEach { row ->
                InfoItem(
                    label = row.label,
                    value = row.value,
                    highlight = row.highlight,
                    ghost = row.ghost,
                    labelWidth = row.labelWidth,
                    valueMarginLeft = row.valueMarginLeft
                )
            }
        }
    }
}

/**
 * The label has a fixed width, 57.5dp by default and 85dp for the battery-range label, and the
 * value takes the rest of the row. Blank values show as "-".
 */
@Composable
private fun InfoItem(
    label: String,
    value: String,
    highlight: Boolean = false,
    ghost: Boolean = false,
    labelWidth: Float = 57.5f,
    valueMarginLeft: Float = 5f
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 29.dp)
            // A ghost row keeps its space in the layout but is not visible.
            .alpha(if (ghost) 0f else 1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = 13.sp,
            lineHeight = 15.sp
        )
        Text(
            text = value.itemTextValue(),
            modifier = Modifier
                .weight(1f)
                .padding(start = valueMarginLeft.dp),
            color = if (highlight) Color(0xFFC40000) else colorResource(id = R.color.color_272727),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 15.sp
        )
    }
}

@Composable
private fun ReportEntryCard(
    bill: InfoBill,
    onClaimSettlementClick: () -> Unit,
    onMaintenanceClick: () -> Unit,
    onMileagerecordClick: () -> Unit,
    onBatteryReportClick: () -> Unit
) {
    // An entry needs both its show switch and a non-blank record id. The order is fixed: claim
    // settlement, maintenance, mileage record, battery report.
    val entries = buildList {
        if (bill.showCustomerMaintain2 && bill.claimSettlement.isNotBlank()) {
            add(ReportEntry(R.drawable.maintain_icon, "\u51fa\u9669\u8bb0\u5f55", onClaimSettlementClick))
        }
        if (bill.showCustomerMaintain && bill.maintenance.isNotBlank()) {
            add(ReportEntry(R.drawable.maintenance_icon, "\u7ef4\u4fdd\u8bb0\u5f55", onMaintenanceClick))
        }
        if (bill.showCustomerMileagerecord && bill.mileagerecord.isNotBlank()) {
            add(ReportEntry(R.drawable.mileagerecord, "\u91cc\u7a0b\u8bb0\u5f55", onMileagerecordClick))
        }
        if (bill.showCustomerBattery && bill.batteryReport.isNotBlank()) {
            add(ReportEntry(R.drawable.battery, "\u7535\u6c60\u62a5\u544a", onBatteryReportClick))
        }
    }

    // With no entries the card is not drawn at all, so no empty white box appears.
    if (entries.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Dividers go only between entries, so n entries get n - 1 dividers.
        entries.forEachIndexed { index, entry ->
            if (index > 0) Divider()
            ReportEntryRow(entry = entry)
        }
    }
}

// Tappable row with an icon, a title and a "view" hint followed by an arrow icon.
@Composable
private fun ReportEntryRow(entry: ReportEntry) {
    // The whole 50dp row is the tap target. SpaceBetween pushes the icon-and-title group and the
    // hint group to opposite ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = entry.onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(entry.icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(20.dp)
            )
            Text(
                text = entry.title,
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = 15.sp
            )
        }
        Row(
            modifier = Modifier.padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "点击查看",
                modifier = Modifier.padding(end = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = 14.sp
            )
            Icon(
                "\ueac3",
                12f,
                colorResource(R.color.color_A9A9A9)
            )
        }
    }
}

@Composable
private fun IntroduceCard(introduce: String) {
    // A blank introduction draws nothing, not even the section title.
    if (introduce.isBlank()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InfoSectionTitle("车辆介绍")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 14.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each source line becomes one Text or one bracket row, and empty lines still produce
            // a Text.
            introduce.introduceLineViews().forEach { line ->
                if (line.hasBracketPair) {
                    // Opening bracket in its own column so wrapped text stays indented after it
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "【",
                            modifier = Modifier.padding(start = 0.dp),
                            color = colorResource(R.color.color_272727),
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                        Text(
                            text = line.bracketRemainderText,
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.color_272727),
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                    }
                } else {
                    Text(
                        text = line.lineText,
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_272727),
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * The two styles differ only in the image. The full-width image is the tap target.
 */
@Composable
private fun DetectionReportTip(useAccidentStyle: Boolean, onClick: () -> Unit) {
    Image(
        painter = painterResource(
            id = if (useAccidentStyle) R.drawable.report_tip3 else R.drawable.report_tip2
        ),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.FillWidth
    )
}

/**
 * Draws rows of thumbnails that are already grouped, under a section title. Tapping a thumbnail
 * passes its URL and the section's type to onImageClick, the same pair of values that
 * openImagePreview takes as url and type.
 */
@Composable
internal fun ImageSection(
    title: String,
    rows: List<List<InfoRenderImageItem>>,
    type: Int,
    forMain: Boolean,
    imgListLength: Int,
    onImageClick: (String, Int) -> Unit,
    withConfig: Boolean = false,
    onConfigClick: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InfoSectionTitle(title, withConfig, onConfigClick)

        rows.forEachIndexed { groupIndex, group ->
            // On the main view, long image lists (100+) only show their first six rows.
            val shouldHideGroup = forMain && imgListLength >= 100 && groupIndex >= 6
            if (!shouldHideGroup) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Video items are skipped here. Each thumbnail takes an equal share of the row
                    // at a 4:3 aspect ratio, and its click lambda is remembered per item and type.
                    group.filter { it.type != "video" }.forEach { item ->
                        ImageThumb(
                            src = item.url,
                            objectFit = ContentScale.Crop,
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(4f / 3f)
                                .clickable(onClick = remember(onImageClick, item, type) {
                                    { onImageClick(item.url, type) }
                                }),
                        )
                    }
                    // A one-item group gets a spacer with almost no weight beside it, so its
                    // thumbnail still takes nearly the whole row, less the 8dp spacing.
                    if (group.size == 1) {
                        Spacer(Modifier.weight(0.0001f))
                    }
                }
                // Each shown row is followed by an 8dp gap; hidden rows add no gap.
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

// End-of-content marker: a short line on each side of a "no more" label.
@Composable
private fun EndLine() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(25.dp)
                .height(1.dp)
                .background(colorResource(id = R.color.color_C4C4C4))
        )
        Text(
            "没有更多了",
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        Box(
            modifier = Modifier
                .width(25.dp)
                .height(1.dp)
                .background(colorResource(id = R.color.color_C4C4C4))
        )
    }
}

@Composable
internal fun BottomContactBar(
    uinfo: InfoUinfo,
    showStoreEntry: Boolean,
    wxButtonText: String,
    phoneButtonText: String,
    onStoreClick: () -> Unit,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background comes before navigationBarsPadding, so it also fills the system navigation
    // inset, while the 64dp height and inner padding apply to the area above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
            .height(64.dp)
            .padding(top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With the store entry the buttons start after 25dp plus 44dp plus 20dp. Without it, a
        // 15dp gap matches the spacer at the right edge.
        if (showStoreEntry) {
            Column(
                modifier = Modifier
                    .padding(start = 25.dp)
                    .width(44.dp)
                    .height(42.dp)
                    .clickable(onClick = onStoreClick),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tabbar_minishop),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    text = "店铺",
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            }
            Spacer(modifier = Modifier.width(20.dp))
        } else {
            Spacer(modifier = Modifier.width(15.dp))
        }

        // The wx button is left out when wx is blank, and the phone button then takes all the
        // remaining width.
        if (uinfo.wx.isNotBlank()) {
            ContactButton(
                text = wxButtonText,
                background = Brush.linearGradient(listOf(Color(0xFFF68B00), Color(0xFFF68B00))),
                onClick = onWxClick,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(10.dp))
        }

        ContactButton(
            text = phoneButtonText,
            background = Brush.horizontalGradient(
                colors = listOf(Color(0xFFA90000), Color(0xFFC40000))
            ),
            onClick = onPhoneClick,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(15.dp))
    }
}

@Composable
private fun ContactButton(
    text: String,
    background: Brush,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A 21dp corner on a 42dp height gives fully round ends. Clipping before background and
    // clickable keeps both the fill and the ripple inside that shape.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun WxOverlay(url: String, onDismiss: () -> Unit) {
    // A dim layer covers the screen. The image itself is not clickable, so a tap anywhere, on the
    // image as well, reaches this box and dismisses the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x33000000))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The QR image is requested with a 2048 by 2048 bound through safeAsyncImageModel and
        // fitted into 88% of the screen in each direction.
        AsyncImage(
            model = safeAsyncImageModel(url, maxWidth = 2048, maxHeight = 2048),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.88f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun Divider() {
    // Takes 0.8667 of the parent's width; the report card's column aligns it to the start.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8667f)
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC)),
    )
}

/**
 * A non-blank monthMoney wins. Otherwise stages picks month1, month2 or month3 for "一成", "二成" and
 * "三成", and any other value, blank included, gives month0.
 */
private fun InfoBill.monthMoneyText(): String {
    return when {
        monthMoney.isNotBlank() -> monthMoney
        stages == "一成" -> month1
        stages == "二成" -> month2
        stages == "三成" -> month3
        else -> month0
    }
}

/**
 * billType "二手车" gets no prefix. Any other type gets its billType followed by "丨", except a truck
 * with billType "抵押车", which is labelled "不能过户车" instead. Trucks also put truckType and a space
 * before carSystem.
 */
private fun InfoBill.carSystemTitle(): String {
    val billPart = if (billType == "二手车") {
        ""
    } else {
        val title = if (carType == "卡车货车" && billType == "抵押车") {
            "不能过户车"
        } else {
            billType
        }
        "${title}丨"
    }
    return billPart + if (carType == "卡车货车") "$truckType $carSystem" else carSystem
}

private fun InfoBill.energyOrEmissionLabel(): String {
    return if (energyType.isNewEnergyType()) "能源类型" else "排放标准"
}

/**
 * "插电式混动" is shortened to "插电式". Other new-energy values are shown trimmed, and anything else
 * shows environmentalStandard.
 */
private fun InfoBill.energyOrEmissionValue(): String {
    return when {
        energyType.isNewEnergyType() && energyType.trim() == "插电式混动" -> "插电式"
        energyType.isNewEnergyType() -> energyType.trim()
        else -> environmentalStandard
    }
}

/**
 * The value is trimmed, then must match one of the five names exactly; any other text, blank
 * included, is not a new-energy type.
 */
private fun String.isNewEnergyType(): Boolean {
    val energy = trim()
    return energy == "纯电动" || energy == "氢燃料" || energy == "插电式" || energy == "插电式混动" || energy == "增程式"
}

internal fun InfoBill.carLocationText(): String {
    return formatLocation(carProvince, carLocation)
}

internal fun InfoBill.plateLocationText(): String {
    return formatLocation(province, location)
}

/**
 * A blank location gives an empty string, even when a province is present.
 */
private fun formatLocation(province: String, location: String): String {
    if (location.isBlank()) return ""
    // These names are shown on their own, without the province.
    if (location in setOf("北京", "重庆", "天津", "上海", "香港", "澳门", "台湾")) {
        return location
    }
    // The lengths of both parts are added; above 7, the location is cut to 3 characters plus
    // "...". "广东" with "广州" (4) gives "广东 广州", and "内蒙古自治区" with "呼和浩特" (10) gives "内蒙古自治区
    // 呼和浩...".
    return if (province.length + location.length > 7) {
        "$province ${location.take(3)}..."
    } else {
        "$province $location"
    }
}

/**
 * A video, when present, comes first. Its cover is the first image's URL, or a snapshot query on
 * the video URL when there are no images. Every image follows, so a video with two images gives
 * three items, and the first image appears both as the cover and as its own slide.
 */
internal fun InfoBill.buildBanners(): List<InfoBannerItem> {
    val items = mutableListOf<InfoBannerItem>()
    if (carVideo.isNotBlank()) {
        val cover = carImg.list.firstOrNull()?.url
            ?: "$carVideo?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
        items += InfoBannerItem(type = "video", url = cover, videoUrl = carVideo)
    }
    carImg.list.forEach { image ->
        items += InfoBannerItem(type = "img", url = image.url, videoUrl = "")
    }
    return items
}

internal fun InfoBill.buildMainImages(): List<InfoRenderImageItem> {
    val list = carImg.list
    val items = mutableListOf<InfoRenderImageItem>()
    if (list.isNotEmpty() || carVideo.isNotBlank()) {
        if (carVideo.isNotBlank()) {
            val url = list.firstOrNull()?.url ?: carVideo
            // A cover taken from an image uses the mid preview style; a cover built from the video
            // URL uses the snapshot query instead.
            val oss = if (list.isNotEmpty()) {
                "?x-oss-process=style/preview-mid"
            } else {
                "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
            }
            items += InfoRenderImageItem(url = url, type = "video", style = "one", oss = oss)
        } else {
            items += InfoRenderImageItem(
                url = list.first().url,
                type = "img",
                style = "one",
                oss = "?x-oss-process=style/preview-mid",
            )
        }
    }
    list.forEachIndexed { index, image ->
        val style = getMainImageStyle(index, list.size)
        val item = InfoRenderImageItem(
            url = image.url,
            type = "img",
            style = style,
            oss = if (style == "one") "?x-oss-process=style/preview-mid" else "?x-oss-process=style/preview-w500",
        )
        // Without a video, the first styled image replaces the earlier first item, so it is not
        // listed twice. With a video, the first image stays as the cover and is also added again.
        // Three images give three items without a video and four with one.
        if (index == 0 && carVideo.isBlank() && items.isNotEmpty()) {
            items[0] = item
        } else {
            items += item
        }
    }
    return items
}

/**
 * Styles each image from its position and the list size through getReportStyle. Single images get
 * the mid preview style and paired ones the w500 style.
 */
internal fun List<InfoImageItem>.buildReportList(
    firstEvenCount: Int,
    firstOddCount: Int,
    allSingleThreshold: Int,
): List<InfoRenderImageItem> {
    return mapIndexed { index, image ->
        val style = getReportStyle(index, size, firstEvenCount, firstOddCount, allSingleThreshold)
        InfoRenderImageItem(
            url = image.url,
            type = "img",
            style = style,
            oss = if (style == "one") "?x-oss-process=style/preview-mid" else "?x-oss-process=style/preview-w500",
        )
    }
}

/**
 * Below 100 images every image is "one". From 100 up, the first 12 (even total) or 13 (odd total)
 * stay single, which leaves an even number to pair as left then right. A total of 100 gives index
 * 12 left and 13 right; 101 gives 13 left and 14 right.
 */
private fun getMainImageStyle(index: Int, total: Int): String {
    if (total < 100) return "one"
    val single = if (total % 2 == 0) index < 12 else index < 13
    if (single) return "one"
    return if (total % 2 == 0) {
        if ((index - 1) % 2 == 0) "right" else "left"
    } else {
        if (index % 2 == 0) "right" else "left"
    }
}

/**
 * Uses the same scheme as getMainImageStyle, with the threshold and the single counts passed in.
 * The pairs start with left only when firstEvenCount is even and firstOddCount is odd, because the
 * first paired index then lands on the left branch.
 */
private fun getReportStyle(
    index: Int,
    total: Int,
    firstEvenCount: Int,
    firstOddCount: Int,
    allSingleThreshold: Int,
): String {
    if (total < allSingleThreshold) return "one"
    val single = if (total % 2 == 0) index < firstEvenCount else index < firstOddCount
    if (single) return "one"
    return if (total % 2 == 0) {
        if ((index - 1) % 2 == 0) "right" else "left"
    } else {
        if (index % 2 == 0) "right" else "left"
    }
}

/**
 * Every "one" item becomes its own row, in order. All other items are gathered and added
 * afterwards in pairs, wherever they sat in the input. [one, left, one, right, left] gives [one],
 * [one], [left, right], [left]; an odd leftover makes a final one-item row.
 */
internal fun List<InfoRenderImageItem>.buildImageRows(): List<List<InfoRenderImageItem>> {
    val rows = mutableListOf<List<InfoRenderImageItem>>()
    val cache = mutableListOf<InfoRenderImageItem>()
    forEach { item ->
        if (item.style == "one") {
            rows += listOf(item)
        } else {
            cache += item
        }
    }
    for (i in cache.indices step 2) {
        // toList copies each window, so the rows are not views into cache.
        rows += cache.subList(i, minOf(i + 2, cache.size)).toList()
    }
    return rows
}

private fun String.introduceLineViews(): List<IntroduceLineView> {
    if (isBlank()) return emptyList()
    // Windows and old Mac line endings are turned into \n before splitting, so any line ending
    // gives the same lines. A blank text gives no lines at all.
    return replace("\r\n", "\n").replace("\r", "\n").split("\n").mapIndexed { index, original ->
        val line = original.trimLeadingSpaces()
        // Index 0 holds "【", so any later "】" passes the indexOf > 0 test.
        val isBracketLine = line.startsWith("【") && line.indexOf("】") > 0
        val text = if (isBracketLine) {
            val end = line.indexOf("】") + 1
            // Spaces after the closing bracket are removed: "  【亮点】  原版" becomes "【亮点】原版". Its
            // remainder, "亮点】原版", is what the bracket row prints after its own "【".
            line.substring(0, end) + line.substring(end).trimLeadingSpaces()
        } else {
            line
        }
        // Keys depend on position, so adding or removing an earlier line shifts every later key.
        IntroduceLineView(
            key = "introduce_line_$index",
            lineText = text,
            hasBracketPair = isBracketLine,
            bracketRemainderText = if (isBracketLine && text.isNotEmpty()) text.substring(1) else "",
        )
    }
}

/**
 * Strips only leading ASCII spaces, tabs and the full-width space; other whitespace and trailing
 * spaces stay.
 */
private fun String.trimLeadingSpaces(): String {
    var index = 0
    while (index < length && (this[index] == ' ' || this[index] == '\t' || this[index] == '　')) {
        index += 1
    }
    return substring(index)
}

/**
 * Returns the trimmed text, or "-" when nothing is left.
 */
private fun String.itemTextValue(): String {
    return trim().ifBlank { "-" }
}

/**
 * Always gives two decimals with rounding: 3.456 gives "3.46" and 2.0 gives "2.00".
 */
internal fun Double.fixed2(): String {
    return String.format("%.2f", this)
}

/**
 * Whole numbers lose the decimal part, so 5.0 gives "5". Other values are formatted to two
 * decimals, then trailing zeros and a bare dot are dropped, so 3.10 gives "3.1" and 0.001 gives
 * "0".
 */
internal fun Double.roundText(): String {
    return if (this % 1.0 == 0.0) {
        toLong().toString()
    } else {
        "%.2f".format(this).trimEnd('0').trimEnd('.')
    }
}

/**
 * Positive values read as a saving, and zero or negative ones as higher: 1.5 gives "省1.50万", -0.3
 * gives "高0.30万" and 0.0 gives "高0.00万". NaN gives an empty string.
 */
internal fun Double.diffText(): String {
    if (isNaN()) return ""
    val prefix = if (this > 0) "省" else "高"
    return "$prefix${abs(this).fixed2()}万"
}

/**
 * Only URLs that contain ".pdf", in any case, are wrapped: the whole URL is form-encoded as UTF-8
 * and passed as the url parameter of a web PDF viewer page. Other URLs come back unchanged.
 */
private fun String.toWebPdfUrl(): String {
    if (!contains(".pdf", ignoreCase = true)) return this
    val encoded = URLEncoder.encode(this, "UTF-8")
    return "https://www.car-market.example/pdf/pdf.html?url=$encoded"
}

/**
 * Turns the images into plain url/type maps, one per image, in the same order.
 */
internal fun List<InfoImageItem>.toRouteList(): List<Map<String, Any?>> {
    return map { image ->
        mapOf(
            "url" to image.url,
            "type" to image.type,
        )
    }
}

private fun Map<String, Any?>.toInfoPageParams(): InfoPageParams {
    // Params may arrive wrapped in a "data" object.
    val root = this["data"].asMap() ?: this
    // Each flag reads its camelCase key first and uses the snake_case key only as the fallback, so
    // {"is_bids": "1"} gives isBids true, while a readable camelCase value overrides it. Unset
    // flags default to false for isBids and showBackButton and to true for the other three.
    return InfoPageParams(
        bill = root["bill"].toInfoBill(),
        shop = root["shop"].toInfoShop(),
        isBids = root["isBids"].asBoolean(root["is_bids"].asBoolean()),
        showBannerActions = root["showBannerActions"].asBoolean(root["show_banner_actions"].asBoolean(true)),
        showBackButton = root["showBackButton"].asBoolean(root["show_back_button"].asBoolean()),
        showSoldBadge = root["showSoldBadge"].asBoolean(root["show_sold_badge"].asBoolean(true)),
        showStoreEntry = root["showStoreEntry"].asBoolean(root["show_store_entry"].asBoolean(true)),
        wxButtonText = root["wxButtonText"].asString("微信聊"),
        phoneButtonText = root["phoneButtonText"].asString("打电话"),
    )
}

/**
 * An InfoBill is returned as it is. Anything that is not a Map, a JSONObject or JSON object text
 * gives a default InfoBill, and each field is coerced by the as* helpers, so missing or null keys
 * become "", 0, false or an empty image list instead of failing.
 */
private fun Any?.toInfoBill(): InfoBill {
    if (this is InfoBill) return this
    val item = asMap() ?: return InfoBill()
    return InfoBill(
        billId = item["billId"].asLong(),
        sbId = item["sbId"].asLong(),
        carImg = item["carImg"].toInfoImageList(),
        carVideo = item["carVideo"].asString(),
        saleStatus = item["saleStatus"].asString(),
        shopPrice = item["shopPrice"].asString(),
        externalBiddingPrice = item["externalBiddingPrice"].asString(),
        hallShopPrice = item["hallShopPrice"].asString(),
        hallPrice = item["hallPrice"].asString(),
        floorPrice = item["floorPrice"].asString(),
        priceType = item["priceType"].asString(),
        hallPriceType = item["hallPriceType"].asString(),
        showDownPayment = item["showDownPayment"].asString(),
        firstPay = item["firstPay"].asString(),
        showMonthlyInstallment = item["showMonthlyInstallment"].asString(),
        monthMoney = item["monthMoney"].asString(),
        month0 = item["month0"].asString(),
        month1 = item["month1"].asString(),
        month2 = item["month2"].asString(),
        month3 = item["month3"].asString(),
        stages = item["stages"].asString(),
        showNewprice = item["showNewprice"].asBoolean(),
        showZdj = item["showZdj"].asBoolean(),
        billType = item["billType"].asString(),
        carType = item["carType"].asString(),
        carSystem = item["carSystem"].asString(),
        truckType = item["truckType"].asString(),
        firstLicenceDate = item["firstLicenceDate"].asString(),
        vehicleMileage = item["vehicleMileage"].asString(),
        energyType = item["energyType"].asString(),
        environmentalStandard = item["environmentalStandard"].asString(),
        batteryLife = item["batteryLife"].asString(),
        driveMode = item["driveMode"].asString(),
        annualInspection = item["annualInspection"].asString(),
        compulsoryInsurance = item["compulsoryInsurance"].asString(),
        commercialInsurance = item["commercialInsurance"].asString(),
        huandian = item["huandian"].asString(),
        showTransferTimes = item["showTransferTimes"].asBoolean(),
        transferTimes = item["transferTimes"].asString(),
        carLocation = item["carLocation"].asString(),
        carProvince = item["carProvince"].asString(),
        location = item["location"].asString(),
        province = item["province"].asString(),
        useProperty = item["useProperty"].asString(),
        carColor = item["carColor"].asString(),
        zuowei = item["zuowei"].asLong(),
        carMotor = item["carMotor"].asString(),
        carGearbox = item["carGearbox"].asString(),
        motorGearbox = item["motorGearbox"].asString(),
        trailerType = item["trailerType"].asString(),
        suspendType = item["suspendType"].asString(),
        horsepower = item["horsepower"].asString(),
        truckActuator = item["truckActuator"].asString(),
        tractionWeight = item["tractionWeight"].asString(),
        ratedWeight = item["ratedWeight"].asString(),
        axlesNumber = item["axlesNumber"].asString(),
        truckMeasure = item["truckMeasure"].asString(),
        truckSeating = item["truckSeating"].asString(),
        keysCount = item["keysCount"].asString(),
        cartype = item["cartype"].asString(),
        scrapDate = item["scrapDate"].asString(),
        showCustomerMaintain = item["showCustomerMaintain"].asBoolean(),
        maintenance = item["maintenance"].asString(),
        showCustomerMaintain2 = item["showCustomerMaintain2"].asBoolean(),
        claimSettlement = item["claimSettlement"].asString(),
        showCustomerBattery = item["showCustomerBattery"].asBoolean(),
        batteryReport = item["batteryReport"].asString(),
        showCustomerMileagerecord = item["showCustomerMileagerecord"].asBoolean(),
        mileagerecord = item["mileagerecord"].asString(),
        introduce = item["introduce"].asString(),
        detectionReportId = item["detectionReportId"].asLong(),
        detectionReport = item["detectionReport"].asString(),
        carId = item["carId"].asString(),
        isAccident = item["isAccident"].asBoolean(),
        customizedImg = item["customizedImg"].asBoolean(),
        carConditionReportImg = item["carConditionReportImg"].toInfoImageList(),
        carStatusReportImg = item["carStatusReportImg"].toInfoImageList(),
        carFlawImg = item["carFlawImg"].toInfoImageList(),
        uinfo = item["uinfo"].toInfoUinfo(),
    )
}

/**
 * Accepts either an object with "list" and "first" keys or a bare array, given as a list, a
 * JSONArray or JSON text. Elements that are not objects are dropped, and any other input gives an
 * empty list.
 */
private fun Any?.toInfoImageList(): InfoImageList {
    if (this is InfoImageList) return this
    val map = asMap()
    if (map != null) {
        return InfoImageList(
            list = map["list"].asMapList().map { item -> item.toInfoImageItem() },
            first = map["first"].asString(),
        )
    }
    return InfoImageList(list = asMapList().map { item -> item.toInfoImageItem() })
}

private fun Map<String, Any?>.toInfoImageItem(): InfoImageItem {
    return InfoImageItem(
        url = this["url"].asString(),
        type = this["type"].asString(),
    )
}

/**
 * Coerces the seller info the same way as toInfoBill; input that is not a map gives a default
 * InfoUinfo.
 */
private fun Any?.toInfoUinfo(): InfoUinfo {
    if (this is InfoUinfo) return this
    val item = asMap() ?: return InfoUinfo()
    return InfoUinfo(
        wx = item["wx"].asString(),
        phone = item["phone"].asString(),
        portraitUrl = item["portraitUrl"].asString(),
        nickname = item["nickname"].asString(),
        userId = item["userId"].asLong(),
    )
}

/**
 * Only storeId is read. Input that is not a map gives a default InfoShop.
 */
private fun Any?.toInfoShop(): InfoShop {
    if (this is InfoShop) return this
    val item = asMap() ?: return InfoShop()
    return InfoShop(
        storeId = item["storeId"].asLong(),
    )
}

/**
 * Map keys are converted with toString, so a null key becomes "null". A JSONObject is copied one
 * level deep, and a string is parsed as a JSON object, where invalid text gives null instead of
 * throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Nested JSONObject and JSONArray values are kept as they are and converted only when asMap,
 * asMapList or asStringList reads them. JSONObject.NULL becomes a real null, and linkedMapOf keeps
 * the order in which keys() returns the keys.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            else -> value
        }
    }
    return result
}

/**
 * Elements that are not objects are skipped, and text that is not a JSON array gives an empty
 * list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
        is String -> runCatching {
            val array = JSONArray(this)
            (0 until array.length()).mapNotNull { index -> array.opt(index).asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank entries are dropped in every form. Text that parses as an array gives its non-blank
 * elements, so ["a.pdf", ""] gives [a.pdf], and numeric elements go through asString.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asString().takeIf { it.isNotBlank() }
        }
        is String -> {
            val trimmed = trim()
            if (trimmed.isBlank()) return emptyList()
            // Text that is not a JSON array is kept as a single entry.
            runCatching {
                val array = JSONArray(trimmed)
                (0 until array.length()).mapNotNull { index ->
                    array.opt(index).asString().takeIf { it.isNotBlank() }
                }
            }.getOrElse { listOf(trimmed) }
        }
        else -> emptyList()
    }
}

/**
 * Numbers and booleans use toString, so 3 gives "3" and 3.0 gives "3.0". Maps, lists and other
 * objects fall back to default, just as null does.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Decimal strings are truncated, so "12.7" gives 12. Numbers are truncated the same way, true and
 * false give 1 and 0, and non-numeric strings, null and other types give default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * A number counts as true when its integer part is nonzero, so 0.5 is false. Strings are trimmed
 * and lowercased before they are matched against the listed words, and any other word, such as
 * "maybe", gives default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
