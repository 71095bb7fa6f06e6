package cn.valrorio.book.pages.book.customer.bids

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream

private val PosterBgUrls = listOf(
    "https://download.poster-assets.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg051.png"
)

@Composable
private fun ActionBar(
    enabled: Boolean,
    onDownloadClick: () -> Unit,
    onTimelineClick: () -> Unit,
    onWechatClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(74.dp)
            .navigationBarsPadding()
            .background(colorResource(R.color.color_C40000))
            .padding(start = 28.dp, end = 28.dp, top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ActionButton(R.drawable.downloadw, "保存到相册", enabled, onDownloadClick)
        ActionButton(R.drawable.moments, "微信朋友圈", enabled, onTimelineClick)
        ActionButton(R.drawable.wechat, "微信好友", enabled, onWechatClick)
    }
}

@Composable
private fun ActionButton(
    icon: Int,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(98.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp))
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}

internal fun exportPosterToFile(
    context: Context,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int,
    logger: Logger
): String {
    // Any Throwable, including out-of-memory errors, is logged and turned into an empty-string
    // return instead of propagating.
    return try {
        val bitmap = buildPosterBitmap(customer, qrBitmap, styleIndex)
        val dir = File(context.cacheDir, "customer_bids")
        dir.mkdirs()
        // The timestamp gives each export its own file in the cache directory.
        val file = File(dir, "customer_bids_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // Recycle only after compress has written the PNG.
        bitmap.recycle()
        file.absolutePath
    } catch (error: Throwable) {
        logger.error("[CustomerBids] export poster error", error.message.orEmpty())
        ""
    }
}

private fun buildPosterBitmap(
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
): Bitmap {
    // Style 2 is the horizontal layout; the others are vertical.
    val width = if (styleIndex == 2) 1282 else 1280
    val height = if (styleIndex == 2) 640 else 1707
    // A 1280x1707 ARGB_8888 bitmap takes 1280*1707*4 = 8,739,840 bytes, so a vertical poster costs
    // about 8.7 MB.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // styleIndex must be 0, 1 or 2; any other value throws here, and exportPosterToFile catches
    // it.
    val bg = loadRemoteBitmap(PosterBgUrls[styleIndex])
    if (bg != null) {
        // A null source rect scales the whole background to fill the poster, whatever its own
        // size.
        canvas.drawBitmap(bg, null, Rect(0, 0, width, height), paint)
    } else {
        // If the background download fails, style 0 falls back to white and the other styles to
        // red.
        canvas.drawColor(if (styleIndex == 0) android.graphics.Color.WHITE else android.graphics.Color.rgb(196, 0, 0))
    }
    if (styleIndex == 2) drawHorizontalPoster(canvas, paint, customer, qrBitmap)
    else drawVerticalPoster(canvas, paint, customer, qrBitmap, styleIndex)
    // The background has already been drawn into the poster's own pixels, so it can be freed here.
    bg?.recycle()
    return bitmap
}
