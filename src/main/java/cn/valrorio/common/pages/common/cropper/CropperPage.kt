/*
 * Shows an image on a black canvas under a movable, resizable crop rectangle and produces a
 * cropped JPEG from it. The composable parses its params, loads the bitmap and places the
 * rectangle once the canvas is measured. It then draws the image with a dimmed area outside the
 * rectangle, and touches go through a gesture handler that writes new frames back into the
 * cropFrame state. The helpers share one coordinate system: resolveCropDragMode and
 * updateCropFrame work in canvas pixels, and saveCroppedBitmap reuses imagePlacement to map those
 * pixels back to bitmap pixels, so the drawing and the saved crop use the same placement math.
 */
package cn.valrorio.common.pages.common.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Crop rectangle in canvas pixels, as origin plus size.
 */
internal data class CropFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Derived on every read, so a copy() that changes left or width moves right and centerX with
     * it.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = top + height / 2f
}

/**
 * What a press on the frame drags: the whole frame or one corner.
 */
internal enum class CropDragMode { Move, TopLeft, TopRight, BottomLeft, BottomRight }

/**
 * 裁剪页：加载图片，按目标宽高比拖动或缩放裁剪框，保存时裁剪、上传并通过 event 回传地址。
 */
@Composable
fun CommonCropperPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("CropperPage") }
    // Keyed on params, so a new map is parsed again; the url state below is keyed on the parsed
    // result and starts from its url.
    val initialParams = remember(params) { params.toCropperParams() }
    val imageUrl = remember(initialParams) { mutableStateOf(initialParams.url) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val cropFrame = remember { mutableStateOf<CropFrame?>(null) }
    val userScale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val rotation = remember { mutableFloatStateOf(0f) }
    val isCropFrameDragging = remember { mutableStateOf(false) }
    // Tracks the newest bitmap so the dispose callback below recycles the one shown last, not the
    // one present when the effect was created.
    val latestBitmap = rememberUpdatedState(bitmap.value)

    // Reruns whenever the url state changes, replacing the bitmap with whatever loadCropperBitmap
    // returns.
    LaunchedEffect(imageUrl.value) {
        bitmap.value = loadCropperBitmap(context, imageUrl, logger)
    }
    DisposableEffect(Unit) { onDispose { latestBitmap.value?.recycle() } }

    // Clamped to at least 1 so the aspect ratio cropWidth / cropHeight never divides by zero; a
    // zero or negative value counts as 1.
    val cropWidth = initialParams.width.coerceAtLeast(1)
    val cropHeight = initialParams.height.coerceAtLeast(1)
    // The whole-image mode shows the frame over the full canvas and never lets it move.
    LaunchedEffect(canvasSize.value, initialParams) {
        val size = canvasSize.value
        // Skips the zero size reported before layout, so the frame stays null until the Box is
        // measured; each later size change rebuilds the frame and drops any dragged position.
        if (size.width > 0 && size.height > 0) {
            cropFrame.value = if (initialParams.showWholeImage) {
                CropFrame(0f, 0f, size.width.toFloat(), size.height.toFloat())
            } else {
                resolveCropFrame(size.width, size.height, cropWidth, cropHeight)
            }
        }
    }

    // Until the frame exists, the gesture handler sees an empty frame at the origin instead of
    // null.
    val latestFrame = rememberUpdatedState(cropFrame.value ?: CropFrame(0f, 0f, 0f, 0f))
    val onFrameChanged = rememberUpdatedState<((CropFrame) -> Unit)?>({ frame -> cropFrame.value = frame })
    // The second frame is ignored, so a commit stores the final frame exactly as a change does.
    val onFrameCommitted = rememberUpdatedState<((CropFrame, CropFrame) -> Unit)?>({ frame, _ -> cropFrame.value = frame })
    // Corner touch slop and the smallest frame size are given in dp and converted to pixels, so
    // they feel the same on every screen density.
    val cornerTouchSizePx = with(density) { 30.dp.toPx() }
    val minFrameSizePx = with(density) { 60.dp.toPx() }
    // Rebuilt only when these inputs change; because it is also the pointerInput key, a rebuilt
    // handler restarts gesture tracking. The frame and callbacks arrive as updated State, so the
    // handler reads current values without being recreated.
    val gestureHandler = remember(cornerTouchSizePx, minFrameSizePx, cropWidth, cropHeight) {
        CropperGestureHandler(
            cornerTouchSizePx, minFrameSizePx, cropWidth.toFloat() / cropHeight, cropWidth, cropHeight,
            latestFrame, isCropFrameDragging, onFrameChanged, onFrameCommitted
        )
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        NavBar(
            title = "裁剪",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            rightText = "保存",
            rightTextColor = Color.White,
            onBackClick = onBack,
            onRightClick = {
                val current = bitmap.value ?: return@NavBar
                scope.launch {
                    // Runs in the composition's coroutine scope, so leaving the page cancels an
                    // unfinished save; the state holders are passed rather than their values.
                    saveCropper(
                        initialParams, onBack, logger, context, current, canvasSize, cropFrame,
                        userScale, offsetX, offsetY, rotation
                    )
                }
            },
        )
        // Reports its measured size into canvasSize, which drives the initial frame; in
        // whole-image mode no pointer input is attached, so the frame cannot be dragged.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { canvasSize.value = it }
                .then(if (initialParams.showWholeImage) Modifier else Modifier.pointerInput(gestureHandler, gestureHandler)),
            contentAlignment = Alignment.Center
        ) {
            val current = bitmap.value
            if (current == null) {
                Text("图片加载中...", color = Color(0xFFDDDDDD))
            } else {
                // Wraps the bitmap once per bitmap instead of on every redraw.
                val image = remember(current) { current.asImageBitmap() }
                Canvas(Modifier.fillMaxSize()) {
                    // Reading the float states here subscribes the draw pass to them, so a change
                    // in scale, offset or rotation redraws the canvas.
                    val placement = imagePlacement(
                        current.width, current.height, size.width, size.height,
                        readUserScale(userScale), readOffsetX(offsetX), readOffsetY(offsetY)
                    )
                    // Rotates the image about the canvas centre; the frame is drawn outside this
                    // block, so it stays axis-aligned.
                    rotate(readRotation(rotation)) {
                        drawImage(
                            image = image,
                            dstOffset = IntOffset(placement.left.roundToInt(), placement.top.roundToInt()),
                            dstSize = IntSize(placement.width.roundToInt(), placement.height.roundToInt())
                        )
                    }
                    val frame = cropFrame.value ?: return@Canvas
                    val hole = Path().apply {
                        addRect(androidx.compose.ui.geometry.Rect(frame.left, frame.top, frame.right, frame.bottom))
                    }
                    // Difference clipping darkens everything except the frame hole with
                    // half-transparent black; a 2-pixel white border then marks the edge.
                    clipPath(hole, ClipOp.Difference) { drawRect(Color.Black.copy(alpha = 0.5f)) }
                    drawRect(
                        Color.White,
                        topLeft = Offset(frame.left, frame.top),
                        size = Size(frame.width, frame.height),
                        style = Stroke(width = 2f)
                    )
                }
            }
        }
    }
}

/**
 * Each gesture is handed to the frame drag with the handler's current settings.
 */
internal fun CropperGestureBlock(
    cornerTouchSizePx: Float,
    minFrameSizePx: Float,
    cropAspectRatio: Float,
    cropWidth: Int,
    cropHeight: Int,
    latestCropFrame: State<CropFrame>,
    isCropFrameDragging: MutableState<Boolean>,
    latestOnCropFrameChanged: State<((CropFrame) -> Unit)?>,
    latestOnCropFrameCommitted: State<((CropFrame, CropFrame) -> Unit)?>,
): suspend AwaitPointerEventScope.() -> Unit = {
    handleCropFrameDrag(
        cornerTouchSizePx, minFrameSizePx, cropAspectRatio, cropWidth, cropHeight,
        latestCropFrame, isCropFrameDragging,
        derivedStateOf { { frame: CropFrame? -> if (frame != null) latestOnCropFrameChanged.value?.invoke(frame) } },
        derivedStateOf {
            { frame: CropFrame?, image: CropFrame? ->
                if (frame != null && image != null) latestOnCropFrameCommitted.value?.invoke(frame, image)
            }
        }
    )
}

/**
 * A press within the corner touch size of a corner drags that corner; a press elsewhere inside the
 * frame moves it; a press outside returns null.
 */
internal fun resolveCropDragMode(position: Offset, frame: CropFrame, cornerTouchSizePx: Float): CropDragMode? {
    // Each corner zone is a square reaching cornerTouchSizePx on every side of the corner, so it
    // extends outside the frame too.
    fun near(x: Float, y: Float) = abs(position.x - x) <= cornerTouchSizePx && abs(position.y - y) <= cornerTouchSizePx
    // Corners are tested before Move and in this order, so when the frame is small enough for
    // zones to overlap, the earlier corner wins. Example: frame (100,100,200,150) with touch size
    // 30 gives TopLeft for (90,95) though it lies outside, Move for (200,175) and null for
    // (400,400).
    return when {
        near(frame.left, frame.top) -> CropDragMode.TopLeft
        near(frame.right, frame.top) -> CropDragMode.TopRight
        near(frame.left, frame.bottom) -> CropDragMode.BottomLeft
        near(frame.right, frame.bottom) -> CropDragMode.BottomRight
        position.x in frame.left..frame.right && position.y in frame.top..frame.bottom -> CropDragMode.Move
        else -> null
    }
}

/**
 * Move centres the frame on the touch; a corner drag resizes from the opposite corner and keeps
 * the aspect ratio. The frame stays inside the canvas and no smaller than minFrameSize wide.
 */
internal fun updateCropFrame(
    current: CropFrame,
    mode: CropDragMode,
    touch: Offset,
    canvasWidth: Int,
    canvasHeight: Int,
    minFrameSize: Float,
    aspectRatio: Float,
): CropFrame {
    val maxW = canvasWidth.toFloat()
    val maxH = canvasHeight.toFloat()
    if (mode == CropDragMode.Move) {
        // max(0, …) keeps the range valid when the frame is wider than the canvas, pinning it to
        // 0. Example: canvas 1000 wide, frame width 400, touch x 900 gives left 700, clamped to
        // 600.
        val left = (touch.x - current.width / 2f).coerceIn(0f, max(0f, maxW - current.width))
        val top = (touch.y - current.height / 2f).coerceIn(0f, max(0f, maxH - current.height))
        return current.copy(left = left, top = top)
    }
    // The anchor is the corner opposite the dragged one and does not move during the resize.
    val anchorX = if (mode == CropDragMode.TopLeft || mode == CropDragMode.BottomLeft) current.right else current.left
    val anchorY = if (mode == CropDragMode.TopLeft || mode == CropDragMode.TopRight) current.bottom else current.top
    // Room is the free space from the anchor to the canvas edge on the dragged side; the vertical
    // room is converted to width through the aspect ratio, so limitW respects both edges.
    val roomX = if (anchorX == current.right) anchorX else maxW - anchorX
    val roomY = if (anchorY == current.bottom) anchorY else maxH - anchorY
    val limitW = min(roomX, roomY * aspectRatio)
    // Takes the larger of horizontal and vertical pull in width units; distances are absolute, so
    // dragging past the anchor still grows the frame on its original side instead of flipping it.
    val wanted = max(abs(touch.x - anchorX), abs(touch.y - anchorY) * aspectRatio)
    // The lower bound is min(minFrameSize, limitW), so coerceIn never gets a minimum above its
    // maximum when little room is left. Example: canvas 1000x800, frame (100,100,400,300), ratio
    // 4/3, BottomRight touched at (700,350): anchor (100,100), limitW min(900, 933)=900, wanted
    // max(600, 333)=600, result (100,100,600,450).
    val width = wanted.coerceIn(min(minFrameSize, limitW), limitW)
    val height = width / aspectRatio
    val left = if (anchorX == current.right) anchorX - width else anchorX
    val top = if (anchorY == current.bottom) anchorY - height else anchorY
    return CropFrame(left, top, width, height)
}

/**
 * The largest frame of the target aspect ratio that fits in 90% of the canvas, centred.
 */
internal fun resolveCropFrame(canvasWidth: Int, canvasHeight: Int, targetWidth: Int, targetHeight: Int): CropFrame {
    // Example: canvas 1080x1920 with target 1:1 gives box 972x1728, width min(972,1728)=972 and
    // frame (54,474,972,972).
    val ratio = targetWidth.coerceAtLeast(1).toFloat() / targetHeight.coerceAtLeast(1)
    val boxW = canvasWidth * 0.9f
    val boxH = canvasHeight * 0.9f
    val width = min(boxW, boxH * ratio)
    val height = width / ratio
    return CropFrame((canvasWidth - width) / 2f, (canvasHeight - height) / 2f, width, height)
}

/**
 * Where the image is drawn: fitted into the canvas, then scaled by userScale about the centre and
 * shifted by the offsets.
 */
internal fun imagePlacement(
    imageWidth: Int,
    imageHeight: Int,
    canvasWidth: Float,
    canvasHeight: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
): CropFrame {
    // The fit scale is the smaller axis ratio, so the whole image fits before userScale. Example:
    // image 4000x3000 in canvas 1000x800 gives min(0.25, 0.267)=0.25 and, with userScale 1 and no
    // offsets, (0,25,1000,750).
    val fit = min(canvasWidth / imageWidth.coerceAtLeast(1), canvasHeight / imageHeight.coerceAtLeast(1)) * userScale
    val width = imageWidth * fit
    val height = imageHeight * fit
    return CropFrame((canvasWidth - width) / 2f + offsetX, (canvasHeight - height) / 2f + offsetY, width, height)
}

/**
 * Reads a local path, a content or file URI, or an http(s) address; large images are sampled
 * down to about 2048 pixels on the long side.
 */
internal fun decodeBitmap(context: Context, imageUrl: String, logger: Logger): Bitmap? {
    // Blank input returns null without opening any source.
    val url = imageUrl.trim()
    if (url.isEmpty()) return null
    return try {
        val bytes = when {
            // The whole content is read into memory so it can be decoded twice, first for bounds,
            // then for pixels.
            url.startsWith("http://") || url.startsWith("https://") -> URL(url).openStream().use { it.readBytes() }
            url.startsWith("content://") || url.startsWith("file://") ->
                context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
            else -> File(url).takeIf { it.exists() }?.readBytes()
        } ?: return null
        // This decode only fills outWidth and outHeight and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The sample doubles while halving once more would still leave the long side at 2048 or
        // more. Example: a 5000-pixel side gives 5000/2=2500, so sample 2; 5000/4=1250 stops the
        // loop, decoding about 2500 pixels. A 3000-pixel side stays at sample 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    } catch (e: Exception) {
        logger.error("[CropperPage] decode error", e.message)
        null
    }
}

/**
 * Maps the frame from canvas pixels back to the source bitmap, crops, scales to the output size
 * (the whole image when forceWholeImage is set) and writes a JPEG into the cache. Returns its path.
 */
internal fun saveCroppedBitmap(
    context: Context,
    srcBitmap: Bitmap,
    outputWidth: Int,
    outputHeight: Int,
    forceWholeImage: Boolean,
    canvasSize: IntSize,
    cropFrame: CropFrame?,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
    rotation: Float,
): String {
    // Rotation is baked into a new filtered bitmap first, so the crop math below works in the
    // rotated bitmap's pixel space; multiples of 360 reuse the source.
    val source = if (rotation % 360f != 0f) {
        Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, Matrix().apply { postRotate(rotation) }, true)
    } else {
        srcBitmap
    }
    // Falls back to the full image when whole-image mode is forced, or when there is no frame or
    // measured canvas to map from.
    val cropped = if (forceWholeImage || cropFrame == null || canvasSize.width <= 0 || canvasSize.height <= 0) {
        source
    } else {
        val placement = imagePlacement(
            source.width, source.height, canvasSize.width.toFloat(), canvasSize.height.toFloat(), userScale, offsetX, offsetY
        )
        // Source pixels per canvas pixel; one factor serves both axes because the placement keeps
        // the image's aspect ratio.
        val scale = source.width / placement.width
        // Example: source 4000x3000, canvas 1000x800, scale 1, no offsets: placement
        // (0,25,1000,750) and scale 4, so frame (100,125,400,300) maps to left 400, top 400, width
        // 1600, height 1200.
        val left = ((cropFrame.left - placement.left) * scale).roundToInt().coerceIn(0, source.width - 1)
        val top = ((cropFrame.top - placement.top) * scale).roundToInt().coerceIn(0, source.height - 1)
        // Width and height are clamped to at least 1 and to what remains past the origin, so
        // createBitmap never reads beyond the bitmap's edge.
        val width = (cropFrame.width * scale).roundToInt().coerceIn(1, source.width - left)
        val height = (cropFrame.height * scale).roundToInt().coerceIn(1, source.height - top)
        Bitmap.createBitmap(source, left, top, width, height)
    }
    // Resizes to the requested size only when both dimensions are positive and whole-image mode is
    // off; otherwise the crop keeps its own pixel size.
    val output = if (outputWidth > 0 && outputHeight > 0 && !forceWholeImage) {
        Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true)
    } else {
        cropped
    }
    // Timestamped names in the cache directory give each save its own file unless two saves fall
    // in the same millisecond; the JPEG is written at quality 90.
    val file = File(context.cacheDir, "cropper_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { output.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file.absolutePath
}

/**
 * Plain getters for the page's state holders; calling one inside a draw pass or composition reads
 * the state and so subscribes that scope to its changes.
 */
internal fun readImageUrl(state: MutableState<String>): String = state.value
internal fun readCanvasSize(state: MutableState<IntSize>): IntSize = state.value
internal fun readCropFrame(state: MutableState<CropFrame?>): CropFrame? = state.value
internal fun readUserScale(state: MutableFloatState): Float = state.floatValue
internal fun readOffsetX(state: MutableFloatState): Float = state.floatValue
internal fun readOffsetY(state: MutableFloatState): Float = state.floatValue
internal fun readRotation(state: MutableFloatState): Float = state.floatValue

/**
 * Parameters may come at the top level or wrapped under "data" as a map or JSON string.
 */
internal fun Map<String, Any?>.toCropperParams(): CropperParams {
    val raw = this["data"]
    // A map under data has its keys turned into strings and a string is parsed as a JSON object;
    // if parsing fails or data is anything else, the top-level map is used instead.
    val root: Map<String, Any?> = when (raw) {
        is Map<*, *> -> raw.entries.associate { it.key.toString() to it.value }
        is String -> runCatching { JSONObject(raw).let { json -> json.keys().asSequence().associateWith { json.opt(it) } } }.getOrNull() ?: this
        else -> this
    }
    // Missing or null values become empty text.
    fun text(key: String) = root[key]?.toString()?.trim().orEmpty()
    // Accepts a real number, truncated by toInt, or an integer string; other text such as "12.5"
    // or "" falls back to the default.
    fun int(key: String, default: Int) = (root[key] as? Number)?.toInt() ?: text(key).toIntOrNull() ?: default
    val defaults = CropperParams()
    // showWholeImage is set only by a boolean true or the exact text "true"; any other value
    // leaves it off.
    return CropperParams(
        url = text("url"),
        event = text("event"),
        width = int("width", defaults.width),
        height = int("height", defaults.height),
        imgW = int("imgW", defaults.imgW),
        imgH = int("imgH", defaults.imgH),
        showWholeImage = root["showWholeImage"] == true || text("showWholeImage") == "true",
    )
}
