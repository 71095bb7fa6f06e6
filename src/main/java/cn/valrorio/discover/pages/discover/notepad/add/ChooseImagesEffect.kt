/*
 * Uploads the chosen images on the IO dispatcher and appends the returned URLs to the form, capped
 * at 20, and the loading indicator is hidden whether the upload succeeds or fails.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseImagesEffect(
    uris: List<String>,
    remain: Int,
    form: MutableState<NotepadFormState>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            uploadChosenImages(uris, remain)
        }
    }.onSuccess { urls ->
        Uni.hideLoading()
        // This list is empty when every upload returned a blank URL or when remain was zero.
        if (urls.isEmpty()) {
            Uni.showToast("上传失败")
        } else {
            // Append the uploaded URLs, keeping at most 20 images
            form.value = form.value.copy(
                imgList = (form.value.imgList + urls).take(20),
            )
        }
    }.onFailure { error ->
        Uni.hideLoading()
        logger.error("[DiscoverNotepadAdd] upload error", error.message)
        Uni.showFailToast("上传失败")
    }
}
