package cn.valrorio.book.pages.book.car.album.album.components

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import coil.compose.AsyncImage

/**
 * Draws one album image with an overlay for upload state. Callbacks get type plus
 * uploadState.originalIndex, not a position in the grid.
 */
@Composable
internal fun CertImageCard(
    item: AlbumImageItem,
    uploadState: AlbumUploadState,
    canOperate: Boolean,
    isUploaded: Boolean,
    type: String,
    onItemClick: (String, Int) -> Unit = { _, _ -> },
    onClick: () -> Unit = {},
    onLoadResult: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> }
) {
    val index = uploadState.originalIndex

    // 控制 overlay 显示
    val showOverlay = if (!canOperate) {
        false // 没有操作权限，覆盖层不显示
    } else {
        if (type == "certificates") {
            // 证件照:
            // - 刚上传(未传服务器): 上传中/错误时显示
            // - 已上传: 不显示错误
            if (isUploaded) false
            else uploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
        } else {
            // 车辆照和碰撞照: 刚上传中/错误时显示，已上传时显示错误
            (isUploaded && uploadState.status == "uperr") ||
            uploadState.status in setOf("waiting", "uploading", "loaderr")
        }
    }

    // 按 4:3 或 3:4 宽高比显示并切圆角
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (item.aspectRatio > 1) 1.3333333f else 0.75f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = canOperate) {
                // While the overlay is shown, a tap does nothing, including in the error states
                // that show the retry text.
                if (showOverlay) return@clickable
                // 未上传的证件照在上传中/错误状态时不响应点击
                val isDisabledVisual = canOperate && isUploaded
                // Inside this handler canOperate is already true, so isDisabledVisual equals
                // isUploaded.
                if (type == "certificates" && !isDisabledVisual &&
                    uploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
                ) return@clickable
                onItemClick(type, index)
            }
    ) {
        // 加载缩略图或原图（根据上传状态选择）
        // 优先使用 thumbUrl/url；若都为空但有本地文件，则使用 file://
        val thumbModel: String? = item.thumbUrl ?: item.url ?: item.localUri?.let { "file://$it" }
        // The preference order is the reverse of thumbModel. When only one source exists, both
        // models are equal, and the check in onError then reports the failure instead of falling
        // back.
        val originalModel: String? = item.url ?: item.thumbUrl ?: item.localUri?.let { "file://$it" }

        // 根据上传状态决定显示图片:
        // - loadok: 直接显示原图 url
        // - 其他状态: 先显示缩略图 thumbUrl，失败则回退为原图 url
        var thumbRenderFailed by remember(item.id, item.thumbUrl, item.url) { mutableStateOf(false) }

        // For "loadok", thumbUrl is never used. If only thumbUrl is set, targetUrl is null and no
        // image is drawn.
        val targetUrl = when (uploadState.status) {
            "loadok" -> item.url ?: item.localUri?.let { "file://$it" }  // 上传完成直接显示原图
            else -> {
                // 其他状态显示缩略图，没有就用原图
                if (thumbRenderFailed) originalModel
                else (thumbModel ?: originalModel)
            }
        }

        // With no usable URL, no image request is made and only the overlay, if any, is drawn.
        if (!targetUrl.isNullOrEmpty()) {
            AsyncImage(
                model = targetUrl,
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { onLoadResult(type, index, true, null) },
                onError = { state ->
                    if (!thumbRenderFailed && thumbModel != originalModel) {
                        // The first failure of a distinct thumbnail is logged but not reported
                        // through onLoadResult. Setting the flag recomposes, and in states other
                        // than "loadok" targetUrl then becomes originalModel.
                        Log.w(
                            "AlbumUpload",
                            "ITEM_THUMB_FALLBACK item=$type:$index thumbUrl=$thumbModel originalUrl=$originalModel",
                            state.result.throwable
                        )
                        thumbRenderFailed = true
                    } else {
                        // Reached when the fallback was already taken or there was nothing
                        // different to fall back to.
                        onLoadResult(type, index, false, state.result.throwable)
                    }
                }
            )
        }

        // 刚上传时显示 loading 覆盖层: 检测中,上传中,大图加载中
        if (showOverlay) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // Error states show the retry text. "waiting" and "uploading" show the spinner.
                if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
                    Text(
                        text = "点击重试",
                        color = LS.colors.error,
                        fontSize = 14.sp
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color.White,
                        strokeWidth = 3.dp
                    )
                }
            }
        }
    }
}

@Composable
private fun AddCertImageCard(
    width: Dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(4f / 3f) // 设置宽高比为4:3
            .clip(RoundedCornerShape(0.dp)) // 不允许切角
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.foundation.Image(
            painter = painterResource(id = R.drawable.upload_add),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 空图片行占位符 - 居中显示无数据图片
 */
@Composable
private fun EmptyCertRow() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.foundation.Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier.size(80.dp),
        )
    }
}

/**
 * 四列网格布局
 */
@Composable
private fun FourColumnGrid(
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (index: Int, itemWidth: Dp) -> Unit
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
    ) {
        val horizontalPadding = 16.dp  // 左右内边距总和
        val spacing = 20.dp            // 横向间距

        // The 16dp total matches the 8dp horizontal padding on each side of the Column below. For
        // example, with maxWidth 360dp: (360 - 16 - 60) / 4 = 71dp per column.
        val itemWidth = remember(this.maxWidth) {
            // 可用宽度 = 最大宽度 - 左右内边距 - 3个间距
            val availableWidth = maxWidth - horizontalPadding - spacing * 3
            // 每列宽度 = 可用宽度 / 4，总宽度刚好是 16 + 20*3 + 列宽*4 <= 最大宽度
            availableWidth / 4
        }

        val realEmptyCount = if (itemCount < 4) 4 - itemCount else 0

        // 使用 Column + Row 组合实现四列布局
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // With no items, content is still called once, with index 0. The content lambda must
            // therefore handle an index that has no item behind it.
            if (itemCount == 0) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        content(0, itemWidth)
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                }
                // 空行显示
                EmptyCertRow()
                // Skips the two-row layout below, so only the single cell and the empty
                // placeholder are shown.
                return@BoxWithConstraints
            }

            // 第一行：实际存在的图片
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only indices 0..3 are passed to content, so items past the fourth are never
                // drawn here.
                for (i in 0..3) {
                    // Missing slots become weighted spacers that share the leftover width.
                    if (i < itemCount) {
                        Box(
                            modifier = Modifier.width(itemWidth)
                        ) {
                            content(i, itemWidth)
                        }
                    } else {
                        // 占位空间，保持其他 item 位置不变，避免 Row2 向中间集中
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }

            // 第二行：实际图片数 < 4 时显示空行
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // With fewer than four items, the no-data placeholder is drawn inside a single
                // column-width cell, placed after one weighted spacer.
                if (realEmptyCount > 0) {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        EmptyCertRow()
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                } else {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        content(0, itemWidth)
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
