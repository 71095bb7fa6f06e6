/*
 * Uploads one picked video URI for a tab by passing it, with the per-tab video and image states
 * and the upload flags, to uploadVideoForTab.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ImageItem
import kotlinx.coroutines.CoroutineScope

/**
 * Only the argument order changes: tab and uri move from first to last before the call.
 */
internal suspend fun uploadChosenVideo(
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
) = uploadVideoForTab(certVideo, otherVideo, carVideo, scope, token, pendingTempUpload, tempUploading, carImgs, certImgs, otherImgs, tab, uri)
