/*
 * Shows one row of a record-creation form where the user adds, previews or deletes a single avatar
 * photo. RecordCreateAvatar keeps the current URL in local state seeded from doc, and renders
 * AvatarPreview when that URL is non-blank or UploadBox otherwise. Picking an image uploads it off
 * the main thread, and the resulting URL flows through notifyChange back to the parent. Deleting
 * after confirmation writes an empty URL the same way, which switches the row back to the upload
 * box.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Avatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.RecordAvatarDoc
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route string handed to onNavigate when the thumbnail is tapped; openPreview pairs it with a
 * one-image payload.
 */
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

@Composable
fun RecordCreateAvatar(
    bookId: Long = 0L,
    doc: RecordAvatarDoc = RecordAvatarDoc(),
    onDocChange: (RecordAvatarDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("RecordCreateAvatar") }
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    val headerLineColor = colorResource(id = R.color.color_DCDCDC)
    val headerTextColor = colorResource(id = R.color.color_000000)
    val uploadPlaceholderBg = colorResource(id = R.color.color_F0F0F0)
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on doc, so passing a different doc instance re-seeds the local URL from it, while
    // edits made here update the state directly.
    val avatar = remember(doc) { mutableStateOf(doc.avatar) }
    val isUploading = remember { mutableStateOf(false) }

    fun hideInput() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // Updates three places in order: local state for immediate recomposition, the caller's doc
    // object in place, and a fresh RecordAvatarDoc sent through onDocChange.
    fun notifyChange(nextAvatar: String) {
        avatar.value = nextAvatar
        doc.avatar = nextAvatar
        onDocChange(RecordAvatarDoc(avatar = nextAvatar))
    }

    // Trims before the blank check, so a whitespace-only URL opens nothing; the single URL is sent
    // as list index 0 with deletion turned off in the preview.
    fun openPreview() {
        val url = avatar.value.trim()
        if (url.isBlank()) return
        onNavigate(
            IMAGE_PREVIEW_ROUTE,
            mapOf(
                "data" to mapOf(
                    "urls" to listOf(url),
                    "index" to 0,
                    "callbackId" to "",
                    "delAuth" to false,
                    "showDelete" to false,
                )
            )
        )
    }

    // Input focus is dropped first so the keyboard is not left over the modal; nothing changes
    // unless the user confirms.
    fun deleteAvatar() {
        hideInput()
        Uni.showModal(
            content = "确定删除此照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            if (result.confirm) {
                notifyChange("")
            }
        }
    }

    fun uploadAvatar() {
        // Returns early while a previous upload coroutine is still marked as running.
        if (isUploading.value) return
        hideInput()
        Uni.chooseImage(count = 1) { urls ->
            val path = urls.firstOrNull().orEmpty()
            // A cancelled pick or empty result yields a blank path and ends here without showing
            // the loading indicator.
            if (path.isBlank()) return@chooseImage
            coroutineScope.launch {
                isUploading.value = true
                Uni.showLoading("正在上传...")
                try {
                    // The upload runs on the IO dispatcher; execution resumes on the composition's
                    // scope, so notifyChange updates state there.
                    val result = withContext(Dispatchers.IO) {
                        OssService.getInstance().uploadImage(path)
                    }
                    notifyChange(result.url.trim())
                } catch (error: Exception) {
                    logger.error("[RecordCreateAvatar] upload avatar error", error.message)
                    Uni.showFailToast("上传失败，请重试")
                } finally {
                    isUploading.value = false
                    Uni.hideLoading()
                }
            }
        }
    }
    // Dismisses the loading indicator if this composable leaves composition while an upload is
    // still showing it.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            // bottom divider line
            .drawBehind {
                // The line is centred half a stroke above the bottom edge so the whole stroke
                // stays inside the row; at 0.5dp on a 2x screen the stroke is 1px, drawn at y =
                // height - 0.5.
                val lineHeight = 0.5.dp.toPx()
                drawLine(
                    color = headerLineColor,
                    start = Offset(0f, size.height - lineHeight / 2),
                    end = Offset(size.width, size.height - lineHeight / 2),
                    strokeWidth = lineHeight,
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = ::hideInput,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "头像照片",
            color = headerTextColor,
            fontSize = displayService.getFontSize(15f).sp,
        )
        // Weight 1 takes the width left after the label, and CenterEnd pins the thumbnail or
        // upload box to the right edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            if (avatar.value.isNotBlank()) {
                AvatarPreview(
                    avatar = avatar.value,
                    onPreview = ::openPreview,
                    onDelete = ::deleteAvatar,
                )
            } else {
                UploadBox(
                    uploadPlaceholderBg = uploadPlaceholderBg,
                    enabled = !isUploading.value,
                    onUpload = ::uploadAvatar,
                )
            }
        }
    }
}

@Composable
private fun AvatarPreview(
    avatar: String,
    onPreview: () -> Unit,
    onDelete: () -> Unit,
) {
    // TopEnd alignment puts the 20dp delete icon over the top-right corner of the 44dp thumbnail.
    Box(
        modifier = Modifier.size(44.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        ImageThumb(
            src = avatar,
            modifier = Modifier
                .size(44.dp)
                .clickable(onClick = onPreview),
            imageWidth = 44.dp,
            imageHeight = 44.dp,
            imageBorderRadius = 3.dp,
            objectFit = ContentScale.Crop,
        )
        // Drawn after the thumbnail, so it sits on top and takes taps on that corner instead of
        // the preview click.
        Image(
            painter = painterResource(id = R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onDelete),
        )
    }
}

@Composable
private fun UploadBox(
    uploadPlaceholderBg: Color,
    enabled: Boolean,
    onUpload: () -> Unit,
) {
    // The placeholder background is painted with 3dp corners to match the thumbnail's border
    // radius, and tapping it starts the image pick.
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(uploadPlaceholderBg, RoundedCornerShape(3.dp))
            .clickable(enabled = enabled, onClick = onUpload),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}
