/*
 * Implements the actions of the image preview page and the helpers behind them. showShareActions
 * opens a drawer whose entries share to WeChat, WeCom or save the image, and deleteCurrent asks
 * for confirmation before reporting a delete. Both first check that the current index yields a
 * non-blank URL. In shareCurrentToWxWork the shared opRunning flag is set before the coroutine
 * starts and cleared in its finally block, so repeated taps are ignored while a share is in
 * progress. The other helpers build display and rotation URLs, download or rotate images into the
 * cache directory, and turn loose maps or JSON into CommonImagePreviewParams.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.ceil
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

// Downloads the current image and hands it to the system share sheet, where the user picks WeCom.
private fun shareCurrentToWxWork(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    context: Context,
) {
    // The guard is checked and set synchronously, before launch, so a second tap arriving before
    // the coroutine runs is already rejected.
    if (opRunning.value) return
    opRunning.value = true
    scope.launch {
        try {
            // The URL is read inside the coroutine, so it reflects the page that is current when
            // the coroutine runs.
            val url = currentUrl(images, current)
            if (url.isBlank()) {
                Uni.showToast("暂无可分享图片")
                return@launch
            }
            Uni.showLoading(title = "准备分享...")
            // The download is blocking network or file work, so it runs on the IO dispatcher; a
            // blank result means no usable local file.
            val local = withContext(Dispatchers.IO) { shareWxWorkLocalPath(context, url) }
            Uni.hideLoading();
            if (local.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            Uni.showToast("请在系统分享面板选择企业微信")
            systemShareService.share(ShareContent(
                type = ShareType.IMAGE,
                title = "图片",
                imageUrl = local,
            ))
        } finally {
            // The finally block runs on every exit, including the early returns and any exception,
            // so the loading overlay is cleared and the guard flag is released.
            Uni.hideLoading()
            opRunning.value = false
        }
    }
}
/**
 * Opens the share drawer for the current image. If the current index has no usable URL, it only
 * shows a toast.
 */
internal fun showShareActions(
    shareDrawer: ShareDrawerController,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    context: Context,
) {
    if (currentUrl(images, current).isBlank()) {
        Uni.showToast("暂无可操作图片")
        return
    }
    // The two WeChat entries call the same function and differ only in scene: 0 for the friend
    // entry and 1 for the moments entry.
    shareDrawer.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareCurrentToWechat(scope, opRunning, images, current, context, scene = 0) },
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareCurrentToWechat(scope, opRunning, images, current, context, scene = 1) },
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = { shareCurrentToWxWork(scope, opRunning, images, current, context) },
                ),
                ShareDrawerItem(
                    id = "download",
                    label = "下载图片",
                    iconRes = R.drawable.download_btn,
                    onClick = { saveCurrentImage(scope, opRunning, images, current, context) },
                ),
            ),
        ),
    )
}
/**
 * Deletes the current image after the user confirms. It does nothing when the delete button is
 * hidden and shows a failure toast when delAuth is false.
 */
internal fun deleteCurrent(
    params: CommonImagePreviewParams,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    afterDelete: () -> Unit,
) {
    if (!params.showDelete) return
    if (!params.delAuth) {
        Uni.showFailToast("您暂无权限删除此照片")
        return
    }
    // The URL is captured before the dialog opens, so the delete payload names the image that was
    // shown when the user tapped delete, even if paging happens meanwhile.
    val url = currentUrl(images, current)
    if (url.isBlank()) {
        Uni.showToast("暂无可删除图片")
        return
    }
    Uni.showModal(
        content = "确定删除此照片吗？",
        confirmText = "删除",
        cancelText = "取消",
    ) {
        // afterDelete runs only on confirm and only after the delete action has been triggered, so
        // cancelling leaves the list and the index untouched.
        if (it.confirm) {
            triggerAction(params, ImagePreviewActionPayload("delete", url, "", ""))
            afterDelete()
        }
    }
}

// Top-level helpers of the image preview page: URL building, download and
// rotation of cached images, and conversion of loose parameter maps into
// preview parameters.
internal fun buildCompressedDisplayUrl(
    url: String,
    fileSize: Long
): String {
    // 目标压缩后大小为 3MB
    val targetSize = 3 * 1024 * 1024L

    // Sizes of zero or below also fall into this branch, because they are never above the 3MB
    // target.
    if (fileSize <= targetSize || fileSize <= 0) {
        return buildDisplayUrl(url)
    }

    // 计算需要减少的百分比
    val excess = fileSize - targetSize
    // Example: a 10MB file has 7MB excess, giving 70%. ceil keeps 70, and (100 - 70) / 10 * 10
    // gives 30. A 4MB file gives 25% and then 70.
    val percentage = excess.toFloat() / fileSize.toFloat() * 100
    val roundedPercentage = ceil(percentage.toDouble())

    // 转换为压缩参数：100 - 需要减少的百分比，向下取整到最近的10
    val compressPercent = (100 - roundedPercentage.toInt()) / 10 * 10

    // 压缩百分比为 0 时取 10
    val finalPercent = if (compressPercent == 0) 10 else compressPercent

    // Example: for a 100MB file the excess is 97%, so (100 - 97) / 10 * 10 is 0, and the floor of
    // 10 turns the suffix into style/lv-10.
    return "$url?x-oss-process=style/lv-$finalPercent"
}

/**
 * A URL that already carries a style suffix is returned unchanged. Other http(s) URLs get the fjpg
 * style, and local paths are only trimmed.
 */
internal fun buildDisplayUrl(url: String): String {
    val normalized = url.trim()
    if (normalized.isBlank()) return ""
    if (normalized.contains("?x-oss-process=style/")) return normalized
    if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
        return "$normalized?x-oss-process=style/fjpg"
    }
    return normalized
}

/**
 * Plain Euclidean distance, for example (0,0) to (3,4) gives 5.
 */
internal fun Offset.distanceTo(other: Offset): Float {
    val dx = x - other.x
    val dy = y - other.y
    return sqrt(dx * dx + dy * dy)
}

internal fun buildRotateUrl(target: String, direction: Int): String {
    // Any existing style suffix is removed first, so repeated rotations do not stack operations. A
    // positive direction selects rr90, and zero or a negative one selects rl90.
    val base = target.substringBefore("?x-oss-process=style")
    val operation = if (direction > 0) "rr90" else "rl90"
    return "$base?x-oss-process=style/$operation"
}

internal fun parseExt(url: String): String {
    // Only the part before the query is checked, and case is ignored. Any other ending, including
    // no extension at all, falls back to jpg.
    val path = url.substringBefore('?').lowercase()
    return when {
        path.endsWith(".png") -> "png"
        path.endsWith(".webp") -> "webp"
        path.endsWith(".bmp") -> "bmp"
        path.endsWith(".gif") -> "gif"
        else -> "jpg"
    }
}

private fun toLocalPath(url: String): String {
    val normalized = url.trim()
    return when {
        normalized.startsWith("file://") -> {
            Uri.parse(normalized).path.orEmpty()
        }

        normalized.startsWith("/") -> {
            normalized.substringBefore('?')
        }

        else -> ""
    }
}

private fun createCachePath(context: Context, ext: String): String {
    // The timestamp plus a random number from 0 to 99999 keeps names from colliding when two
    // downloads start in the same millisecond.
    val fileName = "image_preview_${System.currentTimeMillis()}_${(0..99999).random()}.$ext"
    return File(context.cacheDir, fileName).absolutePath
}

/**
 * Returns a local path, or an empty string when there is nothing to download. Existing local paths
 * are returned as they are, without checking that the file exists and ignoring ext.
 */
internal fun downloadToCache(context: Context, url: String, ext: String): String {
    val normalized = url.trim()
    if (normalized.isBlank()) return ""
    toLocalPath(normalized).takeIf { it.isNotBlank() }?.let { return it }
    if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
        return ""
    }

    val filePath = createCachePath(context, ext)

    // URL parsing and openConnection sit outside the try block, so an exception they throw leaves
    // this function instead of becoming an empty string.
    val connection = URL(normalized).openConnection() as HttpURLConnection
    return try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        // On a non-200 status, the function returns before anything is written; the finally block
        // still disconnects.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return ""
        File(filePath).outputStream().use { output ->
            connection.inputStream.use { input ->
                input.copyTo(output)
            }
        }
        filePath
    } catch (_: Exception) {
        // Removes a partly written file so a later lookup never sees a truncated image.
        File(filePath).delete()
        ""
    } finally {
        connection.disconnect()
    }
}

/**
 * Decodes the file and rotates it by 90 degrees (clockwise for a positive direction). It writes
 * the result as a JPEG at quality 90 in the cache directory, whatever the source format. It
 * returns an empty string if decoding fails.
 */
private fun rotateLocalBitmap(sourcePath: String, direction: Int, context: Context): String {
    val bitmap = BitmapFactory.decodeFile(sourcePath) ?: return ""
    val matrix = Matrix().apply {
        postRotate(if (direction > 0) 90f else -90f)
    }
    val resultBitmap = Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true
    )
    val outputFile = File(context.cacheDir, "image_preview_rotate_${System.currentTimeMillis()}.jpg")
    outputFile.outputStream().use { output ->
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
    }
    // Both bitmaps are recycled only after compress has finished writing, since the output is
    // encoded from resultBitmap.
    bitmap.recycle()
    resultBitmap.recycle()
    return outputFile.absolutePath
}

internal fun Map<String, Any?>.toCommonImagePreviewParams(): CommonImagePreviewParams {
    // Top-level keys are used when urls is present. Otherwise a data entry that is a map, a
    // JSONObject or a JSON string is used, and if none of these applies it falls back to the top
    // level.
    val payloadMap = if (this["urls"] != null) this else this["data"].asParamMap() ?: this
    return CommonImagePreviewParams(
        urls = payloadMap["urls"].asStringList(),
        index = payloadMap["index"].asIntValue(0),
        callbackId = payloadMap["callbackId"].asText(),
        delAuth = payloadMap["delAuth"].asBooleanValue(true),
        showDelete = payloadMap["showDelete"].asBooleanValue(false),
        showDownload = payloadMap["showDownload"].asBooleanValue(true),
        mode = payloadMap["mode"].asText("lite")
            .trim()
            .let { text -> if (text == "full" || text == "overlay") text else "lite" }
    )
}

private fun Any?.asParamMap(): Map<String, Any?>? {
    if (this is Map<*, *>) {
        // Keys are stringified, so a null key becomes the text null.
        return this.entries.associate { it.key.toString() to it.value }
    }
    if (this is JSONObject) {
        return this.toMap()
    }
    if (this is String) {
        // A string that is not a JSON object yields null, which lets the caller fall back to the
        // outer map.
        return runCatching { JSONObject(this).toMap() }.getOrNull()
    }
    return null
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val rawValue = this.get(key)
        val value: Any? = when (rawValue) {
            is JSONObject -> rawValue.toMap()
            is JSONArray -> rawValue.toList()
            // JSON null is matched by equality and stored as a Kotlin null, so later readers fall
            // back to their defaults.
            JSONObject.NULL -> null
            else -> rawValue
        }
        map[key] = value
    }
    return map
}

private fun JSONArray.toList(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        val rawValue = get(index)
        when (rawValue) {
            is JSONObject -> list.add(rawValue.toMap())
            is JSONArray -> list.add(rawValue.toList())
            JSONObject.NULL -> list.add(null)
            else -> list.add(rawValue)
        }
    }
    return list
}

private fun Any?.asStringList(): List<String> {
    if (this is List<*>) {
        // Numbers and booleans become text, while nulls, blanks and other types are dropped. For
        // example, [" a.jpg ", null, 5] becomes ["a.jpg", "5"].
        return this.mapNotNull { it.asText().trim().takeIf { text -> text.isNotBlank() } }
    }
    if (this is Array<*>) {
        return this.mapNotNull { it.asText().trim().takeIf { text -> text.isNotBlank() } }
    }
    if (this is JSONArray) {
        return this.toList().mapNotNull { it.asText().trim().takeIf { text -> text.isNotBlank() } }
    }
    return emptyList()
}

private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated (2.9 gives 2). A string like "3.5" fails toIntOrNull and falls back to the
 * default.
 */
private fun Any?.asIntValue(defaultValue: Int): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBooleanValue(defaultValue: Boolean): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() == 1
        is String -> when (this.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

// Page count for the looping pager: several images are repeated so paging can wrap around.
internal fun previewPagerPageCount(imageCount: Int): Int {
    return when {
        // Example: 3 images give 30000 pages, while 0 and 1 images need no repetition.
        imageCount <= 0 -> 0
        imageCount == 1 -> 1
        else -> imageCount * 10000
    }
}
