/*
 * Works like the single-file task, but carries a list of image URIs and has no uploading flag. It
 * forwards the context, logger, file list and isUpt state to uploadPickedImages.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private class UploadImagesTask(
    private val uris: List<String>,
    private val context: Context,
    private val logger: Logger,
    private val files: MutableState<List<RecordFileItem>>,
    private val isUpt: MutableState<Boolean>,
) {
    /**
     * This suspends, so it needs a coroutine; every URI goes through one call rather than one call
     * per image.
     */
    suspend fun invoke() {
        uploadPickedImages(context, logger, files, isUpt, uris)
    }
}
