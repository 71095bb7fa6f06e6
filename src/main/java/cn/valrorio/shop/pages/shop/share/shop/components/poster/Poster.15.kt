package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.roundToInt

private fun ShopPosterItem.sameIdentity(other: ShopPosterItem): Boolean {
    // Index 0 counts as unset, so index decides only when both sides have one. Otherwise a
    // non-blank url must match, and two blank urls never match.
    if (index != 0 && other.index != 0) return index == other.index
    return url.isNotBlank() && url == other.url
}

internal fun ShopPosterItem.sameIdentityLoose(other: ShopPosterItem): Boolean {
    if (sameIdentity(other)) return true
    // Falls back to a non-blank id. insertPosterToHead dedups with the strict check, so posters
    // that share only an id are kept there.
    return id.isNotBlank() && id == other.id
}

// === 合成海报 JPG ===

private const val TAG = "ShareShopPoster"
private val logger = Logger(TAG)

private suspend fun saveImageToAlbumAwait(imagePath: String): Boolean {
    // Bridges the callback API to a suspend call that waits for one callback. A later second
    // callback has no effect because the deferred is already complete.
    val deferred = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        imagePath = imagePath,
        onSuccess = { deferred.complete(true) },
        onFail = { deferred.complete(false) }
    )
    return deferred.await()
}

private fun exportShopPosterImage(
    context: Context,
    poster: ShopPosterItem,
    qrcodeUrl: String
): String {
    // Returns the file path on success and an empty string on any failure, so callers must treat
    // "" as failure.
    return try {
        val p = poster.normalize()
        val info = p.info ?: PosterInfo(1080, 1980)
        val style = p.style ?: PosterStyle(position = "left", top = 0, right = 0, left = 0, qrSize = 120, qrBorder = "#FFFFFF")

        // 按画布宽度等比缩放，导出图统一按 750px 输出。
        val targetWidth = 750
        // Scales every design value by this ratio. For example, a 1080 wide, 1980 high design
        // gives a ratio of about 0.694, so the output is 750x1375.
        val ratio = targetWidth.toFloat() / (info.width.takeIf { it > 0 } ?: 750).toFloat()
        val targetHeight = (info.height * ratio).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val posterBitmap = decodeShopPosterBitmap(context, p.posterImageUrl())
        if (posterBitmap != null) {
            val dst = RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat())
            canvas.drawBitmap(posterBitmap, null, dst, paint)
            posterBitmap.recycle()
        }

        val qrBitmap = decodeShopPosterBitmap(context, qrcodeUrl)
        if (qrBitmap != null) {
            val qrSize = (style.qrSize * ratio).coerceAtLeast(1f)
            val top = style.top * ratio
            val right = style.right * ratio
            // When right-aligned, the QR's right edge sits `right` px from the canvas edge. For
            // example, 750 - 0 - 83.3 (120 * 0.694) gives 666.7.
            val x = if (style.position == "right") targetWidth - right - qrSize else style.left * ratio
            val qrRect = RectF(x, top, x + qrSize, top + qrSize)

            val qrBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = parsePosterColor(style.qrBorder)
            }
            // The padding stays 6px at any ratio. The border is drawn first so the QR covers its
            // middle and leaves a frame.
            val padding = 6f
            val borderRect = RectF(
                qrRect.left - padding,
                qrRect.top - padding,
                qrRect.right + padding,
                qrRect.bottom + padding
            )
            canvas.drawRect(borderRect, qrBorderPaint)
            canvas.drawBitmap(qrBitmap, null, qrRect, paint)
            qrBitmap.recycle()
        }

        val dir = File(context.cacheDir, "share_shop_poster")
        if (!dir.exists()) dir.mkdirs()
        // The timestamp gives each export a new file instead of overwriting an earlier one.
        val output = File(dir, "shop_poster_${System.currentTimeMillis()}.jpg")
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
        bitmap.recycle()
        output.absolutePath
    } catch (e: Exception) {
        logger.error("[$TAG] export image failed", e.message ?: "")
        ""
    }
}

private fun decodeShopPosterBitmap(context: Context, source: String): Bitmap? {
    val value = source.trim()
    if (value.isBlank()) return null
    return try {
        when {
            value.startsWith("http://") || value.startsWith("https://") -> {
                URL(value).openStream().use { BitmapFactory.decodeStream(it) }
            }
            value.startsWith("content://") -> {
                context.contentResolver.openInputStream(Uri.parse(value))?.use { BitmapFactory.decodeStream(it) }
            }
            value.startsWith("file://") -> BitmapFactory.decodeFile(value.removePrefix("file://"))
            else -> BitmapFactory.decodeFile(value)
        }
    } catch (e: Throwable) {
        null
    }
}

private fun parsePosterColor(value: String): Int {
    return try {
        // A blank or unparseable colour falls back to white.
        Color.parseColor(value.trim().ifBlank { "#FFFFFF" })
    } catch (e: Throwable) {
        Color.WHITE
    }
}

/**
 * 构建海报分类：
 * - 分类为空且 todayList 非空时，用 todayList 兜底成"默认海报"页签；
 * - 否则按分类构建，跳过隐藏分类与收藏分类。
 */
private fun buildPosterCategories(
    source: List<ShopPosterCategory>,
    todayList: List<ShopPosterItem>
): List<ShareShopPosterViewCategory> {
    if (source.isEmpty() && todayList.isNotEmpty()) {
        val list = todayList.filter { !it.isHidden }.map { ShareShopPosterViewItem(source = it.normalize("默认海报")) }
        return listOf(ShareShopPosterViewCategory(id = 0, name = "默认海报", list = list)).reindexPosterItems()
    }
    var offset = 0
    val categories = source.mapNotNull { category ->
        val index = offset
        // Advances before the skip check, so a fallback id still counts hidden and favourite
        // categories.
        offset += 1
        if (category.isHidden || category.name.isFavoriteCategory()) return@mapNotNull null
        // An empty today or default category borrows todayList.
        val rawList = if (category.name.isTodayOrDefaultCategory() && category.list.isEmpty()) todayList else category.list
        val list = rawList
            .filter { !it.isHidden }
            .map { it.normalize(category.name) }
        ShareShopPosterViewCategory(
            id = if (category.id > 0) category.id else index,
            name = category.name,
            list = list.map { ShareShopPosterViewItem(source = it) }
        )
    }
    return categories.reindexPosterItems()
}

private fun List<ShareShopPosterViewCategory>.reindexPosterItems(): List<ShareShopPosterViewCategory> {
    // 为所有分类下的海报重新分配连续的全局下标。
    var next = 0
    // Indices run across all categories. For example, lists of 2 and 3 get 0–1 and 2–4.
    return map { category ->
        category.copy(list = category.list.map { item ->
            item.copy(index = next).also { next += 1 }
        })
    }
}

private fun List<ShareShopPosterViewCategory>.insertPosterToHead(
    poster: ShopPosterItem
): List<ShareShopPosterViewCategory> {
    // 先删除所有重复项，再插到第一个分类头部；没有分类时创建 id=0 的"默认海报"分类。
    val item = poster.normalize("默认海报")
    // reindexPosterItems rewrites this index.
    val inserted = ShareShopPosterViewItem(source = item, index = 0)
    if (isEmpty()) {
        return listOf(ShareShopPosterViewCategory(0, "默认海报", listOf(inserted))).reindexPosterItems()
    }
    val cleared = mapNotNull { category ->
        val filtered = category.list.filterNot { it.source.sameIdentity(item) }
        if (filtered.isEmpty()) null else category.copy(list = filtered)
    }.ifEmpty {
        listOf(ShareShopPosterViewCategory(first().id, first().name.ifBlank { "默认海报" }, emptyList()))
    }
    val first = cleared.first()
    return (listOf(first.copy(list = listOf(inserted) + first.list)) + cleared.drop(1)).reindexPosterItems()
}

private fun List<ShareShopPosterViewCategory>.hasPosterLoose(poster: ShopPosterItem): Boolean {
    return any { category -> category.list.any { it.source.sameIdentityLoose(poster) } }
}

internal fun List<ShareShopPosterViewCategory>.removePoster(
    typeIndex: Int,
    selectedIndex: Int
): List<ShareShopPosterViewCategory> {
    // 只删除 typeIndex 分类中 selectedIndex 处的海报；分类为空时整个移除。
    val removed = mapIndexedNotNull { currentTypeIndex, category ->
        if (currentTypeIndex != typeIndex) category
        else {
            // selectedIndex is a position inside this category, not the global index. An
            // out-of-range value removes nothing.
            val nextList = category.list.filterIndexed { index, _ -> index != selectedIndex }
            if (nextList.isEmpty()) null else category.copy(list = nextList)
        }
    }
    return removed.reindexPosterItems()
}

private fun ShopPosterItem.normalize(categoryName: String = ""): ShopPosterItem {
    val icon = this.icon.ifBlank { this.url }
    val url = this.url.ifBlank { icon }
    // Fallback order: posterType, then name, then categoryName, then "自定义".
    val posterType = this.posterType.ifBlank { this.name }.ifBlank { categoryName }.ifBlank { "自定义" }
    val name = this.name.ifBlank { posterType }
    // Sizes that are not positive would break scaling, so the default is used.
    val info = this.info?.takeIf { it.width > 0 && it.height > 0 } ?: PosterInfo(1080, 1980)
    val style = this.style ?: PosterStyle(position = "left", top = 0, right = 0, left = 0, qrSize = 120, qrBorder = "#FFFFFF")
    return copy(icon = icon, url = url, posterType = posterType, name = name, style = style, info = info)
}
