/*
 * Renders a form row with a label and up to four ID card image thumbnails, where the user can
 * preview, delete, or pick and upload more images. The list lives in a local MutableState seeded
 * from the incoming doc. Every change goes through notifyChange, which updates that state, writes
 * the list into the doc and hands a new doc to onDocChange. Uploads run in the composition's
 * coroutine scope one picked image at a time, and isUploading blocks a second batch and disables
 * the add box. Preview passes the list and the tapped index to the caller's onNavigate with a
 * fixed route.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.IdcardImgs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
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
import cn.valrorio.common.models.IdcardImgsIndexImagePreviewPayload
import cn.valrorio.common.models.IdcardImgsIndexImagePreviewPayloadData
import cn.valrorio.common.models.RecordIdcardImgsDoc
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route given to onNavigate together with the payload built in previewImage.
 */
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

/**
 * Upper bound on the list, enforced both by hiding the add box and by trimming in uploadImages.
 */
private const val MAX_IMAGE_COUNT = 4

@Composable
fun RecordCreateIdcardImgs(
    bookId: Long = 0L,
    doc: RecordIdcardImgsDoc = RecordIdcardImgsDoc(),
    onDocChange: (RecordIdcardImgsDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("RecordCreateIdcardImgs") }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    val lineColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_000000)
    val uploadBg = colorResource(R.color.color_F0F0F0)

    // Keyed on doc, so a new doc instance starts a fresh state holding its list.
    val idcardImgs = remember(doc) { mutableStateOf(doc.idcardImgs) }
    val isUploading = remember { mutableStateOf(false) }

    // Also copies the list whenever doc changes, keeping the local state in line with the doc
    // passed in.
    LaunchedEffect(doc) {
        idcardImgs.value = doc.idcardImgs
    }

    // Clears any loading indicator left by uploadImages when this row leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    // Taps on empty parts of the row only dismiss the keyboard, with no ripple because indication
    // is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp + 5.dp)
            // bottom divider line
            .drawBehind {
                val strokeWidth = 0.5.dp.toPx()
                // Subtracting half the stroke centres the 0.5dp line just inside the bottom edge,
                // so the whole stroke stays within the row's bounds.
                val y = size.height - strokeWidth / 2
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { hideKeyboard(focusManager) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "身份证照片",
            color = textColor,
            fontSize = displayService.getFontSize(15f).sp
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.padding(start = 25.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item captures its own index for preview and delete, and both handlers recheck
            // that index against the current list before using it.
            idcardImgs.value.forEachIndexed { index, image ->
                IdcardImageItem(
                    image,
                    { previewImage(onNavigate, idcardImgs, index) },
                    { deleteImage(idcardImgs, doc, onDocChange, index) }
                )
            }

            // With four images the add box is hidden; with three it shows and the picker is
            // limited to one image.
            if (idcardImgs.value.size < MAX_IMAGE_COUNT) {
                // Not clickable while a batch is uploading.
                IdcardUploadBox(uploadBg, !isUploading.value) {
                    uploadImages(isUploading, idcardImgs, focusManager, scope, doc, onDocChange, logger)
                }
            }
        }
    }
}

/**
 * Clears Compose focus and also asks Uni to hide the keyboard.
 */
private fun hideKeyboard(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private fun previewImage(
    onNavigate: (String, Map<String, Any>) -> Unit,
    idcardImgs: MutableState<List<String>>,
    index: Int
) {
    // Ignores an index that no longer fits the current list.
    if (index < 0 || index >= idcardImgs.value.size) {
        return
    }
    // The payload carries the full list and the start index; the last three arguments are always
    // "", false and false here.
    val payload = IdcardImgsIndexImagePreviewPayload(
        IdcardImgsIndexImagePreviewPayloadData(
            idcardImgs.value,
            index,
            "",
            false,
            false
        )
    )
    onNavigate(IMAGE_PREVIEW_ROUTE, payload.toRouteMap())
}

private fun deleteImage(
    idcardImgs: MutableState<List<String>>,
    doc: RecordIdcardImgsDoc,
    onDocChange: (RecordIdcardImgsDoc) -> Unit,
    index: Int
) {
    if (index < 0 || index >= idcardImgs.value.size) {
        return
    }
    // The list changes only inside the confirm branch, so cancelling leaves it untouched.
    Uni.showModal(
        content = "确定删除此照片吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            // Removes by position, not by value, so for a duplicate URL only the tapped copy goes,
            // e.g. [a, b, a] with index 2 gives [a, b].
            val nextImgs = idcardImgs.value.filterIndexed { current, _ -> current != index }
            notifyChange(doc, onDocChange, idcardImgs, nextImgs)
        }
    }
}

/**
 * Updates the local state first, then writes the list into the passed doc, then gives onDocChange
 * a new doc built from the same list.
 */
private fun notifyChange(
    doc: RecordIdcardImgsDoc,
    onDocChange: (RecordIdcardImgsDoc) -> Unit,
    idcardImgs: MutableState<List<String>>,
    list: List<String>
) {
    idcardImgs.value = list
    doc.idcardImgs = list
    onDocChange(RecordIdcardImgsDoc(list))
}

private fun uploadImages(
    isUploading: MutableState<Boolean>,
    idcardImgs: MutableState<List<String>>,
    focusManager: FocusManager,
    scope: CoroutineScope,
    doc: RecordIdcardImgsDoc,
    onDocChange: (RecordIdcardImgsDoc) -> Unit,
    logger: Logger
) {
    // Returns at once if a batch is already in progress.
    if (isUploading.value) {
        return
    }
    // E.g. one image already shown gives remain 3, which becomes the picker's count.
    val remain = MAX_IMAGE_COUNT - idcardImgs.value.size
    if (remain <= 0) {
        return
    }
    hideKeyboard(focusManager)
    Uni.chooseImage(count = remain) { uris ->
        if (uris.isEmpty()) {
            return@chooseImage
        }
        scope.launch {
            isUploading.value = true
            try {
                // take(remain) caps the batch even if the picker returns more URIs than requested.
                val queue = uris.take(remain)
                // Uploads run in order, and the loading text shows position over total, e.g. (2/3)
                // for the second of three.
                queue.forEachIndexed { index, uri ->
                    Uni.showLoading("正在上传(${index + 1}/${queue.size})...")
                    // Each image gets its own runCatching, so one failed upload is logged and the
                    // loop moves on to the next URI.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            OssService.getInstance().uploadImage(uri).url.trim()
                        }
                    }.onSuccess { link ->
                        if (link.isNotBlank()) {
                            // Appends to the current state, which already includes earlier uploads
                            // from this batch, and take trims anything past four.
                            val images = (idcardImgs.value + link).take(MAX_IMAGE_COUNT)
                            notifyChange(doc, onDocChange, idcardImgs, images)
                        }
                    }.onFailure {
                        // Rethrows cancellation so that cancelling the scope ends the loop instead
                        // of being logged as an upload error.
                        if (it is kotlinx.coroutines.CancellationException) throw it
                        logger.error("[RecordCreateIdcardImgs] upload image error", it.message)
                    }
                }
            } finally {
                // Runs after success, failure or cancellation, so the add box is enabled again and
                // the loading text is hidden.
                isUploading.value = false
                Uni.hideLoading()
            }
        }
    }
}

/**
 * Draws a 44dp thumbnail with a 20dp delete icon in its top-end corner, on top of the image;
 * tapping the image previews it and tapping the icon deletes it.
 */
@Composable
private fun IdcardImageItem(
    image: String,
    onPreview: () -> Unit,
    onDelete: () -> Unit
) {
    Box(
        modifier = Modifier
            .padding(start = 15.dp)
            .size(44.dp),
        contentAlignment = Alignment.TopEnd
    ) {
        ImageThumb(
            src = image,
            modifier = Modifier
                .size(44.dp)
                .clickable(onClick = onPreview),
            imageWidth = 44.dp,
            imageHeight = 44.dp,
            objectFit = ContentScale.Fit
        )
        Image(
            painter = painterResource(R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onDelete)
        )
    }
}

/**
 * Draws a 44dp rounded box with an add icon that calls onUpload, but only while enabled.
 */
@Composable
private fun IdcardUploadBox(
    uploadBg: Color,
    enabled: Boolean,
    onUpload: () -> Unit
) {
    Box(
        modifier = Modifier
            .padding(start = 15.dp)
            .size(44.dp)
            .background(uploadBg, RoundedCornerShape(3.dp))
            .clickable(enabled = enabled, onClick = onUpload),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
    }
}
