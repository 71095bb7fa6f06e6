package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Customer bids action handling: the share or save flow and the click handlers
// that start it, plus the background switch control in the bids page.

@Composable
private fun cashbookCustomerBidsBidsPageLambda55Lambda48Lambda46(changeBgNum: MutableIntState) {
    val sizeScreen = getDisplayService().getFontSize(16f).sp
    Text(
        text = "换背景",
        color = colorResource(id = R.color.color_333333),
        fontSize = sizeScreen,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.height(44.dp).padding(horizontal = 15.dp)
            .clickable { cashbookCustomerBidsBidsPageOnSwitchBackgroundClick(changeBgNum) },
        textAlign = TextAlign.Center
    )
}

private fun cashbookCustomerBidsBidsPageLambda55Lambda50Lambda49(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "download")
}

private fun cashbookCustomerBidsBidsPageLambda55Lambda52Lambda51(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "WXSceneTimeline")
}

private fun cashbookCustomerBidsBidsPageLambda55Lambda54Lambda53(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "WXSceneSession")
}

/**
 * Runs one save or share for the bids poster. A scene of "download" saves to the album;
 * "WXSceneTimeline" and "WXSceneSession" share through WeChat.
 */
private fun cashbookCustomerBidsBidsPageOnActionClick(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>,
    scene: String
) {
    // A true result from the processing check drops the click before any coroutine starts.
    if (cashbookCustomerBidsBidsPageLambda39(processing)) return

    scope.launch {
        // These early returns come before the flag is set and loading is shown, so there is
        // nothing to undo when they exit.
        if (!cashbookCustomerBidsBidsPageEnsureShareAssets(logger, saveStatus, saveHint, pathId, status, filePath)) {
            return@launch
        }
        val qrBitmap = cashbookCustomerBidsBidsPageLambda30(filePath) ?: return@launch

        // The flag is raised only once the assets and QR bitmap exist; the finally block below
        // clears it on every later path.
        cashbookCustomerBidsBidsPageLambda40(processing, true)
        Uni.showLoading(if (scene == "download") "正在保存..." else "请稍候...")

        try {
            // Poster generation runs on the IO dispatcher to keep it off the main thread; the
            // coroutine resumes on the scope's dispatcher afterwards.
            val localPath = withContext(Dispatchers.IO) {
                cashbookCustomerBidsBidsPageGenPoster(context, qrBitmap, logger, status, displayBg)
            }
            // A blank path counts as failure. Returning here still runs the finally block.
            if (localPath.isBlank()) {
                Uni.showFailToast(if (scene == "download") "保存失败" else "分享失败")
                return@launch
            }

            if (scene != "download") {
                // "WXSceneTimeline" maps to 1; any other share scene, such as "WXSceneSession",
                // maps to 0.
                val shareScene = if (scene == "WXSceneTimeline") 1 else 0
                val ok = getWeChatService().shareImage(
                    imagePath = localPath,
                    message = MessageConfig(
                        title = "招标",
                        scene = shareScene
                    )
                )
                if (!ok) {
                    Uni.showFailToast("分享失败")
                } else {
                    Uni.showSuccessToast("分享成功")
                    // Leaves the success toast up for one second before leaving the page. The
                    // callback is read through the State at this point, so the latest one is used.
                    delay(1000L)
                    latestOnBack.value.invoke()
                }
            } else {
                // Only the "download" scene reaches this save path.
                val ok = cashbookCustomerBidsBidsPageSaveImageToAlbum(localPath)
                if (ok) Uni.showSuccessToast("保存成功") else Uni.showFailToast("保存失败")
            }
        } catch (e: Throwable) {
            logger.error("[CustomerBids] action error", e.message ?: "")
            Uni.showFailToast(if (scene == "download") "保存失败" else "分享失败")
        } finally {
            cashbookCustomerBidsBidsPageLambda40(processing, false)
            Uni.hideLoading()
        }
    }
}
