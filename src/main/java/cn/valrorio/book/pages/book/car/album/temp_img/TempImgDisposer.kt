package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Job

/** Cancels the pending tab switch, clears picker callbacks and hides the loading indicator. */
class TempImgDisposer(
    private val tabSwitchJob: MutableState<Job?>,
    private val previewCallbackId: MutableState<Int>,
    private val videoCallbackId: MutableState<Int>,
) : DisposableEffectResult {
    /**
     * The tab switch job is cancelled first so it cannot run after disposal; the loading indicator
     * is hidden even if no upload was running.
     */
    override fun dispose() { tabSwitchJob.value?.cancel(); clearPreviewCallback(previewCallbackId); clearVideoCallback(videoCallbackId); Uni.hideLoading() }
}
