/*
 * Builds the car details screen in Compose. Image lists and their row groupings are derived from
 * the bill once per bill. Prices and shop contact data are fetched in two effects whose failures
 * fall back to defaults. Everything is laid out as a scrolling list with a back button, a contact
 * bar and a WeChat overlay stacked above it. The row builders and the section title below feed the
 * info cards that the list renders.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.shop.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Car details page: banners, report images, price block, contact bar and the WeChat overlay.
// Loads the car prices and the shop data when the page is shown.
@Composable
fun Info(
    bill: InfoBill,
    shop: InfoShop,
    isBids: Boolean = false,
    showBannerActions: Boolean = true,
    showBackButton: Boolean = false,
    showSoldBadge: Boolean = true,
    showStoreEntry: Boolean = true,
    wxButtonText: String = "微信聊",
    phoneButtonText: String = "打电话",
    onShare: () -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>?) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val mainImages = remember(bill) { bill.buildMainImages() }
    // The condition and status reports are built with the same arguments and the flaw images with
    // different ones; each list is keyed on bill, so it is rebuilt only when a new bill arrives.
    val carConditionImgs = remember(bill) { bill.carConditionReportImg.list.buildReportList(2, 1, 3) }
    val carStatusImgs = remember(bill) { bill.carStatusReportImg.list.buildReportList(2, 1, 3) }
    val carFlawImgs = remember(bill) { bill.carFlawImg.list.buildReportList(4, 5, 6) }
    // Rows are keyed on the remembered image lists, so they regroup only when the bill produces
    // new lists, not on every recomposition.
    val mainRows = remember(mainImages) { mainImages.buildImageRows() }
    val carConditionRows = remember(carConditionImgs) { carConditionImgs.buildImageRows() }
    val carStatusRows = remember(carStatusImgs) { carStatusImgs.buildImageRows() }
    val flawRows = remember(carFlawImgs) { carFlawImgs.buildImageRows() }
    val banners = remember(bill) { bill.buildBanners() }
    // The page count is read through a lambda, so a new bill with a different number of banners
    // updates the pager without recreating its state.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    // Fallback contact taken from the current shop; it is only used when the bill carries neither
    // a WeChat id nor a phone number.
    var uinfoByShop by remember { mutableStateOf(InfoUinfo()) }
    val shopInfo = remember { mutableStateOf(ShopInfo()) }
    // The three prices start at 0.0 and stay there when the ids are missing or a call fails, so
    // the price block must treat zero as "no value".
    var newCarPrice by remember { mutableDoubleStateOf(0.0) }
    var carPrice by remember { mutableDoubleStateOf(0.0) }
    var carTax by remember { mutableDoubleStateOf(0.0) }
    // Set by onWxClick, which receives this state, and cleared by the overlay's dismiss callback.
    val showWx = remember { mutableStateOf(false) }

    // A change to any key cancels the running fetch and starts again; the three calls run one
    // after another, and each has its own runCatching, so one failure does not stop the rest.
    LaunchedEffect(bill.carId, bill.carType, bill.firstLicenceDate) {
        val carId = bill.carId.trim()
        val carType = bill.carType
        // With a blank id or type, the prices keep whatever they last held, 0.0 on first show.
        if (carId.isBlank() || carType.isBlank()) return@LaunchedEffect
        carPrice = runCatching { carService.getZhidaojia(carId, carType) }.getOrDefault(0.0)
        newCarPrice = runCatching { carService.getNewCarPrice(carId, carType) }.getOrDefault(0.0)
        // Turns a licence date into the form sent to the tax call, e.g. "2020年5月" becomes
        // "2020-5"; the placeholder "-" becomes an empty string.
        val date = bill.firstLicenceDate
            .takeIf { it != "-" }
            ?.replace("年", "-")
            ?.replace("月", "")
            ?: ""
        carTax = runCatching { carService.getCarTax(carId, carType, date) }.getOrDefault(0.0)
    }
    LaunchedEffect(shop.storeId) {
        // This call does not depend on the ids; if it fails or returns no uinfo, uinfoByShop keeps
        // its previous value.
        runCatching { shopService.getCurrentShop() }.getOrNull()?.uinfo?.let { item ->
            uinfoByShop = InfoUinfo(
                wx = item.wx,
                phone = item.phone,
                portraitUrl = item.portraitUrl,
                nickname = item.nickname,
                userId = item.userId.toLong()
            )
        }
        // userId is read when the effect starts and is not a key, so only a change of storeId
        // reruns this block.
        val userId = userService.user.userId
        val storeId = shop.storeId
        // Shop info needs both ids to be positive; otherwise shopInfo keeps its previous value (an
        // empty ShopInfo at first).
        if (storeId <= 0L || userId <= 0L) {
            return@LaunchedEffect
        }
        // A failed fetch resets shopInfo to an empty ShopInfo instead of keeping stale data.
        shopInfo.value = runCatching { shopService.getShopInfo(storeId, userId) }.getOrNull() ?: ShopInfo()
    }

    // Opens the preview over the image list of the tapped section (1 photos, 2 condition, 3 status,
    // 4 flaws).
    val previewImage = { url: String, type: Int ->
        openImagePreview(mainImages, carConditionImgs, carStatusImgs, carFlawImgs, onNavigate, url, type)
    }
    // The bill's own contact wins if either field is filled, e.g. a bill with only a phone number
    // still shows its own contact, and its empty WeChat id goes to the overlay.
    val uinfo = if (bill.uinfo.wx.isNotBlank() || bill.uinfo.phone.isNotBlank()) bill.uinfo else uinfoByShop
    // Rebuilt each time one of the fetched prices lands, so the price card can recompose up to
    // three times per load.
    val priceState = remember(bill, newCarPrice, carPrice, carTax) {
        InfoPriceState(bill = bill, newCarPrice = newCarPrice, zhidaojiaValue = carPrice, carTax = carTax)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)), contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // Banners
            item {
                // Download only navigates when the bill has car images, and passes them as the
                // "imgList" route parameter.
                InfoBanner(
                    banners, pagerState, showBannerActions, showSoldBadge, bill.saleStatus, onShare,
                    onDownload = {
                        if (bill.carImg.list.isNotEmpty()) {
                            onNavigate("pages/shop/car/download/download", mapOf("imgList" to bill.carImg.list.toRouteList()))
                        }
                    },
                    onImageClick = { banner ->
                        if (banner.type == "video") openVideo(bill, onNavigate, banner.videoUrl) else previewImage(banner.url, 1)
                    }
                )
            }

            // Report section
            if (bill.carConditionReportImg.list.isNotEmpty()) {
                // The section number passed here is the same type that previewImage uses to pick
                // the list; only the photo section passes true. The display order (condition,
                // status, photos, flaws) does not follow the type numbers.
                item { ImageSection("车况检测报告", carConditionRows, 2, false, carConditionImgs.size, previewImage) }
            }

            if (bill.carStatusReportImg.list.isNotEmpty()) {
                item { ImageSection("车辆第三方检测报告", carStatusRows, 3, false, carStatusImgs.size, previewImage) }
            }

            // Unlike the other sections, this one checks the built mainImages and not a raw bill
            // list, so it hides whenever buildMainImages yields nothing.
            if (mainImages.isNotEmpty()) {
                item { ImageSection("车辆实拍照片", mainRows, 1, true, mainImages.size, previewImage) }
            }

            if (bill.carFlawImg.list.isNotEmpty()) {
                item { ImageSection("车况瑕疵说明", flawRows, 4, false, carFlawImgs.size, previewImage) }
            }

            // 列表卡片
            infoCardsItem(bill, bill.billType == "新车", priceState, uinfo, onNavigate, scope)
            // The contact bar's room (as BottomContactBar is sized), so the last card's rows scroll out from under it.
            item { Spacer(Modifier.navigationBarsPadding().height(64.dp)) }
        }

        // Drawn after the LazyColumn in the Box, so it floats above the scrolling content; the top
        // padding is 34 dp plus 6 dp.
        if (showBackButton) {
            Box(
                modifier = Modifier
                    .padding(start = 15.dp, top = 34.dp + 6.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color(0x4D000000))
                    .clickable(onClick = onBack), contentAlignment = Alignment.Center
            ) {
                Icon("\uEAB4", 18f, Color.White)
            }
        }

        // Aligned to the bottom of the Box and drawn over the list; the trailing Spacer keeps the
        // last rows from being hidden behind it.
        BottomContactBar(
            uinfo = uinfo,
            showStoreEntry = showStoreEntry,
            wxButtonText = wxButtonText,
            phoneButtonText = phoneButtonText,
            onStoreClick = { openStore(onNavigate, shop, shopInfo) },
            onWxClick = { onWxClick(uinfo, onNavigate, showWx) },
            onPhoneClick = { makePhoneCall(uinfo) },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // Composed last, so the overlay sits above both the list and the contact bar.
        if (showWx.value) {
            WxOverlay(url = uinfo.wx, onDismiss = { showWx.value = false })
        }
    }
}

/**
 * Always returns these three rows in this order; the bill values are passed through unchanged.
 */
internal fun commonInsuranceRows(bill: InfoBill): List<BasicInfoRow> = listOf(
    BasicInfoRow("年检到期", bill.annualInspection),
    BasicInfoRow("交强险", bill.compulsoryInsurance),
    BasicInfoRow("商业险", bill.commercialInsurance),
)

/**
 * Rows come out in display order; the two optional rows depend on showTransferTimes, so at most
 * one of transfer count and battery type appears.
 */
internal fun electricRightRows(bill: InfoBill): List<BasicInfoRow> = buildList {
    add(BasicInfoRow("车所在地", bill.carLocationText()))
    // The plate row is highlighted when its text differs from the car location text, e.g. a car
    // located in one city but plated in another.
    add(
        BasicInfoRow(
            label = "车牌属地",
            value = bill.plateLocationText(),
            highlight = bill.carLocationText() != bill.plateLocationText(),
        )
    )
    add(BasicInfoRow("车辆性质", bill.useProperty))
    add(BasicInfoRow("外观内饰", bill.carColor))
    if (bill.showTransferTimes) {
        add(BasicInfoRow("过户次数", bill.transferTimes))
    }
    // A seat count of zero or less shows "-"; 5 shows "5座".
    add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
    // Battery type only shows when the transfer count is hidden
    if (!bill.showTransferTimes && bill.huandian.isNotBlank()) {
        add(BasicInfoRow("电池形式", bill.huandian))
    }
}

/**
 * Draws a section heading with an icon; with withConfig it adds a tappable "配置详情" link on the
 * right that calls onConfigClick.
 */
@Composable
internal fun InfoSectionTitle(
    title: String,
    withConfig: Boolean = false,
    onConfigClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, end = 10.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
            Text(
                title,
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (withConfig) {
            // clickable comes before padding, so the padded area around the text and arrow is
            // tappable too.
            Row(
                modifier = Modifier
                    .clickable(onClick = onConfigClick)
                    .padding(start = 10.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "配置详情",
                    modifier = Modifier.padding(end = 3.dp),
                    color = colorResource(id = R.color.color_333333),
                    fontSize = 13.sp,
                )
                Image(
                    painter = painterResource(id = R.drawable.arrow_br),
                    contentDescription = null,
                    modifier = Modifier.size(9.dp),
                )
            }
        }
    }
}
