/*
 * Passes every picked file path to the success callback held on Uni, then runs its complete
 * callback.
 */
package cn.valrorio.common.utils

import cn.valrorio.common.utils.FilePicker.UniChooseFile

internal class LaunchChooseFileCallback : UniChooseFile.Callback {
    override fun onSuccess(result: UniChooseFile.ChooseFileResult) {
        val success = Uni.chooseFileCallback
        val complete = Uni.chooseFileCompleteCallback
        // Cleared before invoking so callbacks that start a new pick keep theirs.
        Uni.chooseFileCallback = null
        Uni.chooseFileFailCallback = null
        Uni.chooseFileCompleteCallback = null
        success?.invoke(result.tempFilePaths)
        complete?.invoke()
    }

    override fun onFail(errMsg: String) {
        Uni.finishChooseFileFailure(errMsg)
    }
}
