package cn.valrorio.book.pages.book.car.battery_report

import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame

private fun WebView.updateBatteryReportWebView(
    isDarkMode: Boolean,
    reportUrl: String,
    onUpdate: (WebView) -> Unit,
) {
    // Background and force-dark run on every update, even when the URL is unchanged, so a theme
    // switch takes effect without reloading.
    setBatteryReportBackground(isDarkMode)
    configureBatteryReportForceDark(isDarkMode)
    // 只在 url 真正换了才重新 loadUrl，重组时 url 没变就跳过。
    if (url != reportUrl) {
        // 取消进行中的 alpha 动画并先隐藏 webview，等待之后重新显示。
        animate().cancel()
        // Stays transparent until the reveal helper shows it after the first visible frame, so the
        // old page or a blank flash never appears.
        alpha = 0f
        loadUrl(reportUrl)
    }
    // 不管要不要重新 load，都把本 webview 交给外层回调。
    onUpdate(this)
}

// 等 WebView 画出首个可见帧之后再显示它。
private fun WebView.revealBatteryReportWebView(onReady: () -> Unit) {
    revealWebViewAfterFirstVisualFrame(this) { onReady() }
}

/**
 * 图片编辑区——LazyColumn + item + FlowRow 结构：
 *  - 每个缩略图右上角有红色删除按钮（[R.drawable.delete_red]，17.5dp）
 *  - 上传中的图片排在已上传缩略图后面
 *  - 最后跟一个上传按钮（[R.drawable.upload_img]，64dp）
 * 数量 + 上传/删除 动作都走外层 state。
 */
@Composable
private fun BatteryReportImageEditor(
    uploadedImages: List<String>,
    uploadingImages: List<CoordinatedImageUpload>,
    onImageClick: (Int) -> Unit,
    onDeleteImage: (Int) -> Unit,
    onAddImage: () -> Unit,
    onRetryUpload: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 上传按钮总在最后面；总数达到上限（30张）时隐藏。
                val totalImages = uploadedImages.size + uploadingImages.size
                FlowRow(
                    modifier = Modifier.fillMaxWidth(0.92f).padding(top = 22.5.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The index passed to the click and delete callbacks is a position in
                    // uploadedImages only. Uploading cells are not counted, so the callers must
                    // index that same list.
                    uploadedImages.forEachIndexed { index, imageUrl ->
                        Box(Modifier.size(64.dp), contentAlignment = Alignment.TopEnd) {
                            ImageThumb(
                                url = imageUrl.toThumbUrl(),
                                modifier = Modifier.clickable { onImageClick(index) },
                                width = 64.dp,
                                height = 64.dp,
                            )
                            // Drawn after the thumbnail inside the TopEnd box, so it sits on top
                            // of the image corner and takes the taps there.
                            Image(
                                painter = painterResource(R.drawable.delete_red),
                                contentDescription = null,
                                modifier = Modifier.size(17.5.dp).clickable { onDeleteImage(index) },
                            )
                        }
                    }
                    // These cells take no delete or open action. They only offer a retry.
                    uploadingImages.forEach { upload ->
                        CoordinatedImageUploadCell(
                            upload = upload,
                            modifier = Modifier.size(64.dp),
                            onRetry = onRetryUpload,
                        )
                    }
                    // Uploads still in flight count toward the 30 limit, so 28 uploaded plus 2
                    // uploading already hides the add button.
                    if (totalImages < 30) {
                        Image(
                            painter = painterResource(R.drawable.upload_img),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp).clickable { onAddImage() },
                        )
                    }
                }
            }
        }
    }
}
