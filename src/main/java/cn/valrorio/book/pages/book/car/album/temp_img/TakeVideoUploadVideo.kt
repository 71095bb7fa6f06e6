/*
 * Forwards one video URI and its tab to uploadVideoForTab, along with the video strings, image
 * lists, token and upload flags.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.ImageItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun takeVideoUploadVideo(
    tab: Int,
    uri: String,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    carVideo: MutableState<String>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carImgs: MutableState<List<ImageItem>>,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>
) {
    // uploadVideoForTab expects the states first and tab, uri last; keep this order when changing
    // either signature.
    uploadVideoForTab(
        certVideo, otherVideo, carVideo, scope, token,
        pendingTempUpload, tempUploading, carImgs, certImgs, otherImgs,
        tab, uri
    )
}
