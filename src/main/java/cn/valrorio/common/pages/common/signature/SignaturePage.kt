/*
 * A Compose signature-capture page that turns drag gestures into strokes of varying width, draws
 * them on a native Android canvas and, once the user confirms, renders them to a PNG in the cache
 * directory. The page-level composable owns the finished strokes, the in-progress points and the
 * measured canvas size. The canvas area reports those back through callbacks, and both the screen
 * and the export draw through drawSignatureStroke. Each point's width comes from
 * appendSignaturePoint and calculateSignatureRadius, based on recent drawing speed. The exported
 * file path is emitted under the event name read from params, and page entry and exit are reported
 * to systemService.
 */
package cn.valrorio.common.pages.common.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.createBitmap
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Target line width is SignatureLineSize times a factor clamped to at most SignatureLineMax, so
 * targets run from 3 (6 × 0.5) up to 24 (6 × 4); SignatureSmoothness is the pixel distance the
 * speed window spans.
 */
private const val SignatureColor = 0xFF111111.toInt()
private const val SignatureSmoothness = 100f
private const val SignaturePressure = 1f
private const val SignatureStartRadius = 1f
private const val SignatureLineMax = 4f
private const val SignatureLineMin = 0.5f
private const val SignatureLineSize = 6f
private val SignatureCanvasBackground = Color(0x80F8F8F8)
private val SignatureCanvasBorder = Color(0xFFF0F0F0)
/**
 * Padding between the dashed border and the drawable canvas, so strokes are clipped just inside
 * the frame.
 */
private val SignatureCanvasContentInset = 2.dp

@Composable
fun CommonSignaturePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit
) {
    val logger = remember { Logger("SignaturePage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-parsed only when the incoming map changes; it shadows the raw params for the rest of the
    // page.
    val params = remember(params) { params.toSignatureParams() }

    // Finished strokes; a snapshot list, so adding or clearing triggers a canvas redraw.
    val strokes = remember { mutableStateListOf<SignatureStrokeData>() }
    // Points of the stroke being drawn, mirrored from the gesture handler so the canvas can draw
    // it live.
    val currentPoints = remember { mutableStateOf<List<SignaturePointData>>(emptyList()) }
    // Last measured canvas size; it fixes the pixel size of the exported bitmap, so the PNG
    // matches on-screen coordinates.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val pageVisitId = remember { mutableIntStateOf(0) }
    // The dispose callback captures this holder rather than the int, so it reads the id set by
    // visitPage and not the initial 0.
    val latestPageVisitId = rememberUpdatedState(pageVisitId.intValue)

    LaunchedEffect(Unit) {
        pageVisitId.intValue = systemService.visitPage(56)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Launched with NonCancellable so it still runs after the composition scope is
            // cancelled on disposal.
            scope.launch(NonCancellable) {
                systemService.leavePage(latestPageVisitId.value)
            }
        }
    }

    // Clears both the committed strokes and any in-progress stroke.
    fun reset() {
        strokes.clear()
        currentPoints.value = emptyList()
    }

    // Counts an in-progress stroke as well, so submit proceeds while a finger is still down.
    fun hasStroke(): Boolean {
        return strokes.isNotEmpty() || currentPoints.value.isNotEmpty()
    }

    // Flow: guard on empty input, confirm modal, export on IO, emit the path, then leave the page;
    // export failures are logged and shown as a toast, and the page stays open.
    fun submit() {
        if (!hasStroke()) {
            Uni.showToast("请先签字")
            return
        }
        Uni.showModal(
            title = "提示",
            content = "确定签字吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                scope.launch {
                    try {
                        // Render the strokes off the main thread and hand the file path back to the caller
                        val path = withContext(Dispatchers.IO) {
                            // strokes.toList() copies the snapshot list, so the background render
                            // works on a fixed set even if the UI list changes meanwhile.
                            exportSignatureBitmap(context, canvasSize.value, strokes.toList())
                        }
                        // The caller listening on params.event receives the absolute PNG path.
                        Uni.emit(params.event, path)
                        onBack()
                    } catch (e: Exception) {
                        logger.error("export signature failed", e)
                        Uni.showToast("签字保存失败")
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "签字",
            onBackClick = onBack
        )

        // weight(1f) lets this row take all height left below the NavBar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 10.dp, end = 12.dp, top = 14.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The narrow rail sits left of the canvas and holds the reset and confirm buttons.
            SignatureActionRail(
                onReset = ::reset,
                onSubmit = ::submit
            )
            SignatureCanvasArea(
                strokes = strokes,
                currentPoints = currentPoints.value,
                onCurrentPointsChange = { currentPoints.value = it },
                onStrokeEnd = {
                    strokes.add(it)
                    currentPoints.value = emptyList()
                },
                onSizeChanged = { canvasSize.value = it },
                onBack = onBack,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    }
}

/**
 * A 50dp-wide column pinning two rotated buttons near its bottom-left corner, with reset placed
 * 90dp above confirm.
 */
@Composable
private fun SignatureActionRail(
    onReset: () -> Unit,
    onSubmit: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(50.dp)
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        SignatureRotatedButton(
            text = "重签",
            backgroundColor = colorResource(R.color.color_F0F0F0),
            textColor = colorResource(R.color.color_606060),
            borderColor = colorResource(R.color.color_C4C4C4),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-10).dp, y = (-150).dp),
            onClick = onReset
        )
        SignatureRotatedButton(
            text = "确定",
            backgroundColor = Color(0xFFC40000),
            textColor = Color.White,
            borderColor = Color.Transparent,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-10).dp, y = (-60).dp),
            onClick = onSubmit
        )
    }
}

/**
 * A 60×40dp box rotated 90 degrees in its graphics layer. Background and border come after the
 * rotation, so they turn with the label, and a border is added only when the colour is not
 * transparent.
 */
@Composable
private fun SignatureRotatedButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .size(width = 60.dp, height = 40.dp)
            .graphicsLayer { rotationZ = 90f }
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .then(
                if (borderColor != Color.Transparent) {
                    Modifier.border(1.dp, borderColor, RoundedCornerShape(8.dp))
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Hosts the drawing surface. Gestures build a local point list that is pushed up through
 * onCurrentPointsChange on every move and committed through onStrokeEnd when the drag ends or is
 * cancelled. Drawing reads the strokes and currentPoints passed down.
 */
@Composable
private fun SignatureCanvasArea(
    strokes: List<SignatureStrokeData>,
    currentPoints: List<SignaturePointData>,
    onCurrentPointsChange: (List<SignaturePointData>) -> Unit,
    onStrokeEnd: (SignatureStrokeData) -> Unit,
    onSizeChanged: (IntSize) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Local copy of the size, read through state by the gesture lambdas; pointerInput(Unit) never
    // restarts, so a captured plain value would stay stale.
    var signingCanvasSize by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = modifier
            .background(SignatureCanvasBackground)
            .signatureDashedBorder(),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "签名区",
            modifier = Modifier
                .align(Alignment.Center)
                .graphicsLayer { rotationZ = 90f },
            color = SignatureCanvasBorder,
            fontSize = 90.sp
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(SignatureCanvasContentInset)
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged {
                        signingCanvasSize = it
                        onSizeChanged(it)
                    }
                    .pointerInput(Unit) {
                        // Holds the stroke in progress for this gesture coroutine, independent of
                        // recompositions.
                        var activePoints = emptyList<SignaturePointData>()
                        // Each drag is one stroke. It starts with a single point of radius
                        // SignatureStartRadius, grows by one point per move event, and every point
                        // is clamped into the canvas.
                        detectDragGestures(
                            onDragStart = { start ->
                                val offset = start.coerceInSize(signingCanvasSize)
                                activePoints = listOf(
                                    SignaturePointData(
                                        offset = offset,
                                        time = SystemClock.uptimeMillis(),
                                        distance = 0f,
                                        radius = SignatureStartRadius
                                    )
                                )
                                onCurrentPointsChange(activePoints)
                            },
                            onDragEnd = {
                                if (activePoints.isNotEmpty()) {
                                    // Drag end and drag cancel commit the same way, so an
                                    // interrupted drag still keeps what was drawn.
                                    onStrokeEnd(SignatureStrokeData(activePoints, SignatureColor))
                                }
                                activePoints = emptyList()
                            },
                            onDragCancel = {
                                if (activePoints.isNotEmpty()) {
                                    onStrokeEnd(SignatureStrokeData(activePoints, SignatureColor))
                                }
                                activePoints = emptyList()
                            },
                            onDrag = { change, _ ->
                                val offset = change.position.coerceInSize(signingCanvasSize)
                                activePoints = appendSignaturePoint(
                                    points = activePoints,
                                    offset = offset,
                                    time = change.uptimeMillis
                                )
                                onCurrentPointsChange(activePoints)
                                change.consume()
                            }
                        )
                    }
            ) {
                drawRect(Color.Transparent)
                drawIntoCanvas { composeCanvas ->
                    val nativeCanvas = composeCanvas.nativeCanvas
                    // save/restore scope the clip to this draw pass so it does not leak to later
                    // drawing on the same canvas.
                    nativeCanvas.save()
                    nativeCanvas.clipRect(0f, 0f, size.width, size.height)
                    // Committed strokes are drawn first; the live stroke, built on the fly from
                    // currentPoints, is drawn on top.
                    strokes.forEach { stroke -> drawSignatureStroke(nativeCanvas, stroke) }
                    if (currentPoints.isNotEmpty()) {
                        drawSignatureStroke(
                            canvas = nativeCanvas,
                            stroke = SignatureStrokeData(
                                points = currentPoints,
                                color = SignatureColor
                            )
                        )
                    }
                    nativeCanvas.restore()
                }
            }
        }
        // Back action drawn inside the canvas corner and rotated like the other controls; the
        // inner padding enlarges its clickable area.
        Text(
            text = "返回",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 14.dp, end = 8.dp)
                .graphicsLayer { rotationZ = 90f }
                .clickable(onClick = onBack)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp
        )
    }
}

/**
 * Draws a dashed rectangle behind the content, with 8dp dashes and 8dp gaps.
 */
private fun Modifier.signatureDashedBorder(): Modifier {
    return drawBehind {
        val strokeWidth = 1.5.dp.toPx()
        val half = strokeWidth / 2f
        val top = Offset(half, half)
        // The rectangle is inset by half the stroke width on each side, so the full stroke stays
        // inside the bounds instead of being half cut off.
        val border = Size(size.width - strokeWidth, size.height - strokeWidth)
        val dash = 8.dp.toPx()
        drawRect(
            color = SignatureCanvasBorder,
            topLeft = top,
            size = border,
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), 0f)
            )
        )
    }
}

/**
 * Shared by the live canvas and the PNG export, so both render identically. Each segment between
 * consecutive points is drawn as a separate round-capped line.
 */
private fun drawSignatureStroke(
    canvas: AndroidCanvas,
    stroke: SignatureStrokeData
) {
    if (stroke.points.isEmpty()) return
    // Round caps and joins hide the seams where segments of different widths meet.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        color = stroke.color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // A tap with no movement yields one point, drawn as a circle of at least radius 1.
    if (stroke.points.size == 1) {
        val point = stroke.points.first()
        canvas.drawCircle(point.offset.x, point.offset.y, max(point.radius, 1f), paint)
        return
    }
    for (index in 1 until stroke.points.size) {
        val previous = stroke.points[index - 1]
        val current = stroke.points[index]
        // Width is the sum of both endpoint radii, e.g. radii 4.25 and 3.6 give a 7.85px line,
        // floored at 1px.
        paint.strokeWidth = max(previous.radius + current.radius, 1f)
        canvas.drawLine(
            previous.offset.x,
            previous.offset.y,
            current.offset.x,
            current.offset.y,
            paint
        )
    }
}

/**
 * Before the first measurement (zero size) offsets pass through unchanged; otherwise, for example,
 * x = -5 on a 300px-wide canvas becomes 0.
 */
private fun Offset.coerceInSize(size: IntSize): Offset {
    // Before the first measurement (zero size) offsets pass through unchanged; otherwise, for
    // example, x = -5 on a 300px-wide canvas becomes 0.
    if (size.width <= 0 || size.height <= 0) return this
    return Offset(
        x = x.coerceIn(0f, size.width.toFloat()),
        y = y.coerceIn(0f, size.height.toFloat())
    )
}

/**
 * Returns a new list rather than mutating, so each published list stays a stable value for
 * drawing.
 */
private fun appendSignaturePoint(
    points: List<SignaturePointData>,
    offset: Offset,
    time: Long
): List<SignaturePointData> {
    val previous = points.lastOrNull()
    // The stored distance is the length of the segment from the previous point, or 0 for the first
    // point.
    val distance = previous?.let { calculateDistance(it.offset, offset) } ?: 0f
    val radius = calculateSignatureRadius(
        points = points,
        currentDistance = distance,
        currentTime = time
    )
    return points + SignaturePointData(
        offset = offset,
        time = time,
        distance = distance,
        radius = radius
    )
}

/**
 * Estimates speed over recent segments. Starting from the new segment, it walks backwards, adding
 * earlier segment lengths and time gaps until the distance exceeds SignatureSmoothness or the list
 * start is reached, and every gap is floored at 1ms.
 */
private fun calculateSignatureRadius(
    points: List<SignaturePointData>,
    currentDistance: Float,
    currentTime: Long
): Float {
    val previousRadius = points.lastOrNull()?.radius ?: SignatureStartRadius
    // An empty list means the stroke start, so the start radius is used unchanged.
    if (points.isEmpty()) return previousRadius

    var distance = currentDistance
    var interval = max((currentTime - points.last().time).toFloat(), 1f)
    var index = points.lastIndex
    while (index > 0 && distance <= SignatureSmoothness) {
        val current = points[index]
        val previous = points[index - 1]
        distance += current.distance
        interval += max((current.time - previous.time).toFloat(), 1f)
        index--
    }
    // Slower strokes (more time per distance) produce a wider line
    val timePerDistance = interval / max(distance, 0.0001f)
    // Example: the only previous point is 20ms ago and 40px away, so the loop is skipped.
    // timePerDistance = 0.5, so the target is 6 × min(0.5 + 0.5, 4) = 6.
    val radius = SignatureLineSize *
        min(timePerDistance * SignaturePressure + SignatureLineMin, SignatureLineMax)
    // The result moves 65% of the way from the last radius toward the target, e.g. 1 + (6 − 1) ×
    // 0.65 = 4.25, which avoids abrupt width jumps.
    return previousRadius + (radius - previousRadius) * 0.65f
}

/**
 * Euclidean length of the segment between the two offsets.
 */
private fun calculateDistance(start: Offset, end: Offset): Float {
    val dx = end.x - start.x
    val dy = end.y - start.y
    return sqrt(dx * dx + dy * dy)
}

/**
 * Renders the strokes onto an ARGB bitmap the size of the on-screen canvas, writes it as a PNG to
 * the cache directory and returns the absolute path. It is called on Dispatchers.IO from submit,
 * and I/O exceptions propagate to that caller.
 */
internal fun exportSignatureBitmap(
    context: Context,
    canvasSize: IntSize,
    strokes: List<SignatureStrokeData>
): String {
    // With no measured size or no strokes, no file is written and an empty path is returned.
    if (canvasSize.width <= 0 || canvasSize.height <= 0 || strokes.isEmpty()) return ""
    val bitmap = createBitmap(canvasSize.width, canvasSize.height)
    return try {
        val canvas = AndroidCanvas(bitmap)
        // The background stays transparent, so the PNG carries only the ink.
        canvas.drawColor(android.graphics.Color.TRANSPARENT)
        strokes.forEach { stroke ->
            drawSignatureStroke(canvas, stroke)
        }
        // The millisecond timestamp in the name keeps repeated exports from overwriting each
        // other.
        val outFile = File(context.cacheDir, "signature_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream even
        // if compress throws.
        FileOutputStream(outFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        outFile.absolutePath
    } finally {
        // Frees the bitmap's pixel memory whether or not writing succeeded.
        bitmap.recycle()
    }
}

/**
 * Only the "event" entry is read, normalised to text by asSignatureText.
 */
private fun Map<String, Any?>.toSignatureParams(): SignatureParams {
    return SignatureParams(
        event = get("event").asSignatureText()
    )
}

/**
 * Strings are trimmed and fall back to the default when blank; numbers and booleans use toString;
 * null or any other type gives the default. For example, " done " becomes "done", 3 becomes "3",
 * and a list becomes defaultValue.
 */
private fun Any?.asSignatureText(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        is String -> trim().ifBlank { defaultValue }
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}
