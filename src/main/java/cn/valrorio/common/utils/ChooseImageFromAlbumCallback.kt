/*
 * Passes an album image pick result to the callbacks held on Uni, keeping only the first
 * Uni.chooseImageMaxCount paths.
 */
package cn.valrorio.common.utils

import cn.valrorio.common.utils.MediaPicker.UniChooseImage

internal class ChooseImageFromAlbumCallback : UniChooseImage.Callback {
    override fun onSuccess(result: UniChooseImage.ChooseImageResult) {
        val success = Uni.chooseImageCallback
        val complete = Uni.chooseImageCompleteCallback
        // Slots are cleared before invoking, so callbacks that start another pick are not wiped.
        Uni.chooseImageCallback = null
        Uni.chooseImageFailCallback = null
        Uni.chooseImageCompleteCallback = null
        success?.invoke(result.tempFilePaths.take(Uni.chooseImageMaxCount))
        complete?.invoke()
    }

    override fun onFail(errMsg: String) {
        Uni.finishChooseImageFailure(errMsg)
    }
}
