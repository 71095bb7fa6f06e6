/*
 * Shows a full-screen preview of one poster or price-tag template for a car and lets the user
 * share or save it as an image. The page reads a JSON payload from local storage once and parses
 * it into a PreviewPosterPayload. It then picks the template by mode and selected index, and
 * rebuilds the car's render data as ShareCarMappedData so the share-car css builders can produce
 * PosterCssData. That css data is drawn scaled to fit the free area. Each action button exports
 * the same css data to a file on the IO dispatcher, then passes the path and its action code to
 * shareShopPosterImageByAction, with a busy flag letting only one export run at a time.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.car.buildShareCarDownloadCssData
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile
import cn.valrorio.shop.pages.shop.share.shop.components.poster.shareShopPosterImageByAction
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarMappedCar
import cn.valrorio.shop.services.ShareCarMappedConfigItem
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarMappedQr
import cn.valrorio.shop.services.ShareCarMappedShop
import cn.valrorio.shop.services.ShareCarMappedShopUinfo
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Share actions of shareShopPosterImageByAction: 0 friend, 1 moments, 2 system share (WeCom hint), 3 album.
private val posterPreviewActions = listOf(
    Triple(R.drawable.wx, "微信好友", 0),
    Triple(R.drawable.pyq, "朋友圈", 1),
    Triple(R.drawable.wxwork, "企业微信", 2),
    Triple(R.drawable.download_btn, "下载海报", 3),
)

/**
 * The share-car page's poster or price-tag preview. That page stores the payload under
 * sharePosterPreviewPayload (mode, the template lists and selected indexes, the car's render data)
 * and opens this page with carType and showLang; the selected template is drawn with the render
 * data as on that page, and shared or saved as an image.
 */
@Composable
fun ShopSharePreviewPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Read and parsed once per context; a missing key or an unparsable string gives an empty
    // JSONObject, so the page falls through to defaults and shows the parse-failure text instead
    // of throwing.
    val payload = remember(context) {
        val raw = StorageUtil.getInstance(context).get("sharePosterPreviewPayload", "").toString()
        previewPosterPayloadOf(runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject())
    }
    // Keyed on payload, so the css is built once and shared by the preview and every export; null
    // when the selected index has no template.
    val cssData = remember(payload) { payload.selectedCssData() }
    // Shared by all four buttons: it is set before launching and cleared in finally, so taps made
    // while an export is running are ignored.
    val busy = remember { mutableStateOf(false) }

    DisposableEffect(Unit) { HideLoadingOnDispose() }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        NavBar(
            title = if (payload.mode == "pricetag") "价签预览" else "海报预览",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
        )
        // weight(1f) gives this box the height left after the nav bar and the action row, minus
        // 15dp padding on each side; that is the area the poster is fitted into.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // cssData is null when the list for the current mode is empty or its selected index is
            // out of range.
            if (cssData == null) {
                Text(text = "海报模板解析失败", color = Color.White, fontSize = 15.sp)
            } else {
                val item = payload.selectedItem()
                // With no item the design falls back to 750x1334, and coerceAtLeast(1) keeps a
                // zero or negative size from dividing by zero below.
                val designWidth = (item?.designWidth ?: 750).coerceAtLeast(1).toFloat()
                val designHeight = (item?.designHeight ?: 1334).coerceAtLeast(1).toFloat()
                // Fitted to the width, or to the height when that would be too tall.
                val widthDp = minOf(maxWidth.value, maxHeight.value * designWidth / designHeight)
                // Example: a 360x500 dp area with a 750x1334 design gives min(360, 500*750/1334 ≈
                // 281.1) = 281.1 wide and 281.1*1334/750 = 500 tall, so height limits; in a
                // 360x700 area width 360 wins and height is about 640.
                val heightDp = widthDp * designHeight / designWidth
                // Render size is given in pixels converted through the current density, while the
                // modifier uses the same dp values, so the drawing fills exactly the laid-out box.
                SharePosterTemplateRenderComponent(
                    cssData = cssData,
                    renderWidthPx = with(density) { widthDp.dp.toPx() },
                    renderHeightPx = with(density) { heightDp.dp.toPx() },
                    modifier = Modifier.size(widthDp.dp, heightDp.dp),
                )
            }
        }
        // navigationBarsPadding keeps the buttons above the system navigation bar.
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Each Triple destructures into the drawable, the label and the action code forwarded
            // to shareShopPosterImageByAction.
            posterPreviewActions.forEach { (icon, text, action) ->
                Column(
                    modifier = Modifier.width(64.dp).clickable {
                        // Buttons stay visible when parsing failed but do nothing without css
                        // data.
                        val data = cssData ?: return@clickable
                        if (busy.value) return@clickable
                        busy.value = true
                        scope.launch {
                            Uni.showLoading("正在生成...")
                            try {
                                // The export runs on the IO dispatcher; the file base name
                                // includes carSbId, which reads as 0 when the payload lacks it.
                                val path = withContext(Dispatchers.IO) {
                                    exportPosterCssDataToFile(context, data, "share_poster_preview_${payload.carSbId}")
                                }
                                // Loading is hidden before the share or save step starts; the
                                // second hide in finally covers an export that throws.
                                Uni.hideLoading()
                                shareShopPosterImageByAction(action, path)
                            } finally {
                                Uni.hideLoading()
                                busy.value = false
                            }
                        }
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(38.dp))
                    Text(text = text, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

/**
 * Mode picks the list; getOrNull returns null for a negative or too-large index instead of
 * throwing.
 */
private fun PreviewPosterPayload.selectedItem(): PreviewPosterTemplateItem? =
    if (mode == "pricetag") pricetagItems.getOrNull(selectedPricetagIndex) else posterItems.getOrNull(selectedPosterIndex)

/**
 * The selected template drawn with the stored render data, through the share-car page's own css
 * builders; null when no template is selected.
 */
private fun PreviewPosterPayload.selectedCssData(): PosterCssData? {
    val item = selectedItem() ?: return null
    // Render data comes from the raw payload because the builders take ShareCarMappedData, whose
    // fields go far beyond the few kept in PreviewPosterRenderData.
    val mapped = raw.optJSONObject("renderData").toMappedData()
    // Null when the item has no templateData object; otherwise size is read if present and values
    // keeps every key except JSON nulls, the size object included. Example:
    // {"size":{"width":750,"height":1334},"title":"x","logo":null} gives size 750x1334 and values
    // with size and title.
    val templateData = item.raw.optJSONObject("templateData")?.let { json ->
        PosterPresetTemplateData(
            size = json.optJSONObject("size")?.let { PosterTemplateSize(it.optInt("width"), it.optInt("height")) },
            values = json.keys().asSequence().mapNotNull { key -> json.opt(key)?.takeIf { it != JSONObject.NULL }?.let { key to it } }.toMap(),
        )
    }
    // Price tags also carry customText from the raw item, empty when absent; posters are built
    // with the "poster" kind.
    return if (mode == "pricetag") {
        ShareCarPricetagPreviewItem(
            id = item.id, templateType = item.templateType, templateIndex = item.templateIndex,
            designWidth = item.designWidth, designHeight = item.designHeight, templateData = templateData,
            imageUrl = item.imageUrl, customText = item.raw.optString("customText"),
        ).buildShareCarDownloadCssData(mapped)
    } else {
        ShareCarPosterPreviewItem(
            id = item.id, templateType = item.templateType, templateIndex = item.templateIndex,
            designWidth = item.designWidth, designHeight = item.designHeight, templateData = templateData,
            imageUrl = item.imageUrl,
        ).buildShareCarDownloadCssData(mapped, "poster")
    }
}

/**
 * Every field has a fallback, so any object, even an empty one, yields a payload.
 */
private fun previewPosterPayloadOf(input: JSONObject): PreviewPosterPayload {
    // Missing renderData or car become empty objects, so the reads below give empty strings or
    // empty lists.
    val renderData = input.optJSONObject("renderData") ?: JSONObject()
    val car = renderData.optJSONObject("car") ?: JSONObject()
    // Any mode other than "pricetag" becomes "poster"; missing selected indexes read as 0, the
    // first template. Posters default to a 1334 design height and price tags to 1060, and blank
    // carType and shareLanguageCode take their defaults.
    return PreviewPosterPayload(
        mode = if (input.optString("mode") == "pricetag") "pricetag" else "poster",
        posterItems = input.optJSONArray("posterItems").objects().map { it.toTemplateItem(1334) },
        pricetagItems = input.optJSONArray("pricetagItems").objects().map { it.toTemplateItem(1060) },
        selectedPosterIndex = input.optInt("selectedPosterIndex"),
        selectedPricetagIndex = input.optInt("selectedPricetagIndex"),
        renderData = PreviewPosterRenderData(
            carTitle = car.optString("carSystem"),
            price = car.optString("price"),
            priceLabel = car.optString("priceLabel"),
            imageUrls = renderData.optJSONArray("imgList").strings(),
            qrUrl = renderData.optJSONObject("qr")?.optString("url").orEmpty(),
            storeName = renderData.optJSONObject("shop")?.optString("storeName").orEmpty(),
            configs = renderData.optJSONArray("configs").objects().map { it.optString("name") },
        ),
        userId = input.optLong("userId"),
        storeId = input.optLong("storeId"),
        carSbId = input.optLong("carSbId"),
        shareName = input.optString("shareName"),
        imageSelections = input.optJSONArray("imageSelections") ?: JSONArray(),
        configSelections = input.optJSONArray("configSelections") ?: JSONArray(),
        shopData = input.optJSONObject("shopData") ?: JSONObject(),
        sourceCar = input.optJSONObject("sourceCar") ?: JSONObject(),
        originalPrice = input.optString("originalPrice"),
        originalHallPrice = input.optString("originalHallPrice"),
        showLang = input.optBoolean("showLang"),
        carType = input.optString("carType").ifBlank { "私家车" },
        shareLanguageCode = input.optString("shareLanguageCode").ifBlank { "zh" },
        raw = input,
    )
}

/**
 * A missing designWidth is 750 and designHeight the caller's default; other numbers read 0 and
 * text reads empty. raw keeps the whole object for fields read later, such as templateData and
 * customText.
 */
private fun JSONObject.toTemplateItem(defaultHeight: Int) = PreviewPosterTemplateItem(
    id = optInt("id"),
    templateType = optString("templateType"),
    templateIndex = optInt("templateIndex"),
    designWidth = optInt("designWidth", 750),
    designHeight = optInt("designHeight", defaultHeight),
    imageUrl = optString("imageUrl"),
    width = optInt("width"),
    height = optInt("height"),
    fuzzyIndex = optInt("fuzzyIndex"),
    raw = this,
)

/**
 * A null array gives an empty list; elements that are not objects are dropped, so later positions
 * shift down.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A null array gives an empty list; blank entries are dropped.
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Reads back the render data the share-car page wrote (its ShareCarMappedData as JSON); a missing
 * field keeps the data class default.
 */
private fun JSONObject?.toMappedData(): ShareCarMappedData {
    // Null render data yields a ShareCarMappedData with all its defaults.
    if (this == null) return ShareCarMappedData()
    // Missing nested objects become empty ones, so each read below falls back to an empty string,
    // false or 0.
    val car = optJSONObject("car") ?: JSONObject()
    val shop = optJSONObject("shop") ?: JSONObject()
    val uinfo = shop.optJSONObject("uinfo") ?: JSONObject()
    val qr = optJSONObject("qr") ?: JSONObject()
    // Text fields read a missing key as an empty string, not as the data class default; only qr
    // size, storePortrait and portraitUrl use the defaults, the last two also when the stored
    // value is blank.
    fun JSONObject.text(key: String) = optString(key)
    return ShareCarMappedData(
        car = ShareCarMappedCar(
            vin = car.text("vin"), vin2 = car.text("vin2"), vinText = car.text("vinText"),
            pinpai = car.text("pinpai"), chexing = car.text("chexing"), niankuan = car.text("niankuan"),
            price = car.text("price"), oldPrice = car.text("oldPrice"), oldHallPrice = car.text("oldHallPrice"),
            newPrice = car.text("newPrice"), zhidaojiaPrice = car.text("zhidaojiaPrice"),
            newPriceForTag = car.text("newPriceForTag"), freePrice = car.text("freePrice"),
            freePriceSlash = car.text("freePriceSlash"), firstPay = car.text("firstPay"),
            firstPayVal = car.text("firstPayVal"), monthPay = car.text("monthPay"), monthPayVal = car.text("monthPayVal"),
            shoufu = car.optBoolean("shoufu"), priceLabel = car.text("priceLabel"),
            showNewprice = car.optBoolean("showNewprice"), licenceDate = car.text("licenceDate"),
            mileage = car.text("mileage"), gearbox = car.text("gearbox"), fadongji = car.text("fadongji"),
            biansuxiang = car.text("biansuxiang"), huanbaobiaozhun = car.text("huanbaobiaozhun"),
            batteryLife = car.text("batteryLife"), changkuangao = car.text("changkuangao"),
            zuoweishu = car.text("zuoweishu"), carNum = car.text("carNum"), introduce = car.text("introduce"),
            location = car.text("location"), compulsoryInsurance = car.text("compulsoryInsurance"),
            annualInspection = car.text("annualInspection"), licenceDateNoSuffix = car.text("licenceDateNoSuffix"),
            posterPriceShort = car.text("posterPriceShort"), posterPriceValue = car.text("posterPriceValue"),
            posterPriceLabel = car.text("posterPriceLabel"), posterPricePlain = car.text("posterPricePlain"),
            posterPriceNoDownPayment = car.text("posterPriceNoDownPayment"), posterPriceBlank = car.text("posterPriceBlank"),
            posterPriceUnit = car.text("posterPriceUnit"), posterPriceWanOrBlank = car.text("posterPriceWanOrBlank"),
            posterPriceWanYuanOrBlank = car.text("posterPriceWanYuanOrBlank"),
            posterPriceWanYuanDotOrBlank = car.text("posterPriceWanYuanDotOrBlank"),
            posterPriceShoufuValue = car.text("posterPriceShoufuValue"), posterPriceShoufuUnit = car.text("posterPriceShoufuUnit"),
            posterPriceShoufuDisplay = car.text("posterPriceShoufuDisplay"), posterPriceWanDisplay = car.text("posterPriceWanDisplay"),
            posterPriceYuanDisplay = car.text("posterPriceYuanDisplay"), posterPriceTagText = car.text("posterPriceTagText"),
        ),
        imgList = optJSONArray("imgList").strings(),
        qr = ShareCarMappedQr(url = qr.text("url"), size = qr.optInt("size", ShareCarMappedQr().size)),
        configs = optJSONArray("configs").objects().map { ShareCarMappedConfigItem(it.optInt("id"), it.text("name")) },
        shop = ShareCarMappedShop(
            storeId = shop.optLong("storeId"),
            storeName = shop.text("storeName"),
            storePortrait = shop.text("storePortrait").ifBlank { ShareCarMappedShop().storePortrait },
            storeBg = shop.text("storeBg"),
            storeNumber = shop.text("storeNumber"),
            uinfo = ShareCarMappedShopUinfo(
                portraitUrl = uinfo.text("portraitUrl").ifBlank { ShareCarMappedShopUinfo().portraitUrl },
                nickname = uinfo.text("nickname"),
                phone = uinfo.text("phone"),
            ),
        ),
    )
}
