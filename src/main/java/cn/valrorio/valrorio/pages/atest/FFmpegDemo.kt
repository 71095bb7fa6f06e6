/*
 * Shows a test screen that asks the FFmpeg service to build a demo video, shows the message and
 * file path it returns, and plays that file on a loop in an embedded VideoView. FFmpegDemoPage
 * keeps three remembered state values: the result text, the video path and a generating flag. A
 * button click starts a coroutine that sets the flag, shows a loading overlay, waits for
 * generateDemoVideo and then writes the result into that state. Once the path is non-empty, the
 * page adds the path text and GeneratedVideoPreview, which wraps a platform VideoView through
 * AndroidView and stops playback when the path changes or the preview leaves composition.
 */
package cn.valrorio.valrorio.pages.atest

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getFfmpegService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

@Composable
fun FFmpegDemoPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a generation still running is cancelled if the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Shows a placeholder until the first generation finishes, then holds the service's message.
    var resultText by remember { mutableStateOf("未生成") }
    // An empty path means no video yet; the preview block below checks this.
    var videoPath by remember { mutableStateOf("") }
    // Disables the button and changes its label, so a second generation cannot start while one is
    // running.
    var generating by remember { mutableStateOf(false) }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // NavBar sits outside the scrolling column, so it stays fixed while the content scrolls.
        NavBar(title = "视频生成", onBackClick = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            FFmpegDemoCard(backgroundColor = cardBg, borderColor = cardBorder) {
                Text(
                    text = "FFmpegService",
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Text(
                    text = resultText,
                    color = Color(0xFF666666),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                FFmpegDemoButton(
                    title = if (generating) "生成中..." else "生成测试视频",
                    enabled = !generating
                ) {
                    scope.launch {
                        generating = true
                        Uni.showLoading("视频生成中...")
                        // The finally block hides the overlay and clears the flag even if
                        // generation throws or is cancelled; the exception still propagates, and
                        // the state updates and toasts below are skipped.
                        val result = try {
                            // Passes the application context rather than the screen's
                            // LocalContext.
                            getFfmpegService().generateDemoVideo(context.applicationContext)
                        } finally {
                            Uni.hideLoading()
                            generating = false
                        }
                        resultText = result.message
                        videoPath = result.filePath
                        // A failure with an empty message falls back to a generic failure toast
                        // text.
                        if (result.success) Uni.showSuccessToast("视频生成成功")
                        else Uni.showFailToast(result.message.ifEmpty { "视频生成失败" })
                    }
                }
                if (videoPath.isNotEmpty()) {
                    Spacer(Modifier.height(15.dp))
                    Text(
                        text = videoPath,
                        color = Color(0xFF666666),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                    GeneratedVideoPreview(videoPath)
                }
            }
            // Gives extra scroll room below the card.
            Spacer(Modifier.height(200.dp))
        }
    }
}

/**
 * Holds the VideoView in a plain local so the onDispose lambda can reach the view created or
 * updated by AndroidView.
 */
@Composable
private fun GeneratedVideoPreview(videoPath: String) {
    var videoView: VideoView? = null
    // Keyed on videoPath, so a new path or leaving composition disposes the previous effect and
    // stops its playback.
    DisposableEffect(videoPath) {
        onDispose {
            videoView?.stopPlayback()
        }
    }
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(Color.Black, RoundedCornerShape(8.dp)),
        factory = { context ->
            VideoView(context).also { view ->
                videoView = view
                view.setVideoURI(Uri.parse(videoPath))
                // Preparation is asynchronous, so looping is set on the MediaPlayer and playback
                // starts only after this callback fires.
                view.setOnPreparedListener { player ->
                    player.isLooping = true
                    view.start()
                }
            }
        },
        update = { view ->
            videoView = view
            view.setVideoURI(Uri.parse(videoPath))
            view.setOnPreparedListener { player ->
                player.isLooping = true
                // update runs again on recomposition and resets the URI, so the same file is
                // prepared again before it restarts.
                view.start()
            }
        }
    )
}

/**
 * Wraps content in a rounded card; the first padding adds 15dp of outer margin on the start, top
 * and end, and the last adds 15dp of inner padding inside the border.
 */
@Composable
private fun FFmpegDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    // The shadow comes before the background and border, so it is drawn behind the filled,
    // outlined card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/**
 * Draws a full-width, 44dp-high blue button; only the enabled container colour is overridden, so
 * the disabled look comes from ButtonDefaults.
 */
@Composable
private fun FFmpegDemoButton(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1677FF)
        )
    ) {
        // Fills the button's content area so the label is centred both ways.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
    }
}
