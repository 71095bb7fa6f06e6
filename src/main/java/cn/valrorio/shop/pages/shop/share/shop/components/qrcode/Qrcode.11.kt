package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.roundToInt

// Private helpers for the share-shop QR code page: they export the QR code image, decode
// bitmaps, parse loosely typed values from maps, JSON and strings, and build introduction
// text and shop objects.

private val logger = Logger(TAG)
/**
 * A const is inlined at compile time, so declaring it after the logger is harmless.
 */
private const val TAG = "ShareShopQrcode"

/**
 * Suspends until Uni reports success (true) or failure (false).
 */
private suspend fun saveImageToAlbumAwait(imageUrl: String): Boolean =
    CompletableDeferred<Boolean>().also { deferred ->
        Uni.saveImageToPhotosAlbum(
            imageUrl,
            { deferred.complete(true) },
            { deferred.complete(false) },
        )
    }.await()

/**
 * Returns the absolute path of a 500px PNG, or "" on failure. A missing QR bitmap still exports a
 * plain white image.
 */
private fun exportQrcodeImage(
    context: Context,
    qrcodeUrl: String,
    portraitUrl: String,
    withPortrait: Boolean,
): String {
    return try {
        val size = 500
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val qrcodeBitmap = decodeBitmap(context, qrcodeUrl)
        // The QR fills the canvas with a 10px white margin.
        val qrcodeRect = RectF(10f, 10f, 490f, 490f)
        if (qrcodeBitmap != null) {
            canvas.drawBitmap(qrcodeBitmap, null, qrcodeRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            qrcodeBitmap.recycle()
        }
        if (withPortrait) {
            val portraitBitmap = decodeBitmap(context, portraitUrl, R.drawable.empty)
            val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
            }
            // A centred 150px rounded white backdrop sits behind a 140px portrait, leaving a 5px
            // border.
            val backdrop = RectF(175f, 175f, 325f, 325f)
            canvas.drawRoundRect(backdrop, 10f, 10f, backdropPaint)
            if (portraitBitmap != null) {
                val src = centerCropRect(portraitBitmap.width, portraitBitmap.height, 1f)
                val dst = RectF(180f, 180f, 320f, 320f)
                canvas.drawBitmap(portraitBitmap, src, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                portraitBitmap.recycle()
            }
        }
        val outputDir = File(context.cacheDir, "share_shop_qrcode")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        // A timestamped name keeps each export from overwriting the previous one.
        val output = File(outputDir, "share_qrcode_${System.currentTimeMillis()}.png")
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        bitmap.recycle()
        output.absolutePath
    } catch (exception: Exception) {
        logger.error("[$TAG] export image failed", exception.message)
        ""
    }
}

/**
 * Reads URLs with blocking I/O, so it must run off the main thread. Any failure, including a
 * timeout, yields null.
 */
private fun decodeBitmap(context: Context, source: String, fallbackRes: Int? = null): Bitmap? {
    val trimmed = source.trim()
    return runCatching {
        when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> {
                val connection = URL(trimmed).openConnection()
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.getInputStream().use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
            // Any other non-blank text is treated as a file path. The fallback resource is used
            // only when the source is blank.
            trimmed.isNotBlank() -> BitmapFactory.decodeFile(trimmed)
            fallbackRes != null -> BitmapFactory.decodeResource(context.resources, fallbackRes)
            else -> null
        }
    }.getOrNull()
}

/**
 * Crops the largest centred region with the target aspect, so drawing into a square does not
 * stretch the image. For 800x600 at aspect 1: width 600, left 100, giving Rect(100, 0, 700, 600).
 * A non-positive dimension gives an empty rect.
 */
private fun centerCropRect(width: Int, height: Int, targetAspect: Float): Rect {
    if (width <= 0 || height <= 0) {
        return Rect(0, 0, 0, 0)
    }
    val sourceAspect = width.toFloat() / height.toFloat()
    return if (sourceAspect > targetAspect) {
        val targetWidth = (height * targetAspect).roundToInt().coerceAtLeast(1)
        val left = ((width - targetWidth) / 2).coerceAtLeast(0)
        Rect(left, 0, (left + targetWidth).coerceAtMost(width), height)
    } else {
        val targetHeight = (width / targetAspect).roundToInt().coerceAtLeast(1)
        val top = ((height - targetHeight) / 2).coerceAtLeast(0)
        Rect(0, top, width, (top + targetHeight).coerceAtMost(height))
    }
}

private fun initialIntroduce(index: Int, storeName: String): String {
    return when (index) {
        0 -> {
            "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        }
        1 -> {
            "新到车辆！欢迎进店选购，每一辆都是精挑细选，车辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询；"
        }
        else -> ""
    }
}

private fun runtimeUserId(): Long {
    // Falls back to the runtime id when the logged-in user id is not positive.
    return userService.user.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId()
}

private fun Shop?.isMarketShop(): Boolean {
    return this?.market == true || this?.marketShop == true
}

private fun Any?.toCustomIntroduceData(): QrcodeCustomIntroduceData {
    val map = asMap().orEmpty()
    return QrcodeCustomIntroduceData(
        frontText = map["frontText"].asString(),
        endText = map["endText"].asString(),
    )
}

/**
 * An existing Shop is returned as is. A map missing fields gets 0, "" or false, and any other
 * value gives null.
 */
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) {
        return this
    }
    val map = asMap() ?: return null
    val uinfo = map["uinfo"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            portraitUrl = uinfo["portraitUrl"].asString(),
            nickname = uinfo["nickname"].asString(),
            userId = uinfo["userId"].asInt(),
        ),
        storeId = map["storeId"].asInt(),
        storeName = map["storeName"].asString(),
        storePortraitUrl = map["storePortrait"].asString(),
        storeOwner = map["storeOwner"].asInt(),
        market = map["market"].asBoolean(false),
        marketShop = map["marketShop"].asBoolean(false),
    )
}

/**
 * "code" wins when it parses. Otherwise "status" is used, then 0. For example {"status": "200"}
 * gives 200.
 */
private fun Map<String, *>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) {
        val result = linkedMapOf<String, Any?>()
        // Keys are stringified, and the insertion order is kept.
        this.forEach { (key, value) ->
            result[key.toString()] = value
        }
        return result
    }
    if (this is JSONObject) {
        // Nested JSONObject values stay as JSONObject. asMap converts them only when they are
        // read.
        return this.toMap()
    }
    if (this is String) {
        val text = trim()
        if (text.isEmpty()) return null
        return runCatching { JSONObject(text).toMap() }.getOrNull()
    }
    return null
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    // A fractional number is truncated before the zero test, so 0.5 counts as false.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
