package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.calculateCentroid
import androidx.compose.ui.input.pointer.calculateCentroidSize
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 右侧操作栏：分享、删除、保存当前图片。
 */
@Composable
private fun rightActionsContent(
    initialLongImage: Boolean,
    params: CommonImagePreviewParams,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    shareDrawerController: ShareDrawerController,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    appContext: Context,
    onDelete: () -> Unit,
) {
    val layoutValue = initialLongImage
    val showDel = params.showDelete
    val showDown = params.showDownload
    val onSharePress: () -> Unit = {
            showShareActions(
                shareDrawerController,
                images,
                currentIndex,
                coroutineScope,
                busyState,
                appContext,
            )
        }
    val onDelPress: () -> Unit = {
            deleteCurrent(
                params,
                images,
                currentIndex,
                onDelete,
            )
        }
    val onSavePress: () -> Unit = {
            saveCurrentImage(
                coroutineScope,
                busyState,
                images,
                currentIndex,
                appContext,
            )
        }
    ImagePreviewRightActions(
        layoutValue,
        showDel,
        showDown,
        onSharePress,
        onDelPress,
        onSavePress,
    )
}

private fun rotateLeftAction(
    images: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    currentIndex: MutableIntState,
    sourceImages: SnapshotStateList<String>,
    rotatedImages: SnapshotStateList<String>,
    logger: Logger,
    appContext: Context,
    params: CommonImagePreviewParams,
) {
    rotateCurrent(
        images,
        coroutineScope,
        busyState,
        currentIndex,
        sourceImages,
        rotatedImages,
        logger,
        appContext,
        params,
        -1,
    )
}

private fun rotateRightAction(
    images: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    currentIndex: MutableIntState,
    sourceImages: SnapshotStateList<String>,
    rotatedImages: SnapshotStateList<String>,
    logger: Logger,
    appContext: Context,
    params: CommonImagePreviewParams,
) {
    rotateCurrent(
        images,
        coroutineScope,
        busyState,
        currentIndex,
        sourceImages,
        rotatedImages,
        logger,
        appContext,
        params,
        1,
    )
}

/**
 * Maps the starting image into a page near the middle of a large virtual pager, so the user can
 * swipe both ways from the first view. With imageCount 0 or 1 it returns page 0.
 */
private fun previewPagerInitialPage(initialIndex: Int, imageCount: Int): Int {
    if (imageCount <= 1) return 0
    val middle = previewPagerPageCount(imageCount) / 2
    // 中间页对齐到 imageCount 的整数倍，使其对应第 0 张图片
    return middle - middle % imageCount + initialIndex.coerceIn(0, imageCount - 1)
}

/**
 * Turns a virtual pager page back into an image index. Negative pages are clamped to 0 first, so
 * the result always stays in 0 until imageCount - 1. An empty list gives 0.
 */
private fun previewImageIndex(page: Int, imageCount: Int): Int {
    if (imageCount <= 0) return 0
    val absolute = page.coerceAtLeast(0)
    return absolute % imageCount
}

@Composable
private fun ImagePreviewSlide(
    displayUrl: String,
    initialLongImage: Boolean,
    scaleValue: Float,
    offsetX: Float,
    offsetY: Float,
    onTransform: (Float, Offset) -> Unit,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
    onLongClick: () -> Unit,
    onError: () -> Unit,
    overlay: Boolean,
) {
    val contextSlide = LocalContext.current
    val densitySlide = LocalDensity.current
    // Keyed on the URL, so a new image starts again from the caller's long-image guess rather than
    // carrying over the previous image's flag.
    val longImageState = remember(displayUrl, initialLongImage) {
        mutableStateOf(initialLongImage)
    }
    // Resets to 0 for each new URL, so a size measured for one image is never applied to another.
    val displayedSize = remember(displayUrl) {
        mutableFloatStateOf(0f)
    }

    // Keyed on scaleValue so the handler restarts with the current scale whenever it changes.
    // Without the key, the ratio would keep multiplying a stale scale.
    val transformModifier = Modifier.pointerInput(
        displayUrl,
        scaleValue,
    ) {
        var lastDistance = 0f
        var lastCentroid: Offset? = null
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                // Fewer than two pressed pointers resets the baseline. The next two-finger event
                // then only records distance and centroid, so lifting a finger never causes a jump
                // in scale.
                if (pressed.size < 2) {
                    lastDistance = 0f
                    lastCentroid = null
                    continue
                }
                val centroid = event.calculateCentroid(useCurrent = true)
                val distance = event.calculateCentroidSize(useCurrent = true)
                val previousCentroid = lastCentroid
                // The first two-finger event has no previous distance to compare against, so it
                // only seeds the baseline. Changes are consumed only after a transform is applied,
                // which leaves single taps to combinedClickable.
                if (lastDistance > 0f && previousCentroid != null) {
                    // The new scale is relative to the scale when this gesture handler was built.
                    // For example, at scaleValue 2 with the finger spread going from 100 to 150,
                    // onTransform gets 3. The pan is how far the centroid moved since the last
                    // event.
                    onTransform(scaleValue * distance / lastDistance, centroid - previousCentroid)
                    pressed.forEach { it.consume() }
                }
                lastDistance = distance
                lastCentroid = centroid
            }
        }
    }

    val contentModifier = Modifier
        .fillMaxSize()
        .background(if (overlay) Color(0x66000000) else Color.Black)
        .combinedClickable(
            onClick = onClick,
            onDoubleClick = onDoubleClick,
            onLongClick = onLongClick,
        )
        .then(transformModifier)

    // Long images are pinned to the top so they can be read from the start, and other images are
    // centered.
    val contentAlignm = if (readLongFlag(longImageState)) Alignment.TopCenter else Alignment.Center

    Box(
        modifier = contentModifier,
        contentAlignment = contentAlignm,
    ) {
        // A blank URL shows a loading placeholder in place of trying to load an empty address.
        if (displayUrl.isBlank()) {
            Text(
                text = "图片加载中...",
                fontSize = displayService.getFontSize(14f).sp,
                color = Color(0xFFDDDDDD),
            )
        } else {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
            ) {
                slideContent(
                    densitySlide,
                    displayUrl,
                    contextSlide,
                    displayedSize,
                    longImageState,
                    scaleValue,
                    offsetX,
                    offsetY,
                    onError,
                    this,
                )
            }
        }
    }
}

private fun readLongFlag(state: MutableState<Boolean>) = state.value

private fun writeLongFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScaleState(state: MutableFloatState) = state.floatValue
