/*
 * Hosts a portrait-only QR scanner and returns the decoded text to the caller through the activity
 * result. ScanContent stacks a top bar over a full-screen camera preview and a dimming mask whose
 * clear window is the same size as the decoder's framing rectangle. ScannerPreview keeps one
 * BarcodeView and starts continuous decoding in a DisposableEffect that ties camera pause and
 * resume to the host lifecycle. A decoded code and the back arrow both end in finishWithResult,
 * and the back arrow passes an empty string.
 */
package cn.valrorio.valrorio.scan

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cn.valrorio.valrorio.ui.theme.AppandroidTheme
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.Size

/**
 * 扫码页面 Activity
 *
 * 扫码成功后通过 setResult 把结果返回给调用方，关闭时返回空字符串。
 */
class ScanActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 锁定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppandroidTheme {
                ScanContent(
                    onBack = { finishWithResult("") },
                    onResult = { result -> finishWithResult(result) },
                )
            }
        }
    }

    /**
     * Both paths report RESULT_OK, so callers tell a cancel apart only by the empty string. The
     * system back gesture is not routed here, so it finishes with the default RESULT_CANCELED and
     * no data.
     */
    private fun finishWithResult(value: String) {
        val data = Intent().putExtra(EXTRA_SCAN_RESULT, value)
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_SCAN_RESULT = "scan_result"
    }
}

// 扫码内容，扫到的内容以 onResult 回传
// =================================================================
@Composable
fun ScanContent(onBack: () -> Unit, onResult: (String) -> Unit) {
    val dims = androidx.compose.ui.platform.LocalConfiguration.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val screenWidth = dims.screenWidthDp.dp
    // The window side is the screen width minus 72dp, capped at 300dp: a 360dp screen gives 288dp,
    // and a 411dp screen gives 339dp, which is capped to 300dp.
    val canvasDp = remember(dims.screenWidthDp) { (screenWidth - 72.dp).coerceAtMost(300.dp) }
    // The same side in pixels sizes BarcodeView's framing rectangle, so the decode area matches
    // the drawn window; at density 2.75, 288dp becomes 792px.
    val canvasPx = with(density) { canvasDp.roundToPx() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScanTopBar(onBack)

        Box(modifier = Modifier.fillMaxSize()) {
            ScannerPreview(
                frameSizePx = canvasPx,
                onResult = onResult,
            )
            // A zero offset keeps the window centred in this Box, the same area the preview fills.
            ScanMask(frameSizeDp = canvasDp, verticalOffset = 0.dp)
            // Centre plus half the window plus 34dp puts the hint 34dp below the window's bottom
            // edge; for a 288dp window it sits 178dp below centre.
            Text(
                "将二维码放入框内，即可自动扫描",
                modifier = Modifier.align(Alignment.Center).offset(y = canvasDp / 2 + 34.dp),
                color = Color.White, fontSize = 14.sp,
            )
        }
    }
}

// ------------------------------- 顶部标题 -------------------------------

@Composable
private fun ScanTopBar(onBack: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().statusBarsPadding().height(50.dp)
    ) {
        Text(
            "‹", modifier = Modifier.align(Alignment.CenterStart)
                .width(56.dp).height(50.dp).padding(start = 15.dp).clickable(onClick = onBack),
            color = Color.White, fontSize = 34.sp,
        )
        Text("扫码", modifier = Modifier.align(Alignment.Center), color = Color.White, fontSize = 17.sp)
    }
}

// ------------------------------- journeyapps 扫码预览 -------------------------------

// BarcodeView 是 View 子类，所以用 AndroidView 嵌入。
@Composable
private fun ScannerPreview(
    frameSizePx: Int,
    onResult: (String) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The view is created once and remembered without keys, so later changes to frameSizePx or
    // context do not rebuild it. The effect below works on this same instance.
    val barcodeView = androidx.compose.runtime.remember {
        BarcodeView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            setFramingRectSize(Size(frameSizePx, frameSizePx))
        }
    }
    // The factory returns the remembered view instead of building a new one, so AndroidView and
    // the effect share it.
    AndroidView(factory = { barcodeView }, modifier = Modifier.fillMaxSize())
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current

    // 用 DisposableEffect 确保 Composable 销毁时调用 barcodeView.pause()。
    DisposableEffect(barcodeView, lifecycleOwner) {
        val callback = object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                // A null result or null text becomes empty; blank results are ignored and
                // continuous decoding carries on.
                val text = result?.text.orEmpty()
                if (text.isNotBlank()) {
                    // Pausing first stops the camera, so continuous decoding does not report the
                    // code again while the activity is finishing.
                    barcodeView.pause()
                    onResult(text)
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>?) = Unit
        }
        barcodeView.setFramingRectSize(Size(frameSizePx, frameSizePx))
        barcodeView.decodeContinuous(callback)
        // 启动相机预览
        barcodeView.resume()
        // Mirrors the host lifecycle, so the camera is released in the background and reopened on
        // return. Adding the observer while the owner is already resumed replays events up to
        // ON_RESUME, so resume() can run again right after the explicit call.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> barcodeView.resume()
                Lifecycle.Event.ON_PAUSE -> barcodeView.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            barcodeView.pause()
        }
    }
}

// ------------------------------- 蒙层 + 边框 -------------------------------

@Composable
private fun ScanMask(frameSizeDp: Dp, verticalOffset: Dp) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val shiftPx = with(density) { verticalOffset.toPx() }

    // Offscreen compositing makes BlendMode.Clear erase only this layer's own dim fill, leaving a
    // transparent hole through which the preview underneath shows.
    Canvas(
        modifier = Modifier.fillMaxSize().graphicsLayer {
            compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
        }
    ) {
        val canvas = frameSizeDp.toPx()
        // The window is centred horizontally: a 1080px-wide area with a 792px window gives left
        // 144 and right 936.
        val canvasLeft = (size.width - canvas) / 2f
        // A non-zero offset moves the window away from the vertical centre of the mask area.
        val canvasTop = (size.height - canvas) / 2f + shiftPx
        val canvasRight = canvasLeft + canvas
        val canvasBottom = canvasTop + canvas

        // Translucent black covers the whole area first, and the next rounded rect then clears the
        // window out of it.
        drawRect(color = Color(0x99000000))
        drawRoundRect(
            color = Color.Transparent,
            topLeft = Offset(canvasLeft, canvasTop),
            size = androidx.compose.ui.geometry.Size(canvas, canvas),
            cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
            blendMode = BlendMode.Clear,
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.75f),
            topLeft = Offset(canvasLeft, canvasTop),
            size = androidx.compose.ui.geometry.Size(canvas, canvas),
            cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
            style = Stroke(width = 1.dp.toPx()),
        )
        // The corner brackets are two 28dp lines per corner, running along the window edges from
        // each corner. Square caps extend each line half the stroke past its ends, so the two arms
        // at a corner meet without a gap.
        val arm = 28.dp.toPx()
        val stroke = 4.dp.toPx()
        val cornerColor = Color(0xFFC40000)
        drawLine(cornerColor, Offset(canvasLeft, canvasTop), Offset(canvasLeft + arm, canvasTop), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasLeft, canvasTop), Offset(canvasLeft, canvasTop + arm), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasRight, canvasTop), Offset(canvasRight - arm, canvasTop), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasRight, canvasTop), Offset(canvasRight, canvasTop + arm), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasLeft, canvasBottom), Offset(canvasLeft + arm, canvasBottom), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasLeft, canvasBottom), Offset(canvasLeft, canvasBottom - arm), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasRight, canvasBottom), Offset(canvasRight - arm, canvasBottom), stroke, StrokeCap.Square)
        drawLine(cornerColor, Offset(canvasRight, canvasBottom), Offset(canvasRight, canvasBottom - arm), stroke, StrokeCap.Square)
    }
}
