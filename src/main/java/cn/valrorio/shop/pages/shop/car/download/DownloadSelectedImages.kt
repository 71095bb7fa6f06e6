/*
 * Downloads each selected image into the cache on the IO dispatcher, saves it to the photo album,
 * and updates the caller's progress counters after each item. Once every item is done, it shows a
 * success toast and calls onBack.
 */
package cn.valrorio.shop.pages.shop.car.download

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun downloadSelectedImages(
    selectedImages: List<DownloadImageItem>,
    onBack: () -> Unit,
    downloading: MutableState<Boolean>,
    downloadIndex: MutableIntState,
    downloadTotal: MutableIntState,
    context: Context,
) {
    downloading.value = true
    downloadIndex.intValue = 0
    downloadTotal.intValue = selectedImages.size
    try {
        // An exception in any item ends the loop, so the remaining items are not tried and onBack
        // is not called.
        selectedImages.forEachIndexed { index, item ->
            val url = toHttpUrl(item.url)
            val localPath = withContext(Dispatchers.IO) {
                downloadImageToCache(context, url, parseExt(url), index)
            }
            // An item with a blank cache path is not saved but still counts toward progress.
            if (localPath.isNotBlank()) {
                Uni.saveImageToPhotosAlbum(
                    localPath,
                    {},
                    {},
                )
            }
            // Storing index + 1 means that after the last of three items the counter reads 3,
            // equal to the total.
            downloadIndex.intValue = index + 1
            delay(20)
        }
        Uni.showSuccessToast("下载成功")
        delay(1000)
        onBack()
    } finally {
        // Reset progress state whether the download finished or failed.
        downloading.value = false
        downloadIndex.intValue = 0
        downloadTotal.intValue = 0
    }
}
