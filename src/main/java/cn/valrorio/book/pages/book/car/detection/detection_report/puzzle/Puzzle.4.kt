package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
@Page(path = "/book/car/detection/detection_report/puzzle/puzzlePage", group = Page.Group.BOOK, name = "检测报告")
fun BookCarDetectionDetectionReportPuzzlePuzzlePage(rData: RData, urlVars: UrlVars) {
    var state by remember { mutableStateOf(PuzzleState()) }
    val scope = rememberCoroutineScope()
    var posterBounds0 by remember { mutableStateOf<Rect?>(null) }
    var posterBounds1 by remember { mutableStateOf<Rect?>(null) }
    val context = UniPage.ComposeContext.context
    // Prefers the current activity's decor view, falls back to the context as a ComposeView, and
    // is null if neither is available.
    val rootView = (Uni.currentActivity ?: context as? Activity)
        ?.window
        ?.peekDecorView()
        ?: (context as? ComposeView)
    fun doShare(action: String) {
        // Ignores a new share request while one is still running.
        if (state.isSharing) return
        closePanels()
        scope.launch {
            state = state.copy(isSharing = true)
            try {
                // Lets the sharing state be drawn before the poster is captured.
                withFrameNanos { }
                Uni.showLoading(if (action == "PDF") "正在生成..." else "请稍候...")
                var path = resolvePosterPath()
                if (path.isBlank()) {
                    // Hides the loading dialog before the toast. The finally block hides it again
                    // harmlessly.
                    Uni.hideLoading()
                    Uni.showFailToast("生成失败，请重试")
                    return@launch
                }
                // An unrecognised action does nothing beyond showing and hiding the loading
                // dialog.
                when (action) {
                    "IMG" -> {
                        if (!isLocalPath(path)) {
                            val applicationContext = Uni.currentActivity?.applicationContext
                            // Without a current activity the path becomes blank, which ends in the
                            // download failure toast below.
                            path = if (applicationContext == null) {
                                ""
                            } else {
                                // Non-local posters need a local file path before they can be saved.
                                withContext(Dispatchers.IO) {
                                    when {
                                        path.startsWith("file://") || path.startsWith("xfile://") -> path
                                        path.startsWith("/") -> "file://$path"
                                        else -> ""
                                    }
                                }
                            }
                        }
                        if (path.isBlank()) {
                            Uni.showFailToast("下载失败")
                            return@launch
                        }
                        saveImageToAlbum(path)
                        report("下载", "检测报告首图")
                    }

                    "WXSceneSession", "WXSceneTimeline" -> {
                        val isTimeline = action == "WXSceneTimeline"
                        if (weChatService.shareImage(path, MessageConfig(title = "拼图", inTimeline = isTimeline))) {
                            report("微信分享", "检测报告首图")
                        } else {
                            Uni.showFailToast("分享失败")
                        }
                    }

                    "PDF" -> sharePdf(path)
                }
            } catch (_: Exception) {
                Uni.showFailToast("操作失败，请稍后再试")
            } finally {
                Uni.hideLoading()
                state = state.copy(isSharing = false)
            }
        }
    }

    @Composable
    fun DetectionRightButtonsContent() {
        DetectionPuzzleRightButtons(
            onShare = remember {
                {
                    state = state.copy(overlayMode = PuzzleOverlayMode.SHARE)
                }
            },
            onDownload = remember {
                {
                    state = state.copy(overlayMode = PuzzleOverlayMode.DOWNLOAD)
                }
            }
        )
    }

}
