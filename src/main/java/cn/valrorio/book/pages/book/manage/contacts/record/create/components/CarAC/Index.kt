/*
 * Renders one form row for choosing a car AC level and attaching up to three photos, and reports
 * each edit back to the caller. The level and image list are copied from doc into local Compose
 * state and reloaded whenever a new doc instance arrives. Every edit goes through notifyChange,
 * which updates that state, writes into doc and sends a fresh RecordCarAcDoc to onDocChange.
 * Tapping the label side opens a label picker, using the caller's controller if one is given and
 * otherwise an internal one drawn below the row. The image side shows thumbnails with preview and
 * delete actions, plus an add tile while slots remain.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.CarAC

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.CarACIndexImagePreviewPayload
import cn.valrorio.common.models.CarACIndexImagePreviewPayloadData
import cn.valrorio.common.models.RecordCarAcDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.launch

/**
 * Values are the integer levels as strings, parsed back with toIntOrNull in openLevelPicker, so
 * each must parse and should match a case in levelName for the row to show a label.
 */
private val carAcPickerItems = listOf(
    PickerItem(label = "无", value = "-1"),
    PickerItem(label = "初级", value = "0"),
    PickerItem(label = "中级", value = "1"),
    PickerItem(label = "高级", value = "2"),
)

/**
 * Limits the number of images: it hides the add tile once reached and sizes each chooser request
 * as the remaining slots.
 */
private const val MAX_IMAGE_COUNT = 3
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

@Composable
fun RecordCreateCarAC(
    bookId: Long = 0L,
    doc: RecordCarAcDoc = RecordCarAcDoc(),
    pickerController: LabelPickerController? = null,
    onDocChange: ((RecordCarAcDoc) -> Unit) = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("RecordCreateCarAC") }
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    val internalPickerController = remember { LabelPickerController() }
    // A caller-supplied controller takes precedence; the internal one is only rendered when
    // pickerController is null.
    val labelPickerController = pickerController ?: internalPickerController
    val interactionSource = remember { MutableInteractionSource() }
    val cellNailColor = colorResource(id = R.color.color_DCDCDC)
    val primaryTextColor = colorResource(id = R.color.color_000000)
    val actionTextColor = colorResource(id = R.color.color_000000)
    val placeholderText = colorResource(id = R.color.color_8B8B8B)
    val arrowColor = colorResource(id = R.color.color_606060)
    val uploadBgColor = colorResource(id = R.color.color_F0F0F0)

    // Keyed on doc so a new doc instance reseeds the local copy; the LaunchedEffect below does the
    // same after composition.
    var carAc by remember(doc) { mutableStateOf(doc.carAc) }
    var acImgs by remember(doc) { mutableStateOf(doc.acImgs) }
    // Not keyed on doc, so an upload in progress stays blocked across doc changes.
    var isUploading by remember { mutableStateOf(false) }

    // Defaults read the current state, so callers pass only the part that changed; doc is mutated
    // in place and a new instance is also sent to onDocChange.
    fun notifyChange(nextCarAc: Int = carAc, nextAcImgs: List<String> = acImgs) {
        carAc = nextCarAc
        acImgs = nextAcImgs
        doc.carAc = nextCarAc
        doc.acImgs = nextAcImgs
        onDocChange(RecordCarAcDoc(nextCarAc, nextAcImgs))
    }

    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    fun openLevelPicker() {
        hideKeyboard()
        // For example, carAc 1 matches value "1" at index 2, while an unknown level such as 5
        // gives -1 and falls back to index 0, the "无" option.
        val defaultIndex = carAcPickerItems.indexOfFirst { it.value.toIntOrNull() == carAc }
        val safeIndex = if (defaultIndex >= 0) defaultIndex else 0
        // On confirm the first selected value is parsed; an empty result or an unparsable value
        // stores -1.
        labelPickerController.open(
            LabelPickerOptions(
                data = carAcPickerItems,
                value = listOf(safeIndex),
                onConfirm = { result ->
                    val value = result.value.firstOrNull()?.toIntOrNull() ?: -1
                    notifyChange(nextCarAc = value)
                },
            ),
        )
    }

    fun previewImage(index: Int) {
        // Out-of-range indices are ignored, such as one from a tap rendered before the list
        // shrank.
        if (index !in acImgs.indices) return
        val payload = CarACIndexImagePreviewPayload(
            data = CarACIndexImagePreviewPayloadData(acImgs, index, "", false, false),
        )
        onNavigate(IMAGE_PREVIEW_ROUTE, payload.toRouteMap())
    }

    fun deleteImage(index: Int) {
        // The removal happens only after the user confirms; it filters by position against the
        // list as it stands at confirmation time.
        if (index !in acImgs.indices) return
        Uni.showModal(
            content = "确定删除此照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            if (!result.confirm) return@showModal
            notifyChange(nextAcImgs = acImgs.filterIndexed { itemIndex, _ -> itemIndex != index })
        }
    }

    // Example: with two images stored, remaining is 1, the chooser asks for one image and
    // take(remaining) drops any extra URLs.
    fun uploadImages() {
        if (isUploading) return

        val remaining = MAX_IMAGE_COUNT - acImgs.size
        if (remaining <= 0) return

        Uni.chooseImage(
            count = remaining,
            onSuccess = { urls ->
                if (urls.isEmpty()) return@chooseImage

                coroutineScope.launch {
                    // The flag is set inside the coroutine, and the finally block clears it even
                    // if notifyChange throws.
                    isUploading = true

                    try {
                        // Each URL is appended by building a new list, so the state receives a
                        // different list instance; [a] plus [b, c] yields [a, b, c].
                        var nextImgs = acImgs
                        urls.take(remaining).forEach { url ->
                            nextImgs = buildList {
                                addAll(nextImgs)
                                add(url)
                            }
                        }
                        notifyChange(nextAcImgs = nextImgs)
                    } finally {
                        isUploading = false
                    }
                }
            },
        )
    }

    // Copies doc's fields back into local state after composition whenever the doc key changes.
    LaunchedEffect(doc) {
        carAc = doc.carAc
        acImgs = doc.acImgs
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .drawBehind {
                    // The line is drawn half a stroke above the bottom so the 0.5dp stroke lies
                    // fully inside the row instead of being clipped at its edge.
                    val strokeWidth = 0.5.dp.toPx()
                    val y = size.height - strokeWidth / 2f
                    drawLine(
                        color = cellNailColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = strokeWidth,
                    )
                }
                .clickable(interactionSource = interactionSource, indication = null) {
                    // Tapping the row background only dismisses the keyboard; indication null
                    // suppresses any ripple.
                    hideKeyboard()
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clickable(interactionSource = interactionSource, indication = null) {
                        // This inner handler takes the tap instead of the outer row's, and
                        // openLevelPicker hides the keyboard itself.
                        openLevelPicker()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "二手车评估证",
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                )
                Row(
                    modifier = Modifier.padding(start = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An unknown level gives a blank name, which shows the placeholder in the
                    // lighter color with normal weight.
                    val levelText = carAc.levelName()
                    Text(
                        text = levelText.ifBlank { "未选择" },
                        modifier = Modifier.padding(end = 5.dp),
                        color = if (levelText.isNotBlank()) actionTextColor else placeholderText,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = if (levelText.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        symbol = "\uEAB5",
                        iconSize = 11f,
                        iconColor = arrowColor,
                    )
                }
            }

            // Takes the free width so the image group sits at the right end of the row.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each item captures its own index for the preview and delete callbacks.
                acImgs.forEachIndexed { index, item ->
                    CarAcImageItem(
                        image = item,
                        onPreview = { previewImage(index) },
                        onDelete = { deleteImage(index) },
                    )
                }

                // While an upload runs the tile stays visible but is disabled.
                if (acImgs.size < MAX_IMAGE_COUNT) {
                    CarAcUploadBox(
                        uploadBg = uploadBgColor,
                        enabled = !isUploading,
                        onUpload = ::uploadImages,
                        modifier = Modifier.padding(start = 15.dp),
                    )
                }
            }
        }

        if (pickerController == null) {
            // Only drawn when no external controller was given, since an outside controller is
            // expected to have its picker drawn elsewhere.
            LabelPicker(controller = internalPickerController)
        }
    }
}

/**
 * A 44dp thumbnail with the delete badge drawn over its top-end corner through the Box's
 * contentAlignment; tapping the thumbnail previews it.
 */
@Composable
private fun CarAcImageItem(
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
            src = image,
            modifier = Modifier
                .size(44.dp)
                .clickable(onClick = onPreview),
            imageWidth = 44.dp,
            imageHeight = 44.dp,
            objectFit = ContentScale.Fit,
        )
        Image(
            painter = painterResource(id = R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onDelete),
        )
    }
}

/**
 * The add tile; with enabled false its clickable ignores taps, which blocks a second chooser
 * during an upload.
 */
@Composable
private fun CarAcUploadBox(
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

// Display label for a car AC level; unknown levels map to an empty string.
private fun Int.levelName(): String = when (this) {
    -1 -> "无"
    0 -> "初级"
    1 -> "中级"
    2 -> "高级"
    else -> ""
}
