/*
 * Captures one picked file URI together with the context, logger and three shared Compose states,
 * so the upload can run later as a suspend call. Invoke hands all of them to uploadPickedFile
 * unchanged.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private class UploadFileTask(
    private val uri: String,
    private val context: Context,
    private val logger: Logger,
    private val files: MutableState<List<RecordFileItem>>,
    private val uploadingFile: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
) {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun invoke() {
        uploadPickedFile(context, logger, files, uploadingFile, isUpt, uri)
    }
}
