/*
 * Retries the failed uploads of one tab by handing retryFailedUploads the tab index, the three
 * image lists, their upload-state lists, the token, the upload flags and the three video states.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.common.models.ImageItem
import kotlinx.coroutines.CoroutineScope

/**
 * The tab index moves from the first parameter to the last. Each state is passed on as the same
 * object, so anything retryFailedUploads writes into it is seen by the caller's Compose state.
 */
internal suspend fun retryFailedUploadsForTab(
    tab: Int,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carImgs: MutableState<List<ImageItem>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>
) = retryFailedUploads(certImgs, otherImgs, carImgs, certUploadStates, otherUploadStates, carUploadStates, scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, tab)
