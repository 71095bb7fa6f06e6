/*
 * Renders a form row for a record that shows the held driving-licence photos as thumbnails, each
 * with a delete badge, followed by an add box while fewer than four are held. The photo list lives
 * in local state seeded from doc. Every addition or removal goes through notifyChange, which
 * updates that state, writes the list back onto doc and passes a fresh doc to onDocChange. Adding
 * opens the image picker, then uploads the chosen images one at a time on the IO dispatcher and
 * appends each returned URL as soon as it arrives. Tapping a thumbnail hands the caller the
 * preview route plus the list and the tapped index, and deleting waits for a confirm dialog.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.DrivingLicenceImgs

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.models.DrivingLicenceImgsIndexImagePreviewPayload
import cn.valrorio.common.models.DrivingLicenceImgsIndexImagePreviewPayloadData
import cn.valrorio.common.models.RecordDrivingLicenceImgsDoc
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
/**
 * Bounds both the number of images the picker may return and the final list length.
 */
private const val MAX_IMAGE_COUNT = 4

@Composable
fun RecordCreateDrivingLicenceImgs(
    bookId: Long = 0,
    doc: RecordDrivingLicenceImgsDoc = RecordDrivingLicenceImgsDoc(),
    onDocChange: (RecordDrivingLicenceImgsDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("RecordCreateDrivingLicenceImgs") }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val borderColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val uploadBgColor = colorResource(R.color.color_F0F0F0)

    // Keyed on doc, so a caller passing a different doc instance restarts this state from that
    // doc's list.
    var drivingLicenceImgs by remember(doc) { mutableStateOf(doc.drivingLicenceImgs) }
    // Stays true for a whole upload batch, which makes uploadImages return early and disables the
    // add box.
    var isUploading by remember { mutableStateOf(false) }

    // Keeps the local state, the caller's doc object and the onDocChange callback in step, so
    // every list change should go through here.
    fun notifyChange(list: List<String>) {
        drivingLicenceImgs = list
        doc.drivingLicenceImgs = list
        onDocChange(RecordDrivingLicenceImgsDoc(drivingLicenceImgs = list))
    }

    // Runs on taps on the row's empty space and before the picker opens, clearing both Compose
    // focus and the platform keyboard.
    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    fun previewImage(index: Int) {
        // Drops indices that no longer exist, for example when the list shrank before a stale
        // click arrived.
        if (index !in drivingLicenceImgs.indices) return
        val payload = DrivingLicenceImgsIndexImagePreviewPayload(
            DrivingLicenceImgsIndexImagePreviewPayloadData(drivingLicenceImgs, index, "", false, false),
        )
        onNavigate(
            IMAGE_PREVIEW_ROUTE,
            payload.toRouteMap()
        )
    }

    fun deleteImage(index: Int) {
        // The index is checked now, but the filter below reads the list only once the user
        // confirms.
        if (index !in drivingLicenceImgs.indices) return
        Uni.showModal(
            content = "确定删除此照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            if (!result.confirm) return@showModal

            // Removes by position: [a, b, c] with index 1 becomes [a, c].
            val nextImgs = drivingLicenceImgs.filterIndexed { i, _ -> i != index }
            notifyChange(nextImgs)
        }
    }

    fun uploadImages() {
        if (isUploading) return
        // With one image held, remain is 4 - 1 = 3, so the picker asks for at most three.
        val remain = MAX_IMAGE_COUNT - drivingLicenceImgs.size
        if (remain <= 0) return

        hideKeyboard()

        Uni.chooseImage(
            count = remain,
        ) { uris ->
            if (uris.isEmpty()) return@chooseImage

            scope.launch {
                isUploading = true
                try {
                    // Cuts the picked list to remain in case the picker returns more than was
                    // asked for.
                    val pickedUris = uris.take(remain)
                    pickedUris.forEachIndexed { index, uri ->
                        Uni.showLoading("正在上传(${index + 1}/${pickedUris.size})...")

                        // Each image is uploaded separately, so one failure is logged and the loop
                        // moves on to the next image.
                        runCatching {
                            withContext(kotlinx.coroutines.Dispatchers.IO) {
                                // The URL is trimmed, and a blank result is skipped below without
                                // touching the list.
                                OssService.getInstance().uploadImage(uri).url.trim()
                            }
                        }.onSuccess { url ->
                            if (url.isNotBlank()) {
                                // Reads the state that the previous notifyChange set, so
                                // successive uploads add up. For example, [a] plus three uploads
                                // gives [a, u1, u2, u3], and take keeps the list at four at most.
                                val uploadedImgs = (drivingLicenceImgs + url).take(MAX_IMAGE_COUNT)
                                notifyChange(uploadedImgs)
                            }
                        }.onFailure { err ->
                            if (err is kotlinx.coroutines.CancellationException) throw err
                            logger.error("[RecordCreateDrivingLicenceImgs] upload image error", err.message)
                        }
                    }
                } finally {
                    // Runs on success, failure or cancellation, re-enabling the add box and
                    // dismissing the progress dialog.
                    isUploading = false
                    Uni.hideLoading()
                }
            }
        }
    }

    // Copies the list from doc again whenever the doc key changes.
    LaunchedEffect(doc) {
        drivingLicenceImgs = doc.drivingLicenceImgs
    }

    // Dismisses any loading dialog still showing when this row leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    // Fixed 55dp row. Tapping its blank area only hides the keyboard and shows no ripple, because
    // indication is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            // Bottom divider line
            .drawBehind {
                val strokeWidth = 0.5.dp.toPx()
                // Centres the stroke half its width above the bottom edge so it stays inside the
                // bounds: with a 0.5dp stroke, y is height minus 0.25dp.
                val y = size.height - strokeWidth / 2f
                drawLine(
                    color = borderColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            .clickable(indication = null, interactionSource = interaction, onClick = ::hideKeyboard),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "驾驶证照片",
            color = titleColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
        )

        // Pushes the thumbnails and the add box to the row's end.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item's callbacks capture their own index, which previewImage and deleteImage
            // check against the current list.
            drivingLicenceImgs.forEachIndexed { index, image ->
                DrivingLicenceImageItem(
                    image = image,
                    onPreview = { previewImage(index) },
                    onDelete = { deleteImage(index) },
                )
            }

            // The add box disappears once four images are held, so only this component's own guard
            // limits uploads.
            if (drivingLicenceImgs.size < MAX_IMAGE_COUNT) {
                DrivingLicenceUploadBox(
                    uploadBg = uploadBgColor,
                    enabled = !isUploading,
                    onUpload = ::uploadImages,
                    modifier = Modifier.padding(start = 15.dp),
                )
            }
        }
    }
}

/**
 * Draws one 44dp thumbnail that opens the preview on tap, with a delete icon overlaid in its
 * top-end corner.
 */
@Composable
private fun DrivingLicenceImageItem(
    image: String,
    onPreview: () -> Unit,
    onDelete: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = 15.dp)
            .size(44.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        ImageThumb(
            image,
            Modifier
                .size(44.dp)
                .clickable(onClick = onPreview),
            44.dp,
            44.dp,
            objectFit = ContentScale.Fit,
        )

        // Drawn after the thumbnail, so it sits on top and its click takes precedence in that
        // corner.
        Image(
            painter = painterResource(id = R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onDelete)
        )
    }
}

/**
 * Draws the 44dp rounded add box. Clicks are ignored while enabled is false.
 */
@Composable
private fun DrivingLicenceUploadBox(
    uploadBg: Color,
    enabled: Boolean,
    onUpload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .background(uploadBg, RoundedCornerShape(3.dp))
            .clickable(enabled = enabled, onClick = onUpload),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
    }
}
