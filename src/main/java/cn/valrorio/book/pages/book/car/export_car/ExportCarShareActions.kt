/*
 * Suspend helpers that connect Compose state holders to share actions. prepareAndOpenShareDrawer
 * raises the preparing flag, builds a payload from the current bill, lowers the flag, and opens
 * the drawer only when a payload comes back. Each share or download helper reads the running flag
 * once and passes it on, along with a callback that writes any new value back into the same state.
 */
package cn.valrorio.book.pages.book.car.export_car

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope

internal suspend fun prepareAndOpenShareDrawer(
    params: Map<String, Any>,
    sharePreparingDelegate: MutableState<Boolean>,
    billDelegate: MutableState<ExportBillData?>,
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    shareActionRunningDelegate: MutableState<Boolean>,
) {
    // The preparing flag is set before the bill is read and cleared right after payload
    // preparation, so it only covers that step and not the opening of the drawer.
    writeSharePreparing(sharePreparingDelegate, true)
    val exportBill = readBill(billDelegate)
    val preparedPayload = prepareSharePayload(params, exportBill)
    writeSharePreparing(sharePreparingDelegate, false)
    // A null payload still clears the preparing flag, but no drawer is opened.
    if (preparedPayload != null) {
        openShareDrawer(
            shareDrawerController = shareDrawerController,
            scope = scope,
            shareActionRunningDelegate = shareActionRunningDelegate,
            payload = preparedPayload,
        )
    }
}

internal suspend fun shareWechatImageDefault(
    payload: ExportSharePayload,
    shareActionRunningDelegate: MutableState<Boolean>,
) {
    // The flag is read once before the call, and the callee updates it only through the lambda.
    val currentRunning = readShareActionRunning(shareActionRunningDelegate)
    // This passes 0 where the alternate variant passes 1; otherwise the two helpers are identical.
    shareWechatImage(payload, 0, currentRunning) {
        writeShareActionRunning(shareActionRunningDelegate, it)
    }
}

internal suspend fun shareWechatImageAlternate(
    payload: ExportSharePayload,
    shareActionRunningDelegate: MutableState<Boolean>,
) {
    val currentRunning = readShareActionRunning(shareActionRunningDelegate)
    shareWechatImage(payload, 1, currentRunning) {
        writeShareActionRunning(shareActionRunningDelegate, it)
    }
}

internal suspend fun shareWxWorkImage(
    payload: ExportSharePayload,
    shareActionRunningDelegate: MutableState<Boolean>,
) {
    val currentRunning = readShareActionRunning(shareActionRunningDelegate)
    shareWxWork(payload, currentRunning) {
        writeShareActionRunning(shareActionRunningDelegate, it)
    }
}

internal suspend fun downloadShareImage(
    payload: ExportSharePayload,
    shareActionRunningDelegate: MutableState<Boolean>,
) {
    val currentRunning = readShareActionRunning(shareActionRunningDelegate)
    onDownloadImage(payload, currentRunning) {
        writeShareActionRunning(shareActionRunningDelegate, it)
    }
}
