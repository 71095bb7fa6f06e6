package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Base64
import cn.valrorio.common.services.userService
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

private data class BidsRouteState(
    val bookId: Long,
    val customer: Map<String, Any?>,
    val href: String,
    val token: String
)

private fun drawVerticalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
) {
    val textColor = if (styleIndex == 0) Color.rgb(196, 0, 0) else Color.BLACK
    val nameColor = if (styleIndex == 0) Color.BLACK else Color.WHITE
    val tipColor = if (styleIndex == 0) Color.BLACK else Color.WHITE
    val brands = customer.brandLines(false)
    val remarks = customer.remarkLines(false)
    /**
     * Only style 0 adds the buy type to the price line.
     */
    canvas.drawSingleLineText(customer.customerPriceText(styleIndex == 0), 430f, 620f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 430f, 710f, 810f, 38f, textColor, paint)
    /**
     * A single brand line sits on a baseline between the two-line positions (815 between 790 and
     * 840).
     */
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 430f, 815f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, paint)
    }
    canvas.drawSingleLineText(
        if (styleIndex == 0) customer.customerAgeTextStyle0() else customer.customerAgeTextStyle1(),
        430f, 916f, 810f, 38f, textColor, paint
    )
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 430f, 995f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 430f, 1045f, 810f, 38f, textColor, paint)
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 430f, 1135f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, paint)
    }
    drawAvatar(canvas, paint, 315f, 1319f, 77f, 72f)
    /**
     * Nickname, tips and QR block sit at fixed positions regardless of how many brand or remark
     * lines were drawn.
     */
    canvas.drawSingleLineText(userService.user.nickname, 416f, 1301f, 800f, 50f, nameColor, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 416f, 1357f, 600f, 36f, tipColor, paint)
    canvas.drawSingleLineText("有合适的车请识别二维码", 416f, 1407f, 620f, 36f, tipColor, paint)
    drawQrBlock(canvas, paint, qrBitmap, 831f, 1215f, 226f, 222f, 202f)
}

private fun drawHorizontalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap
) {
    val brands = customer.brandLines(true)
    val remarks = customer.remarkLines(true)
    canvas.drawSingleLineText(customer.customerPriceText(false), 420f, 232f, 832f, 24f, Color.WHITE, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 420f, 300f, 832f, 24f, Color.WHITE, paint)
    // Same one-line or two-line layout as the vertical poster, scaled to the smaller horizontal
    // sizes.
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 420f, 368f, 832f, 24f, Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, Color.WHITE, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, Color.WHITE, paint)
    }
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 420f, 421f, 832f, 24f, Color.WHITE, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 420f, 451f, 832f, 24f, Color.WHITE, paint)
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 420f, 505f, 832f, 24f, Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, Color.WHITE, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, Color.WHITE, paint)
    }
    drawAvatar(canvas, paint, 985f, 224f, 57f, 52f)
    canvas.drawSingleLineText(userService.user.nickname, 942f, 321f, 250f, 30f, Color.WHITE, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 912f, 352f, 320f, 20f, Color.WHITE, paint)
    drawQrBlock(canvas, paint, qrBitmap, 911f, 380f, 146f, 142f, 122f)
}

private fun drawAvatar(
    canvas: Canvas,
    paint: Paint,
    centerX: Float,
    centerY: Float,
    bgRadius: Float,
    imgRadius: Float
) {
    paint.color = Color.rgb(240, 240, 240)
    canvas.drawCircle(centerX, centerY, bgRadius, paint)
    // The portrait is fetched again on every draw and recycled right after use.
    val avatar = loadRemoteBitmap(userService.user.portraitUrl)
    if (avatar == null) {
        // Grey placeholder when the portrait can't be loaded
        paint.color = Color.rgb(220, 220, 220)
        canvas.drawCircle(centerX, centerY, imgRadius, paint)
        return
    }
    canvas.drawCircleBitmap(
        avatar,
        RectF(centerX - imgRadius, centerY - imgRadius, centerX + imgRadius, centerY + imgRadius),
        paint
    )
    avatar.recycle()
}

// Grey frame, white inner square, then the QR code centered inside
private fun drawQrBlock(
    canvas: Canvas,
    paint: Paint,
    qrBitmap: Bitmap,
    x: Float,
    y: Float,
    outer: Float,
    inner: Float,
    code: Float
) {
    paint.color = Color.rgb(196, 196, 196)
    canvas.drawRect(x, y, x + outer, y + outer, paint)
    // Both squares share one top-left corner. For vertical 226/222/202, the white square is inset
    // 2 and the code 12 on each side.
    val innerOffset = (outer - inner) / 2f
    paint.color = Color.WHITE
    val innerLeft = x + innerOffset
    val innerTop = y + innerOffset
    canvas.drawRect(innerLeft, innerTop, innerLeft + inner, innerTop + inner, paint)
    val codeOffset = (outer - code) / 2f
    val codeLeft = x + codeOffset
    val codeTop = y + codeOffset
    canvas.drawBitmap(qrBitmap, null, RectF(codeLeft, codeTop, codeLeft + code, codeTop + code), paint)
}

private fun Canvas.drawSingleLineText(
    text: String,
    x: Float,
    baselineY: Float,
    width: Float,
    fontSize: Float,
    color: Int,
    paint: Paint,
    bold: Boolean = false
) {
    paint.color = color
    paint.textSize = fontSize
    paint.isFakeBoldText = bold
    // Blank text is drawn as "不限", so missing fields and the empty "" lines used for absent brands
    // or remarks still show a placeholder.
    drawText(paint.ellipsize(text.ifBlank { "不限" }, width), x, baselineY, paint)
    // Reset so the next text drawn with this shared paint is not bold.
    paint.isFakeBoldText = false
}

// Shortens the text with a trailing ellipsis until it fits the given width
private fun Paint.ellipsize(text: String, width: Float): String {
    if (measureText(text) <= width) {
        return text
    }
    var length = text.length
    while (length > 0) {
        // Drops one character per pass until text plus "…" fits the width. If even a single
        // character does not fit, length reaches 0 and only "…" is returned.
        if (measureText(text.substring(0, length) + "…") <= width) {
            break
        }
        length--
    }
    if (length <= 0) {
        return "…"
    }
    return text.substring(0, length) + "…"
}

private fun Canvas.drawCircleBitmap(bitmap: Bitmap, rect: RectF, paint: Paint) {
    // Save and restore around the oval clip so it does not cut off anything drawn later on this
    // canvas.
    val saveCount = save()
    val path = Path()
    path.addOval(rect, Path.Direction.CW)
    clipPath(path)
    drawBitmap(bitmap, null, rect, paint)
    restoreToCount(saveCount)
}

private fun parseTokenFromHref(href: String): String {
    val value = href.trim()
    if (value.isBlank()) {
        return ""
    }
    val index = value.indexOf("token=")
    if (index < 0) {
        return ""
    }
    // Skip past "token=" and cut at the next query parameter
    val token = value.substring(index + 6).substringBefore("&")
    return runCatching { URLDecoder.decode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
}

private fun extractQrcodeUrl(value: Any?): String {
    if (value is String) {
        return value.trim()
    }
    val map = value.asMap() ?: emptyMap()
    // A "data" entry wins over "url". Values that are neither a string nor a map give "".
    return map["data"].asString().trim().ifBlank { map["url"].asString().trim() }
}

// Accepts a local file path, an http(s) URL, a data URI or plain Base64
private fun decodeCodeImage(rawValue: String): Bitmap? {
    var value = rawValue.trim()
    if (value.isBlank()) {
        return null
    }
    // Checked in this order: absolute file path, then http(s) URL, then data URI, then bare
    // Base64.
    if (value.startsWith("/")) {
        return BitmapFactory.decodeFile(value)
    }
    if (value.startsWith("http")) {
        return loadRemoteBitmap(value)
    }
    if (value.startsWith("data:image")) {
        // A data URI with no comma leaves an empty value, which returns null below.
        value = value.substringAfter(",", "")
    }
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        // Whitespace is stripped first because Base64 text may arrive wrapped across lines. Bad
        // Base64 or undecodable bytes yield null.
        val bytes = Base64.decode(Regex("\\s+").replace(value, ""), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        // Blocks the calling thread for up to 8 s to connect plus 8 s per read. Any failure,
        // including a non-image body, gives null.
        val connection = URL(value).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.instanceFollowRedirects = true
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}

// Route arguments may be nested under "params" or "data", and the customer under several keys
private fun Map<String, Any?>.toBidsRouteState(): BidsRouteState {
    val source = this["params"].asMap() ?: this["data"].asMap() ?: this
    val customer = source["customer"].asMap()
        ?: source["item"].asMap()
        ?: source["row"].asMap()
        ?: (if (source.customerId() <= 0L && !source.containsKey("carBrands")) null else source)
        ?: emptyMap()
    // A zero or negative bookId in the nested source falls back to the top-level map.
    val bookId = source["bookId"].asLong().takeIf { it > 0L } ?: this["bookId"].asLong()
    val href = source["href"].asString().trim().ifBlank { customer["href"].asString().trim() }
    val token = source["token"].asString().trim().ifBlank { customer["token"].asString().trim() }
    return BidsRouteState(bookId, customer, href, token)
}

private fun Map<String, Any?>.customerId(): Long {
    return this["id"].asLong().takeIf { it > 0L } ?: this["customerId"].asLong()
}

private fun Map<String, Any?>.customerPriceText(includeBuyType: Boolean): String {
    val startPrice = this["startPrice"].asString().trim()
    val endPrice = this["endPrice"].asString().trim()
    var buyTypeText = ""
    if (includeBuyType) {
        val buyType = this["buyType"].asString().trim()
        // "都可以" adds no suffix. With 10, 20 and 全款 the result is "10-20 万元 (全款购车)". The trim drops
        // the trailing space when there is no suffix.
        if (buyType.isNotBlank() && buyType != "都可以") {
            buyTypeText = "(" + buyType + "购车)"
        }
    }
    if (startPrice.isNotBlank() && endPrice.isNotBlank()) {
        if (includeBuyType) {
            return (startPrice + "-" + endPrice + " 万元 " + buyTypeText).trim()
        }
        return startPrice + "-" + endPrice + " 万元"
    }
    if (includeBuyType) {
        return ("不限 " + buyTypeText).trim()
    }
    return "不限"
}

private fun Map<String, Any?>.customerCarTypesText(): String {
    return joinTextList(this["carTypes"], "不限")
}

private fun Map<String, Any?>.customerBrandText(): String {
    return this["carBrands"].asValueList().mapNotNull { item ->
        val brand = item.asMap() ?: emptyMap()
        (brand["brand"].asString().trim() + " " + brand["series"].asString().trim())
            .trim()
            .takeIf { it.isNotBlank() }
    }.joinToString("、").ifBlank { "不限" }
}
