/*
 * Shows a shop's business license image with a tiled watermark over it, or a grey placeholder text
 * when no license URL is known. The URL is first read synchronously from the navigation params by
 * a recursive parser. The parser accepts CorpLicenseInfo, Shop, maps, JSONObject values and JSON
 * strings, and it can look inside nested "shop" and "data" entries. A LaunchedEffect then re-reads
 * the params and falls back to the current shop from shopService. Every composable in the file
 * reads the same single string state.
 */
package cn.valrorio.shop.pages.shop.manage.corp_license

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * The grid has 12 rows of 6 tiles, or 72 images; at 69dp per tile a row spans 414dp and the rows
 * stack to 12 × 41.4 = 496.8dp.
 */
private val WatermarkRows = List(12) { it }
private val WatermarkCols = List(6) { it }
@Composable
fun ShopManageCorpLicensePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Computing the value up front lets the first frame already show a license from the params;
    // otherwise it starts empty and shows the placeholder until the effect runs.
    val state = remember { mutableStateOf(parseLicenseInfo(params)?.let { it.corpLicense }.orEmpty()) }
    // Keyed on params, so the lookup runs again only when a different params instance arrives.
    LaunchedEffect(params) {
        // Falls back to the current shop when the params carry no license
        val corpLicense = parseLicenseInfo(params)?.corpLicense.orEmpty()
        if (corpLicense.isNotBlank()) {
            state.value = corpLicense
        } else {
            // When the shop has no license either, the state becomes blank and the placeholder
            // stays visible.
            state.value = shopService.getCurrentShop()?.corpLicense.orEmpty()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "营业执照", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // isBlank treats a whitespace-only URL the same as a missing one.
            if (state.value.isBlank()) {
                EmptyLicenseState()
            } else {
                LicenseImageWithWatermark(
                    url = state.value,
                    modifier = Modifier.padding(top = 75.dp)
                )
            }
        }
    }
}
@Composable
private fun LicenseImageWithWatermark(
    url: String,
    modifier: Modifier = Modifier
) {
    // clipToBounds cuts off tiles that extend past the image, since the fixed grid can be wider or
    // taller than the box.
    Box(
        modifier = modifier
            .fillMaxWidth(0.92f)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        // FillWidth scales the height by the image's aspect ratio, and the image alone sets the
        // box height because the overlay uses matchParentSize.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // Tiles the watermark over the whole license image
        Column(
            modifier = Modifier
                .matchParentSize()
                .offset(x = (-15).dp, y = (-15).dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The whole grid is shifted 15dp up and left, so the first row and column are partly
            // clipped; rows below the image height are clipped away.
            WatermarkRows.forEach { _ ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    WatermarkCols.forEach { _ ->
                        Image(
                            painter = painterResource(R.drawable.auth_water),
                            contentDescription = null,
                            modifier = Modifier.width(69.dp).height(41.4.dp),
                            alpha = 0.28f
                        )
                    }
                }
            }
        }
    }
}
@Composable
private fun EmptyLicenseState() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无营业执照",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
    }
}
/**
 * Null, JSON null and any unsupported type give null, so the caller falls back to an empty string.
 */
private fun parseLicenseInfo(value: Any?): CorpLicenseInfo? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is CorpLicenseInfo -> value
        is Shop -> CorpLicenseInfo(corpLicense = value.corpLicense)
        is Map<*, *> -> parseLicenseInfoFromMap(value.asStringKeyMap())
        is JSONObject -> parseLicenseInfoFromMap(value.toMap())
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                null
            } else {
                // Text that is not valid JSON, or is a JSON array, throws inside runCatching and
                // yields null instead of crashing.
                runCatching { JSONObject(raw).toMap() }.getOrNull()?.let { parseLicenseInfoFromMap(it) }
            }
        }
        else -> null
    }
}
/**
 * Entries are tried in order: a non-blank corpLicense, then "shop", then "data". For example,
 * {"data":{"shop":{"corpLicense":"u"}}} resolves to "u" through two nested levels.
 */
private fun parseLicenseInfoFromMap(map: Map<String, Any?>): CorpLicenseInfo? {
    val direct = map["corpLicense"].asString()
    if (direct.isNotBlank()) return CorpLicenseInfo(corpLicense = direct)
    parseLicenseInfo(map["shop"])?.let { return it }
    parseLicenseInfo(map["data"])?.let { return it }
    return null
}
private fun Map<*, *>.asStringKeyMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    // Entries with non-String keys are dropped, and insertion order is kept.
    forEach { (k, v) -> if (k is String) result[k] = v }
    return result
}
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        // JSON null becomes Kotlin null, so asString later returns its default for it.
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}
/**
 * Numbers and booleans are turned into text, so 123 becomes "123"; nested objects and lists give
 * the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}
