/*
 * Passes an album video pick result to the callbacks held on Uni; success gets at most the first
 * path.
 */
package cn.valrorio.common.utils

import cn.valrorio.common.utils.MediaPicker.UniChooseVideo

internal class ChooseVideoFromAlbumCallback : UniChooseVideo.Callback {
    override fun onSuccess(result: UniChooseVideo.ChooseVideoResult) {
        val success = Uni.chooseVideoCallback
        val complete = Uni.chooseVideoCompleteCallback
        // Cleared first so a callback starting a new pick keeps its own.
        Uni.chooseVideoCallback = null
        Uni.chooseVideoFailCallback = null
        Uni.chooseVideoCompleteCallback = null
        success?.invoke(result.tempFilePaths.take(1))
        complete?.invoke()
    }

    override fun onFail(errMsg: String) {
        Uni.finishChooseVideoFailure(errMsg)
    }
}
