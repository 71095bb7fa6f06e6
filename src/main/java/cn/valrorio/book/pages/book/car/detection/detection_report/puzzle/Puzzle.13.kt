package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import java.io.File
import kotlin.math.ceil

@Composable
private fun DetectionPuzzleShareRow(
    icon: Int,
    title: String,
    onTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onTap),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 30.dp)
                .size(33.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = title,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp),
        )
    }
}

// A section counts as failed when its first entry is rated severe or slight.
private fun PuzzleState.sectionError(sections: List<PuzzleReportSection>): Boolean = sections.firstOrNull()?.status.orEmpty().let { status ->
    status == "严重" || status == "轻微"
}

private fun PuzzleState.skeletonError(): Boolean = sectionError(info.skeleton)

private fun PuzzleState.waterError(): Boolean = sectionError(info.water)

private fun PuzzleState.fireError(): Boolean = sectionError(info.fire)

private fun PuzzleState.allPass(): Boolean = !skeletonError() && !waterError() && !fireError()

private fun PuzzleState.identityImage(): String = if (info.detectionIdentity == "已实名") {
    "https://download.carreport.example/app/report/realname.png"
} else {
    "https://download.carreport.example/app/report/no-realname.png"
}

private fun PuzzleState.accidentImage(): String = if (skeletonError()) {
    "https://download.carreport.example/app/report/car-accident.png"
} else {
    "https://download.carreport.example/app/report/no-accident.png"
}

private fun PuzzleState.accidentTitle(): String = if (skeletonError()) "事故车" else "非重大事故车"

private fun PuzzleState.waterImage(): String = if (waterError()) {
    "https://download.carreport.example/app/report/car-water.png"
} else {
    "https://download.carreport.example/app/report/no-water.png"
}

private fun PuzzleState.waterTitle(): String = if (waterError()) "泡水车" else "非泡水车"

private fun PuzzleState.fireImage(): String = if (fireError()) {
    "https://download.carreport.example/app/report/car-fire.png"
} else {
    "https://download.carreport.example/app/report/no-fire.png"
}

private fun PuzzleState.fireTitle(): String = if (fireError()) "火烧车" else "非火烧车"

private fun PuzzleState.detectionTipImage(): String = if (allPass()) {
    "https://download.carreport.example/app/report/detection-tip.png"
} else {
    "https://download.carreport.example/app/report/detection-tip2.png"
}

/**
 * trim drops the joining space when either part is empty.
 */
private fun PuzzleReportInfo.carName(): String {
    return "${bill.carInfo.pinpai} ${bill.carInfo.chexi}".trim()
}

/**
 * Sections with no items are skipped. If none have items, an empty list is returned.
 */
private fun List<PuzzleReportSection>.firstItems(): List<PuzzleReportSubItem> = firstOrNull { it.items.isNotEmpty() }?.items.orEmpty()

/**
 * A null or any other status shows the pass icon.
 */
private fun statusIconUrl(status: String?): String = when (status) {
    "严重" -> "https://download.carreport.example/app/report/x.png"
    "轻微" -> "https://download.carreport.example/app/report/x2.png"
    else -> "https://download.carreport.example/app/report/ok.png"
}

/**
 * The name is cut at the first "-" and then at the first "/", so "A-B/C" becomes "A". Names with
 * neither are unchanged.
 */
private fun shortItemName(name: String): String = name
    .substringBefore("-")
    .substringBefore("/")

/**
 * A runtime user id is used only when it is positive; otherwise the stored user's id is returned.
 */
private fun currentUserId(): Long = userService.runtimeUserId?.takeIf { it > 0L }
    ?: userService.user.userId

private fun saveImageToAlbum(path: String) {
    Uni.saveImageToPhotosAlbum(
        path,
        success = { Uni.showSuccessToast("已下载成功") },
        error = { Uni.showFailToast("下载失败") },
    )
}

// Crops the drawn view to the given bounds, scales it to 650x920 and stores it as a JPEG
// in the cache directory. Returns the file path, or an empty string on any failure.
private fun exportPosterSnapshot(
    context: Context,
    view: View,
    bounds: Rect?,
    index: Int,
): String = runCatching {
    // Each early return "" leaves exportPosterSnapshot itself, because runCatching is inline.
    val captureRect = bounds ?: return ""
    if (view.width <= 0 || view.height <= 0) return ""
    // Bounds are clamped so the crop is always at least one pixel and inside the view. Left and
    // top floor while right and bottom use ceil, so partly covered edge pixels are kept. For
    // example, left 10.4 and right 100.2 give columns 10 to 101, a width of 91.
    val left = captureRect.left.toInt().coerceIn(0, view.width - 1)
    val top = captureRect.top.toInt().coerceIn(0, view.height - 1)
    val right = ceil(captureRect.right).toInt().coerceIn(left + 1, view.width)
    val bottom = ceil(captureRect.bottom).toInt().coerceIn(top + 1, view.height)
    val width = right - left
    val height = bottom - top
    if (width <= 0 || height <= 0) return ""

    val fullBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(fullBitmap)
    view.draw(canvas)
    val cropped = Bitmap.createBitmap(fullBitmap, left, top, width, height)
    fullBitmap.recycle()

    // Scaling is skipped when the size already matches, so the same bitmap is never both output
    // and recycled.
    val output = if (cropped.width != 650 || cropped.height != 920) {
        Bitmap.createScaledBitmap(cropped, 650, 920, true).also { cropped.recycle() }
    } else {
        cropped
    }
    // The timestamp plus index keep names distinct when several posters are exported in one pass.
    val file = File(context.cacheDir, "detection_puzzle_${System.currentTimeMillis()}_$index.jpg")
    file.outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    output.recycle()
    file.absolutePath
}.getOrDefault("")

fun parseExt(url: String): String = url.substringBefore("?")
    .substringAfterLast(".", "jpg")
    .lowercase()
    .takeIf { it in setOf("png", "jpg", "jpeg", "webp") } ?: "jpg"

private fun String.isLocalPath(): Boolean = startsWith("/") || startsWith("file://")

private fun normalizeLocalPath(path: String): String = if (path.startsWith("file://")) {
    path.removePrefix("file://")
} else {
    path
}
