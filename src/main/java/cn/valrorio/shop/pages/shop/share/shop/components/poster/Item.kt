/*
 * Renders a 110 by 195 dp poster thumbnail and can lay a QR image over it, placed at a spot scaled
 * from the poster's design coordinates. The page entry takes a loosely typed params map, whose
 * values may be Maps, JSONObjects, JSON text, numbers or strings. The as* converters turn these
 * into a ShareShopPosterItem and primitives, falling back to defaults on anything they cannot
 * read. The component then picks the background image model, checks posterType to decide whether
 * to draw the QR, and sizes and offsets the QR from the poster's design width.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.shop.R
import org.json.JSONObject
import kotlin.math.abs

/**
 * 页面: 海报推广码组件
 */
@Composable
fun ShopShareShopComponentsPosterItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        ShareShopPosterItemComponent(
            poster = params["poster"].asShareShopPosterItem(),
            qr = params["qr"].asString(),
            scrollLeft = params["scrollLeft"].asFloat(),
            dis = params["dis"].asFloat(),
            showLang = params["showLang"].asBoolean(),
        )
    }
}

@Composable
fun ShareShopPosterItemComponent(
    poster: ShareShopPosterItem = ShareShopPosterItem(),
    qr: String = "",
    scrollLeft: Float = 0f,
    dis: Float = 0f,
    showLang: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The width passed here must match the box width below, or the QR will land off its intended
    // spot.
    val qrSize = shareShopResolveQrLayout(poster, 110f)

    Box(
        modifier = modifier
            .width(110.dp)
            .height(195.dp)
            .clip(RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        ImageThumb(
            src = shareShopPosterIconModel(poster),
            imageWidth = 110.dp,
            imageHeight = 195.dp,
            imageBorderRadius = 5.dp,
            objectFit = ContentScale.Crop,
        )
        if (shareShopPosterShowQr(poster)) {
            ImageThumb(
                src = qr.trim().ifBlank { R.drawable.poster_code_item },
                modifier = Modifier
                    .offset(qrSize.left.dp, qrSize.top.dp)
                    .size(qrSize.qrSize.dp)
                    .border(1.dp, colorResource(R.color.color_FFFFFF)),
                imageWidth = qrSize.qrSize.dp,
                imageHeight = qrSize.qrSize.dp,
                imageBorderRadius = 0.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

// Scales the poster's QR position from its design width to the thumbnail width.
private fun shareShopResolveQrLayout(item: ShareShopPosterItem, widthVp: Float): PosterQrLayout {
    // A zero or negative design width returns the default layout, so the division below never
    // divides by zero. Parsed maps default the width to 1080 when it is absent.
    val infoWidth = item.info.width.takeIf { it > 0 } ?: return PosterQrLayout()
    val scale = widthVp / infoWidth
    // With a design width of 1080 and a qrSize of 216, scale is about 0.102 and the QR is about 22
    // dp. A qrSize that is zero or negative falls back to 20.
    val qrSizeVp = if (item.style.qrSize > 0f) item.style.qrSize * scale else 20f
    val leftVp = item.style.left.finiteShareShop() * scale
    // Only the exact string "right" anchors from the right edge. With right 54 and qrSize 216 on a
    // 1080 design, left is 110 − 5.5 − 22 = 82.5. Every other value, including the parsed default
    // "left", uses leftVp.
    val left = if (item.style.position == "right") {
        widthVp - item.style.right.finiteShareShop() * scale - qrSizeVp
    } else {
        leftVp
    }
    return PosterQrLayout(
        top = item.style.top.finiteShareShop() * scale,
        left = left,
        qrSize = qrSizeVp,
    )
}

private fun shareShopPosterIconModel(item: ShareShopPosterItem): Any {
    // The icon is preferred over url. If both are blank, the empty drawable is used.
    val value = item.icon.ifBlank { item.url }
    if (value.isBlank()) return R.drawable.empty
    if ((value.startsWith("http://") || value.startsWith("https://")) && !value.contains("x-oss-process=")) {
        return "$value${if (value.contains("?")) "&" else "?"}x-oss-process=style/preview"
    }
    return value
}

// Custom ("自定义") posters carry no QR code.
private fun shareShopPosterShowQr(item: ShareShopPosterItem): Boolean =
    item.posterType.trim().indexOf("自定义") == -1

/**
 * NaN fails this comparison, and infinities exceed MAX_VALUE, so both become 0.
 */
private fun Float.finiteShareShop(): Float =
    if (abs(this) <= Float.MAX_VALUE) this else 0f

private fun Any?.asShareShopPosterItem(): ShareShopPosterItem {
    // A value that is already typed is returned as is. Otherwise missing fields take the defaults
    // 1080 by 1980 and position "left".
    if (this is ShareShopPosterItem) return this
    val map = asMap().orEmpty()
    val info = map["info"].asMap().orEmpty()
    val style = map["style"].asMap().orEmpty()
    return ShareShopPosterItem(
        icon = map["icon"].asString(),
        url = map["url"].asString(),
        posterType = map["posterType"].asString(),
        info = PosterItemPosterInfo(
            width = info["width"].asInt(1080),
            height = info["height"].asInt(1980),
        ),
        style = PosterItemPosterStyle(
            position = style["position"].asString("left"),
            top = style["top"].asFloat(),
            left = style["left"].asFloat(),
            right = style["right"].asFloat(),
            qrSize = style["qrSize"].asFloat(),
        ),
    )
}

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text -> runCatching { JSONObject(text).toMap() }.getOrNull() }
    else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).takeUnless { it == JSONObject.NULL } }

internal fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

private fun Any?.asFloat(defaultValue: Float = 0f): Float =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toFloat()
        is String -> trim().toFloatOrNull() ?: defaultValue
        is Boolean -> if (this) 1f else 0f
        else -> defaultValue
    }

internal fun Any?.asString(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "开启", "是" -> true
            "0", "false", "no", "n", "关闭", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
